/*
 * Models one show as a date in milliseconds, a venue, a location and a link, parsed from JSON
 * either singly or as a list.
 */
package com.mivevex.android.band.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BandShow {

    private final long mDate;
    private final String mVenue;
    private final String mLocation;
    private final String mUrl;

    public BandShow(long date, String venue, String location, String url) {
        mDate = date;
        mVenue = venue;
        mLocation = location;
        mUrl = url;
    }

    public long getDate() {
        return mDate;
    }

    public String getVenue() {
        return mVenue;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getURL() {
        return mUrl;
    }

    public static final BandShow parseJSON(JSONObject o) {
        // utc_date is in seconds and is scaled to milliseconds, so 1600000000 becomes
        // 1600000000000; a missing date takes the current time.
        long date = o.optLong("utc_date", System.currentTimeMillis() / 1000) * 1000;
        return new BandShow(
                date,
                o.optString("venue"),
                o.optString("loc"),
                o.optString("uri")
        );
    }

    public static final List<BandShow> parseJSON(JSONArray jShows) {
        List<BandShow> shows = new ArrayList<>();
        // A null array yields an empty list rather than null.
        if (jShows != null) {
            for (int i = 0, l = jShows.length(); i < l; ){
                shows.add(parseJSON(jShows.optJSONObject(i++)));
            }
        }
        return shows;
    }
}
