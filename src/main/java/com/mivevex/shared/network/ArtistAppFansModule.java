/*
 * Builds authenticated POST requests for the artist app's fan data: a filtered fan list with
 * per-category counts, and detail lookups for one fan by ID or one buyer by email. Each method
 * wraps its arguments in a small private params object that becomes the Gson POST body, turns on
 * OAuth and returns the request unsent, so the caller decides when to run it. Gson fills the
 * response classes, which only expose getters.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;

import app.download.ErrorResponse;

import com.mivevex.artistapp.data.BandFans;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

import java.util.List;

public class ArtistAppFansModule {

    public ArtistAppFansModule(final API api) {
        mAPI = api;
    }

    /**
     * Only this request sets retryOnTimeout, so a timed-out list call is retried while the two
     * detail calls are not.
     */
    @NonNull
    public GsonRequest<ListResponse> listSupportersWithCounts(final long bandId, @NonNull final BandFans.ListSpec spec) {
        final GsonRequest<ListResponse> req = mAPI.makeGSONRequest("api/artistapp/1/list_supporters_with_counts", TypeToken.get(ListResponse.class));
        req.usePostGsonParams(new ListParams(bandId, spec));
        req.setUseOAuth(true);
        req.retryOnTimeout = true;
        return req;
    }

    /**
     * Besides the page of fans it carries the total result count and separate supporter, follower
     * and subscriber totals; any count the reply omits stays 0.
     */
    public static class ListResponse extends ErrorResponse {
        public List<BandFans.ListFan> getList() { return mList; }
        public int getResultCount() { return mResultCount; }
        public int getSupporterCount() { return mSupporterCount; }
        public int getFollowerCount() { return mFollowerCount; }
        public int getSubscriberCount() { return mSubscriberCount; }

        private List<BandFans.ListFan> mList;
        private int mResultCount;
        private int mSupporterCount;
        private int mFollowerCount;
        private int mSubscriberCount;
    }

    /**
     * Its fields have no readers in Java; they exist to be serialized into the POST body.
     */
    private static class ListParams {
        public ListParams(final long bandId, final BandFans.ListSpec spec) {
            mBandId = bandId;
            mSpec = spec;
        }

        private final long mBandId;
        private final BandFans.ListSpec mSpec;
    }

    /**
     * fanDeets and buyerDeets both parse SupporterDeetsResponse and differ only in endpoint and in
     * whether the person is keyed by numeric ID or by email.
     */
    @NonNull
    public GsonRequest<SupporterDeetsResponse> fanDeets(final long bandID, final long fanID) {
        final GsonRequest<SupporterDeetsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/fan_deets", TypeToken.get(SupporterDeetsResponse.class));
        req.usePostGsonParams(new FanDeetsParams(bandID, fanID));
        req.setUseOAuth(true);
        return req;
    }

    @NonNull
    public GsonRequest<SupporterDeetsResponse> buyerDeets(final long bandID, @NonNull final String email) {
        final GsonRequest<SupporterDeetsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/buyer_deets", TypeToken.get(SupporterDeetsResponse.class));
        req.usePostGsonParams(new BuyerDeetsParams(bandID, email));
        req.setUseOAuth(true);
        return req;
    }

    public static class SupporterDeetsResponse extends ErrorResponse {
        public BandFans.SupporterDeets getSupporterDeets() { return mSupporterDeets; }

        private BandFans.SupporterDeets mSupporterDeets;
    }

    private static class FanDeetsParams {
        public FanDeetsParams(final long bandID, final long fanID) {
            mBandID = bandID;
            mFanID = fanID;
        }

        private final long mBandID;
        private final long mFanID;
    }


    private static class BuyerDeetsParams {
        public BuyerDeetsParams(final long bandID, @NonNull final String email) {
            mBandID = bandID;
            mEmail = email;
        }

        private final long mBandID;
        @NonNull
        private final String mEmail;
    }

    @Weak private final API mAPI;

}
