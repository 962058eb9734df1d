/*
 * Immutable holder for one boolean flag, read through isEnabled.
 */
package app.model;

public class FlagHolder {
    public final boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
