/*
 * Builds authenticated requests for a band's play counts, sales and graphs. Each method fills a
 * StatsParams, passes it to the request as POST params, turns on OAuth and returns the request
 * unrun. The response classes expose the server's lists and graph data.
 */
package com.mivevex.shared.network.artistapp;

import app.download.ErrorResponse;

import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.ItemStats;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * Client side of "artistapp" module
 */
public class StatsModule {

    private final API mAPI;

    public StatsModule(API api) {
        mAPI = api;
    }

    /**
     * POST body in two shapes: a date range with an optional type, used for plays and sales, or an
     * artist band id with an end date, used for graphs. Fields that a shape does not use are null.
     */
    public static class StatsParams {

        private final long mBandID;
        private final Long mArtistBandID;
        private final Date mStartDate;
        private final Date mEndDate;
        private final String mType;

        public StatsParams(long bandID, Date startDate, Date endDate, String type) {
            mBandID = bandID;
            mStartDate = startDate;
            mEndDate = endDate;
            mType = type;
            mArtistBandID = null;
        }

        public StatsParams(long bandID, long artistBandID, Date endDate) {
            mBandID = bandID;
            mArtistBandID = artistBandID;
            mEndDate = endDate;
            mStartDate = null;
            mType = null;
        }

    }

    public static class GraphsResponse extends ErrorResponse {
        private Graphs.GsonSerialization mGraphs;

        public Graphs.GsonSerialization getGraphs() {
            return mGraphs;
        }
    }

    public static class PlaysResponse extends ErrorResponse {

        private List<ItemStats.Plays> mTralbums;

        public List<ItemStats.Plays> getTralbums() {
            return mTralbums;
        }
    }

    public static class SalesResponse extends ErrorResponse {

        private List<ItemStats.Sales> mItems;

        public List<ItemStats.Sales> getItems() {
            return mItems;
        }
    }

    public GsonRequest<PlaysResponse> plays(long bandID, Date startDate, Date endDate, BandStats.StatsType type) {
        GsonRequest<PlaysResponse> req =
                mAPI.newRequest("api/artistapp/2/stats_plays", TypeToken.get(PlaysResponse.class));
        // The type is sent as its apiParam string, not as the enum itself.
        StatsParams params = new StatsParams(bandID, startDate, endDate, type.apiParam);
        req.usePostGsonParams(params);
        req.setUseOAuth(true);

        return req;
    }

    public GsonRequest<SalesResponse> sales(long bandID, Date startDate, Date endDate) {
        GsonRequest<SalesResponse> req =
                mAPI.newRequest("api/artistapp/3/stats_sales", TypeToken.get(SalesResponse.class));
        // Sales send a null type and use version 3 of the path, while plays and graphs use version
        // 2.
        StatsParams params = new StatsParams(bandID, startDate, endDate, null);
        req.usePostGsonParams(params);
        req.setUseOAuth(true);

        return req;
    }

    public GsonRequest<GraphsResponse> filteredGraphs(long bandID, long artistBandID, Date refDate) {
        GsonRequest<GraphsResponse> req =
                mAPI.newRequest("api/artistapp/2/stats_graphs", TypeToken.get(GraphsResponse.class));
        // refDate becomes the end date; this shape has no start date or type.
        StatsParams params = new StatsParams(bandID, artistBandID, refDate);
        req.usePostGsonParams(params);
        req.setUseOAuth(true);

        return req;
    }

}
