/*
 * Pairs a band's full profile with the band id, service id, date and count of a band service. It
 * is built either from fan bootstrap data or from a JSON object; both paths fill the same final
 * fields, and the getters only read them back.
 */
package com.mivevex.android.band.model;

import com.mivevex.android.model.band.BandSite;
import com.mivevex.tellato.user.data.FanInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Simple storage class for a band's info together with the band service it relates to.
 */
@SuppressWarnings("unused")
public class BandServiceInfo {
    private final long mBandId;
    private final long mServiceId;
    private final long mNewDate;
    private final int mServiceCount;
    private final BandFull mBandInfo;

    public BandServiceInfo(long bandId, long serviceId, long newDate, int serviceCount, BandFull bandInfo) {
        mBandId = bandId;
        mServiceId = serviceId;
        mNewDate = newDate;
        mServiceCount = serviceCount;
        mBandInfo = bandInfo;
    }

    /**
     * Bootstrap data carries no shows, discography, merch or roster, so those lists start empty.
     * This makes isLabel false, and the band is marked as not followed. A null new date becomes 0.
     */
    public BandServiceInfo(FanInfo.BandService serviceInfo) {
        mBandId = serviceInfo.getBandID();
        mServiceId = serviceInfo.getServiceId();
        mNewDate = (serviceInfo.getNewDate() == null) ? 0 : serviceInfo.getNewDate();
        mServiceCount = serviceInfo.getServiceCount();
        FanInfo.BandService.Band bootBandInfo = serviceInfo.getBandInfo();
        mBandInfo = new BandFull(bootBandInfo.getID(), bootBandInfo.getName(), bootBandInfo.getBio(),
                bootBandInfo.getImageID(), bootBandInfo.getHeaderImageID(), false, bootBandInfo.getBandcampUrl(),
                bootBandInfo.getLocation(), new ArrayList<BandShow>(), BandSite.fromBootstrap(bootBandInfo.getSites()),
                new ArrayList<DiscographyItem>(), new ArrayList<MerchographyItem>(), new ArrayList<LabelArtist>(),
                bootBandInfo.getNavbarTitles());
    }

    /**
     * Missing numeric fields become 0 through optLong and optInt. The band_info object goes
     * straight to BandFull.parseJSON, so it has to be present.
     */
    public static BandServiceInfo fromJSON(JSONObject jBandService) {
        long bandId = jBandService.optLong("band_id");
        long serviceId = jBandService.optLong("service_id");
        long newDate = jBandService.optLong("new_date");
        int serviceCount = jBandService.optInt("service_count");
        BandFull bandInfo = BandFull.parseJSON(jBandService.optJSONObject("band_info"));
        return new BandServiceInfo(bandId, serviceId, newDate, serviceCount, bandInfo);
    }

    public long getBandId() {
        return mBandId;
    }

    public long getNewDate() {
        return mNewDate;
    }

    public long getServiceId() {
        return mServiceId;
    }

    public int getServiceCount() {
        return mServiceCount;
    }

    public BandFull getBandInfo() {
        return mBandInfo;
    }
}
