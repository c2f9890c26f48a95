package cb;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A drawing step that holds its own on/off state; on unless told otherwise. */
public abstract class DrawingStepBase implements DrawingStep {
  private boolean enabled;

  public DrawingStepBase(boolean enabled) {
    this.enabled = enabled;
  }

  /** Kotlin's default-argument form: bit 1 of the mask takes the default for enabled, which is on. */
  public DrawingStepBase(boolean enabled, int mask, DefaultConstructorMarker marker) {
    this((mask & 1) != 0 || enabled);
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
