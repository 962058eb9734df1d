/*
 * Names two checkout steps and maps each to and from a lowercase string code.
 */
package com.mivevex.shared.checkout.data;

public enum CheckoutBusiness {
    SHIPPING_INFO, PAYMENT_DETAILS;

    @Override
    public String toString() {
        switch(this) {
            case SHIPPING_INFO:
                return "shipping_info";
            case PAYMENT_DETAILS:
                return "payment_details";
            default:
                return "";
        }
    }

    /**
     * Inverse of toString: "shipping_info" and "payment_details" round-trip. Any other key returns
     * null, and a null key throws NullPointerException.
     */
    public static CheckoutBusiness fromString(String key) {
        switch (key) {
            case "shipping_info":
                return SHIPPING_INFO;
            case "payment_details":
                return PAYMENT_DETAILS;
            default:
                return null;
        }
    }
}
