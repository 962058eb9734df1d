package com.mivevex.shared.checkout.data;

import serialization.EventName;

public enum PaymentMethod {
    @EventName("paypal") PAYPAL,
    @EventName("credit_card") CREDIT_CARD,
    @EventName("saved_card") SAVED_CARD;

    /**
     * Unlike the other code enums, an unknown key throws RuntimeException instead of returning
     * null. There is no toString override, so toString gives the constant name rather than the
     * EventName key.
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
