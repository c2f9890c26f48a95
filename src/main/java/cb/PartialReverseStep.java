/*
 * A drawing step that, when enabled, reverses in place the tail of the operation list from a fixed
 * start index to the end, leaving earlier entries where they are.
 */
package cb;

import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/** Reverses the drawing operations from the start index to the end of the list. */
public final class PartialReverseStep extends DrawingStepBase {
  private final int startIndex;

  public PartialReverseStep(int startIndex) {
    super(true);
    this.startIndex = startIndex;
  }

  @Override
  public void apply(List drawingOperations) {
    Intrinsics.checkNotNullParameter(drawingOperations, "drawingOperations");
    if (!this.isEnabled()) {
      return;
    } else {
      int left = this.startIndex;

      // Two indexes move toward each other and swap until they meet. With startIndex 1, [a, b, c,
      // d] swaps positions 1 and 3 to give [a, d, c, b], then stops at 2. A start at or beyond the
      // last index, or an empty list, changes nothing.
      for (int right = CollectionsKt.getLastIndex(drawingOperations); left < right; --right) {
        Collections.swap(drawingOperations, left, right);
        ++left;
      }
    }
  }

}
