package story;

/**
 * A mutable flag whose starting value must be given at construction.
 */
class VisibilityState {
   private boolean enabled;

   boolean isEnabled() {
      return enabled;
   }

   void setEnabled(final boolean enabled) {
      this.enabled = enabled;
   }

   VisibilityState(final boolean enabled) {
      this.enabled = enabled;
   }
}
