/*
 * Wraps one band-service record: the band and service ids, a date value, a count, and the full
 * band profile. It is parsed from a JSON object whose band_info member is parsed by BandFull. The
 * class is immutable once built.
 */
package com.mivevex.android.model.band;

import com.mivevex.android.util.BCLog;

import org.json.JSONObject;

public class BandServiceInfo
{
    public BandServiceInfo(long bandId, long serviceId, long newDate, int serviceCount, BandFull bandInfo)
    {
        mBandId = bandId;
        mServiceId = serviceId;
        mNewDate = newDate;
        mServiceCount = serviceCount;
        mBandInfo = bandInfo;
    }

    public static BandServiceInfo fromJSON(JSONObject json)
    {
        // The check comes first so the JSON is not turned into a string when logging is off.
        if (BCLog.on())
        {
            BCLog.d("BandServiceInfo.fromJSON(" + json.toString() + ")");
        }
        // Missing numeric fields become 0, because optLong and optInt fall back to 0 without a
        // default.
        long bandId = json.optLong("band_id");
        long serviceId = json.optLong("service_id");
        long newDate = json.optLong("new_date");
        int serviceCount = json.optInt("service_count");
        // The response must carry a band_info object, since BandFull.parseJSON reads from its
        // argument directly.
        BandFull bandInfo = BandFull.parseJSON(json.optJSONObject("band_info"));

        return new BandServiceInfo(bandId, serviceId, newDate, serviceCount, bandInfo);
    }

    public long getBandId()
    {
        return mBandId;
    }

    public long getServiceId()
    {
        return mServiceId;
    }

    public long getNewDate()
    {
        return mNewDate;
    }

    public int getServiceCount()
    {
        return mServiceCount;
    }

    public BandFull getBandInfo()
    {
        return mBandInfo;
    }

    private final long mBandId;
    private final long mServiceId;
    private final long mNewDate;
    private final int mServiceCount;
    private final BandFull mBandInfo;
}
