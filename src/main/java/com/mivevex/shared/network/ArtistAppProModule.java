/*
 * Gives the artist app its pro-subscription actions: a checkout web URL for a band and
 * authenticated POST requests to cancel or resubscribe. Both requests share one params object
 * holding only the band ID and are returned unsent.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.util.Pair;

import app.download.ErrorResponse;
import app.download.HttpRequest;

import com.mivevex.artistapp.data.Band;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

import java.net.URL;
import java.util.Arrays;

public class ArtistAppProModule {

    ArtistAppProModule(final API api) {
        mAPI = api;
    }

    /**
     * Builds the checkout_service URL with buyer_id set to the band's ID, id to the band's pro
     * service ID and from fixed to artistapp. The query is joined after a literal '?', so the base
     * URL must not already carry a query. The band and its pro info are dereferenced directly and
     * must be non-null.
     */
    @NonNull
    public String getCheckoutServiceURL(final Band band) {
        final URL url = mAPI.getUrl("checkout_service");
        final String query =
                HttpRequest.formatQueryString(Arrays.asList(
                        new Pair<>("buyer_id", Long.toString(band.getID())),
                        new Pair<>("id", Long.toString(band.getProInfo().getServiceId())),
                        new Pair<>("from", "artistapp")
                ));
        return url.toString() + "?" + query;
    }

    @NonNull
    public GsonRequest<ErrorResponse> cancel(final long bandId) {
        final GsonRequest<ErrorResponse> req = mAPI.makeGSONRequest(
                "api/artistapp/1/cancel_pro",
                TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new SubscribeParams(bandId));
        req.setUseOAuth(true);
        return req;
    }

    @NonNull
    public GsonRequest<ErrorResponse> resubscribe(final long bandId) {
        final GsonRequest<ErrorResponse> req = mAPI.makeGSONRequest(
                "api/artistapp/1/resubscribe_pro",
                TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new SubscribeParams(bandId));
        req.setUseOAuth(true);
        return req;
    }

    private static class SubscribeParams {
        private SubscribeParams(final long bandId) {
            mBandId = bandId;
        }

        private final long mBandId;
    }

    @Weak private final API mAPI;

}
