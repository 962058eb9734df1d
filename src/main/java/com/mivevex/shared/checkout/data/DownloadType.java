package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

/**
 * The codes "a" and "t" match the SerializedName values, and both switches must stay in step with
 * them. An unknown code returns null; a null key throws NullPointerException.
 */
public enum DownloadType {
    @SerializedName("a") ALBUM,
    @SerializedName("t") TRACK;

    public static DownloadType fromString(String key) {
        switch (key) {
            case "a":
                return ALBUM;
            case "t":
                return TRACK;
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
            default:
                // Unreachable while every constant has a case above.
                throw new RuntimeException("Download type is not a download type!  Cannot convert to string.");
        }
    }
}
