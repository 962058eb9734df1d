package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

/**
 * The codes match the SerializedName values, and both switches must stay in step with them. "a" and
 * "t" are also used by DownloadType, but the enums are read separately. An unknown code returns
 * null.
 */
public enum SaleItemType {
    @SerializedName("a") ALBUM,
    @SerializedName("t") TRACK,
    @SerializedName("p") PACKAGE,
    @SerializedName("b") BUNDLE;

    public static SaleItemType fromString(String key) {
        switch (key) {
            case "a":
                return ALBUM;
            case "t":
                return TRACK;
            case "p":
                return PACKAGE;
            case "b":
                return BUNDLE;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case ALBUM:
                return "a";
            case TRACK:
                return "t";
            case PACKAGE:
                return "p";
            case BUNDLE:
                return "b";
            default:
                // Unreachable while every constant has a case above.
                throw new RuntimeException("Invalid Item Type cannot be converted to string!");
        }
    }
}
