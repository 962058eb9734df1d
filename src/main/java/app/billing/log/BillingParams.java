/*
 * Carries no data of its own. newBuilder returns a Builder whose build returns a new empty
 * BillingParams; both are created through marker-taking constructors that ignore the marker.
 */
package app.billing.log;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BillingParams {

    public BillingParams() {
    }

    public static Builder newBuilder() {
        return new Builder((DefaultConstructorMarker) null);
    }

    /**
     * The marker argument is never read; this constructor only delegates to the no-argument one.
     */
    public BillingParams(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Builder {

        public Builder() {
        }

        public BillingParams build() {
            return new BillingParams((DefaultConstructorMarker) null);
        }

        public Builder(DefaultConstructorMarker marker) {
            this();
        }
    }
}
