package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

/**
 * The codes "c" and "a" match the SerializedName values, and fromString and toString must stay
 * in step with them. An unknown code returns null; a null key throws NullPointerException.
 */
public enum DiscountType {
    @SerializedName("c") CODE,
    @SerializedName("a") ARTIST_SERVICE;
    public static DiscountType fromString(String key) {
        switch (key) {
            case "c":
                return CODE;
            case "a":
                return ARTIST_SERVICE;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case CODE:
                return "c";
            case ARTIST_SERVICE:
                return "a";
            default:
                // Unreachable while every constant has a case above.
                throw new RuntimeException("Invalid discount type; cannot convert to string");
        }
    }
}
