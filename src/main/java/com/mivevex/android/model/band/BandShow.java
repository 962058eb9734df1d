/*
 * Holds one concert listing: its date in milliseconds, the venue, the location and a link. It is
 * parsed from one JSON object or from an array of them. Missing text fields become empty strings
 * through optString.
 */
package com.mivevex.android.model.band;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BandShow
{
    public BandShow(long date, String venue, String location, String url)
    {
        mDate = date;
        mVenue = venue;
        mLocation = location;
        mUrl = url;
    }

    public long getDate()
    {
        return mDate;
    }

    public String getVenue()
    {
        return mVenue;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public String getURL()
    {
        return mUrl;
    }

    public static final BandShow parseJSON(JSONObject json)
    {
        // utc_date is in seconds and is multiplied by 1000 to give milliseconds; for example
        // 1500000000 becomes 1500000000000. A missing date falls back to the current time, also
        // converted from seconds.
        return new BandShow(json.optLong("utc_date", System.currentTimeMillis() / 1000) * 1000, json.optString("venue"), json.optString("loc"), json.optString("uri"));
    }

    /**
     * A null array gives an empty list, which BandFull relies on for a band without shows.
     */
    public static final List<BandShow> parseJSON(JSONArray json)
    {
        List<BandShow> shows = new ArrayList<BandShow>();
        if (json != null)
        {
            for (int i = 0, len = json.length(); i < len; i++)
            {
                shows.add(BandShow.parseJSON(json.optJSONObject(i)));
            }
        }
        return shows;
    }

    private final long mDate;
    private final String mVenue;
    private final String mLocation;
    private final String mUrl;
}
