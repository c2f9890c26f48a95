/*
 * A step that is applied to a list of drawing operations and can be disabled or enabled.
 */
package cb;

import java.util.List;

public interface DrawingStep {
  void apply(List drawingOperations);

  void disable();

  void enable();
}
