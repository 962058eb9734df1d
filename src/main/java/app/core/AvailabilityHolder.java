/*
 * Keeps an AvailabilityResult in a ValueHolder and answers isAvailable by casting the held value
 * back.
 */
package app.core;

import holder.ValueHolder;

public final class AvailabilityHolder extends ValueHolder {
    public  AvailabilityHolder(AvailabilityResult result){
        super(result);
    }

    public final boolean isAvailable() {
        return ((AvailabilityResult)getValue()).isAvailable();
    }
}
