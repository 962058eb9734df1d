package com.mivevex.android.cast;

import android.content.Context;

import java.util.List;

import cast.framework.g_2;
import cast.framework.s_2;

/**
 * A class required by the Cast SDK.
 */
public class CastOptionsProvider implements g_2 {

    private static final String BANDCAMP_RECEIVER_APP_ID = "CAST_APP_ID_PLACEHOLDER";
    private static final String CHROMECAST_DEFAULT_MEDIA_RECEIVER = "CC1AD845";

    /**
     * Only BANDCAMP_RECEIVER_APP_ID goes into the options; no other setting is made on the builder
     * here.
     */
    @Override
    public qd.b_2 getCastOptions(Context context) {
        return new qd.b_2.a_2()
            .b(BANDCAMP_RECEIVER_APP_ID)
            .a();
    }

    @Override
    public List<s_2> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
