/*
 * Builds OAuth-flagged GsonRequests for a band's statistics: plays and sales over a date range,
 * and graphs up to an end date for an artist band id. Each method fills one StatsParams object,
 * which Gson serializes as the request body, and returns the request to the caller. Replies are
 * read into typed lists or graph data.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;

import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.ItemStats;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

import java.util.Date;
import java.util.List;

/**
 * Service API providing stats summary data.
 */

public class StatsModule {

    /**
     * Weak in J2ObjC translation, as in SettingsModule.
     */
    @Weak
    private final API mAPI;

    public StatsModule(API API) {
        mAPI = API;
    }

    public static class PlaysResponse extends GsonRequest.GsonResponse {
        private List<ItemStats.Plays> mTralbums;

        public List<ItemStats.Plays> getTralbums() {
            return mTralbums;
        }
    }

    @NonNull
    public GsonRequest<PlaysResponse> plays(long bandID, Date startDate, Date endDate,
                                            BandStats.StatsType type) {
        GsonRequest<PlaysResponse> req = mAPI.makeGSONRequest("api/artistapp/1/stats_plays",
                TypeToken.get(PlaysResponse.class));
        // type must be non-null, since reading apiParam from null throws NullPointerException.
        req.sendGsonParams(new StatsParams(bandID, startDate, endDate, type.apiParam));
        req.setRequiresOAuth(true);
        return req;
    }

    public static class SalesResponse extends GsonRequest.GsonResponse {
        private List<ItemStats.Sales> mItems;

        public List<ItemStats.Sales> getItems() {
            return mItems;
        }
    }

    @NonNull
    public GsonRequest<SalesResponse> sales(long bandID, Date startDate, Date endDate) {
        GsonRequest<SalesResponse> req = mAPI.makeGSONRequest("api/artistapp/1/stats_sales",
                TypeToken.get(SalesResponse.class));
        // Sales take no stats type, so mType is sent as null.
        req.sendGsonParams(new StatsParams(bandID, startDate, endDate, null));
        req.setRequiresOAuth(true);
        return req;
    }

    //region GraphsResponse GSON types

    public static class GraphsResponse extends GsonRequest.GsonResponse {
        private Graphs.GsonSerialization mGraphs;

        public Graphs.GsonSerialization getGraphs() {
            return mGraphs;
        }
    }

    @NonNull
    public GsonRequest<GraphsResponse> filteredGraphs(long bandId, long artistBandId, Date endDate) {
        GsonRequest<GraphsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/stats_graphs",
                                                            TypeToken.get(GraphsResponse.class));
        // The three-argument constructor leaves start date and type null and boxes the artist band
        // id.
        req.sendGsonParams(new StatsParams(bandId, artistBandId, endDate));
        req.setRequiresOAuth(true);
        return req;
    }

    //endregion

    //region Helper GSON types

    private static class StatsParams {
        /**
         * One params class covers all three endpoints. Fields a call does not use stay null, which
         * is why mArtistBandID is a boxed Long.
         */
        private final long mBandID;
        private final Date mStartDate;
        private final Date mEndDate;
        private final String mType;
        private final Long mArtistBandID;

        public StatsParams(long bandID, Date startDate, Date endDate, String type) {
            mBandID = bandID;
            mStartDate = startDate;
            mEndDate = endDate;
            mType = type;
            mArtistBandID = null;
        }

        public StatsParams(long bandID, long artistBandID, Date endDate) {
            mBandID = bandID;
            // Autoboxing turns 0 into Long 0, not null, so an artist band id is always sent for
            // graphs.
            mArtistBandID = artistBandID;
            mEndDate = endDate;
            mStartDate = null;
            mType = null;
        }
    }
    //endregion
}
