/*
 * Singleton subclass of PushNotifications for this app. It lists the push types it offers and
 * picks which of them are enabled by default.
 */
package com.mivevex.artistapp.data;

import android.support.annotation.NonNull;

import com.mivevex.shared.data.PushNotifications;

import java.util.EnumSet;
import java.util.Set;

/**
 * The push notifications module for the artist app.
 **/
public class ArtistPushNotifications extends PushNotifications {
    /**
     * Public array of the six push types; callers can change its elements.
     */
    public static final PushType[] TYPES = new PushType[]{
            PushType.MerchSale,
            PushType.LowInventory,
            PushType.DigitalSale,
            PushType.NewFollower,
            PushType.NewSubscriber,
            PushType.NewComment
    };

    private static final ArtistPushNotifications sInstance = new ArtistPushNotifications();

    @NonNull
    public static ArtistPushNotifications getInstance() {
        return sInstance;
    }

    @Override
    @NonNull
    public Set<PushType> defaultOptInPushTypes() {
        // Returns a new EnumSet on each call, so callers may change it without affecting later
        // calls.
        return EnumSet.of(PushType.MerchSale, PushType.LowInventory);
    }
}
