package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

public enum PaymentMethod {
    @SerializedName("paypal") PAYPAL,
    @SerializedName("credit_card") CREDIT_CARD,
    @SerializedName("saved_card") SAVED_CARD;

    /**
     * Unlike the other code enums, an unknown key throws RuntimeException instead of returning
     * null. There is no toString override, so toString gives the constant name rather than the
     * SerializedName key.
     */
    public static PaymentMethod fromString(String key) {
        switch (key) {
            case "paypal":
                return PAYPAL;
            case "credit_card":
                return CREDIT_CARD;
            case "saved_card":
                return SAVED_CARD;
            default:
                throw new RuntimeException("Invalid payment method!");
        }
    }
}
