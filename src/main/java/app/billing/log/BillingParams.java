package app.billing.log;

public final class BillingParams {

    public BillingParams() {
    }

    public static Builder newBuilder() {
        return new Builder((ConstructorMarker) null);
    }

    /**
     * The marker is ignored; both constructors yield the same empty object, so null is passed.
     */
    public BillingParams(ConstructorMarker marker) {
        this();
    }

    public static final class Builder {

        public Builder() {
        }

        public BillingParams build() {
            return new BillingParams((ConstructorMarker) null);
        }

        public Builder(ConstructorMarker marker) {
            this();
        }
    }
}
