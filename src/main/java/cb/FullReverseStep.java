/*
 * A drawing step that reverses the whole operation list when enabled and leaves it untouched when
 * disabled.
 */
package cb;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class FullReverseStep extends DrawingStepBase {
  public FullReverseStep() {
    super(true);
  }

  @Override
  public void apply(List drawingOperations) {
    Intrinsics.checkNotNullParameter(drawingOperations, "drawingOperations");
    if (!this.isEnabled()) {
      return;
    } else {
      // The caller's list is reversed in place; an empty or one-element list stays as it is.
      CollectionsKt.reverse(drawingOperations);
    }
  }

}
