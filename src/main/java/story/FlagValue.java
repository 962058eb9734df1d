/*
 * Immutable holder for one boolean flag fixed at construction.
 */
package story;

public class FlagValue {
   private final boolean enabled;

   public boolean isEnabled() {
      return enabled;
   }

   public FlagValue(final boolean enabled) {
      this.enabled = enabled;
   }
}
