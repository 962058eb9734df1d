/*
 * Holds one mutable boolean, given at construction and later replaced through setEnabled.
 */
package story;

public class VisibilityState {
   private boolean enabled;

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(final boolean enabled) {
      this.enabled = enabled;
   }

   public VisibilityState(final boolean enabled) {
      this.enabled = enabled;
   }
}
