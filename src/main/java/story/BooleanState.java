/*
 * Mutable holder for one boolean flag, set at construction and changeable through setEnabled.
 */
package story;

public class BooleanState {
   private boolean enabled;

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(final boolean enabled) {
      this.enabled = enabled;
   }

   public BooleanState(final boolean enabled) {
      this.enabled = enabled;
   }
}
