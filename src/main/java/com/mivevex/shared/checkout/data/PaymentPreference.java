/*
 * Payment preference stored as a one-letter code, matching the SerializedName values.
 */
package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

public enum PaymentPreference {
    @SerializedName("p") PAYPAL,
    @SerializedName("c") CREDIT_CARD;

    /**
     * Unlike the enums that return null, an unknown code throws RuntimeException. A null key
     * throws NullPointerException.
     */
    public static PaymentPreference fromString(String key) {
        switch (key) {
            case "p":
                return PAYPAL;
            case "c":
                return CREDIT_CARD;
            default:
                throw new RuntimeException("Invalid payment preference!");
        }
    }

    /**
     * Returns the same code as SerializedName, so fromString(x.toString()) gives back x.
     */
    @Override
    public String toString() {
        switch (this) {
            case PAYPAL:
                return "p";
            case CREDIT_CARD:
                return "c";
            default:
                return "";
        }
    }
}
