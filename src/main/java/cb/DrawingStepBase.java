/*
 * Keeps a drawing step's on/off flag in one field. Subclasses read the flag through the final
 * isEnabled and switch it with enable and disable, which start from the value given to the
 * constructor.
 */
package cb;

/** A drawing step that holds its own on/off state. */
public abstract class DrawingStepBase implements DrawingStep {
  private boolean enabled;

  public DrawingStepBase(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  @Override
  public void enable() {
    this.enabled = true;
  }

  @Override
  public void disable() {
    this.enabled = false;
  }
}
