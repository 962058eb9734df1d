package com.mivevex.android.auth.model;

/**
 * Where an auth flow was started from; some entries carry the value sent to the API.
 */
@SuppressWarnings("WeakerAccess")
public enum AuthReferrer {
    /**
     * Entries with null have no API value, so getApiValue returns null for them.
     */
    NONE                   (null),
    WISHLIST               ("wishlist"),
    BAND_FOLLOW            ("follow"),
    FAN_FOLLOW             ("fan_follow"),
    DISCOVER_FOLLOW        (null),
    RECEIPT                (null),
    FEED_ACTIONBAR_BUTTON  (null),
    PLAY_PLAYLIST          ("play_unowned_playlist");

    private final String mApiValue;

    AuthReferrer(String apiValue) {
        mApiValue = apiValue;
    }

    public String getApiValue() {
        return mApiValue;
    }
}
