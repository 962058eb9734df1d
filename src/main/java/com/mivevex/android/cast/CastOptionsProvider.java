/*
 * Supplies the Cast SDK's configuration: getCastOptions() builds options naming the receiver
 * application ID held in a constant, and no extra session providers are added.
 */
package com.mivevex.android.cast;

import android.content.Context;

import java.util.List;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

/**
 * A class required by the Cast SDK.
 */
public class CastOptionsProvider implements OptionsProvider {

    private static final String BANDCAMP_RECEIVER_APP_ID = "CAST_APP_ID_PLACEHOLDER";
    private static final String CHROMECAST_DEFAULT_MEDIA_RECEIVER = "CC1AD845";

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
            .setReceiverApplicationId(BANDCAMP_RECEIVER_APP_ID)
            .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns no list, so no session providers are registered beyond the SDK's own.
        return null;
    }
}
