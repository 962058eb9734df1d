/*
 * Represents a merch package in a band's store. It extends the lightweight package details with
 * band, download, type, stock and subscriber fields, all read from one JSON object. The parent
 * receives the id, title and art image ids. parseJSON builds one item per array entry, and filter
 * reorders a list so in-stock items come first.
 */
package com.mivevex.android.band.model;

import com.mivevex.android.talrevia.model.PackageDetailsLite;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchographyItem extends PackageDetailsLite {

    private final long mBandId;
    private final long mDownloadId;
    private final String mArtistName;
    private final long mTypeId;
    private final String mTypeName;
    private final String mDownloadType;
    private final String mDownloadTitle;
    private final boolean mInStock;
    private final boolean mIsSubscriberOnly;

    public MerchographyItem(JSONObject jPackage) {
        super(
                jPackage.optLong("id"),
                JsonUtils.getString(jPackage, "title"),
                getImageIds(jPackage.optJSONArray("arts"))
        );

        // band_id and download_id default to -1; hasDownload relies on that value for the download
        // id.
        mBandId = jPackage.optLong("band_id", -1);
        mDownloadType = JsonUtils.getString(jPackage, "download_type");
        mDownloadId = jPackage.optLong("download_id", -1);
        mDownloadTitle = JsonUtils.getString(jPackage, "download_title");
        mArtistName = JsonUtils.getString(jPackage, "artist_name");
        mTypeId = jPackage.optLong("type_id");
        mTypeName = JsonUtils.getString(jPackage, "type_name");
        mInStock = JsonUtils.getBoolean(jPackage, "in_stock");
        mIsSubscriberOnly = JsonUtils.getBoolean(jPackage, "subscriber_only");
    }

    public String getArtistName() {
        return mArtistName;
    }

    public long getBandId() {
        return mBandId;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public String getDownloadTitle() {
        return mDownloadTitle;
    }

    public String getDownloadType() {
        return mDownloadType;
    }

    /**
     * Returns the first art image id, or 0 when there is no art; hasImage makes the same length
     * test.
     */
    public long getImageId() {
        return getImageIds().length > 0 ? getImageIds()[0] : 0;
    }

    /**
     * Prefixes the download title and an en dash when a download title is set: Tour Tape and Shirt
     * give "Tour Tape – Shirt", and a null download title leaves just the title.
     */
    public String getMerchDisplayTitle() {
        return (mDownloadTitle != null ? (mDownloadTitle + " \u2013 ") : "") + getTitle();
    }

    public long getTypeId() {
        return mTypeId;
    }

    public String getTypeName() {
        return mTypeName;
    }

    /**
     * Needs both a download id other than -1 and a non-null download type.
     */
    public boolean hasDownload() {
        return mDownloadId != -1 && mDownloadType != null;
    }

    public boolean hasImage() {
        return getImageIds().length > 0;
    }

    public boolean isInStock() {
        return mInStock;
    }

    public boolean isSubscriberOnly() {
        return mIsSubscriberOnly;
    }

    /**
     * Stable split into in-stock items, then out-of-stock items, each keeping its original order,
     * returned as a new list. Out A, in B, out C and in D give B, D, A, C.
     */
    public static List<MerchographyItem> filter(List<MerchographyItem> merch) {
        List<MerchographyItem> inStock = new ArrayList<>();
        List<MerchographyItem> outOfStock = new ArrayList<>();
        int i = 0;
        for (int l = merch.size(); i < l; ) {
            MerchographyItem item = merch.get(i++);
            if (item.isInStock()) {
                inStock.add(item);
            } else {
                outOfStock.add(item);
            }
        }
        inStock.addAll(outOfStock);
        return inStock;
    }

    /**
     * A null arts array gives an empty array; an entry without image_id contributes 0.
     */
    private static long[] getImageIds(JSONArray jArts) {
        int count = jArts != null ? jArts.length() : 0;
        long[] imageIds = new long[count];
        for (int i = 0; i < count; ++i) {
            JSONObject jArt = jArts.optJSONObject(i);
            imageIds[i] = jArt.optLong("image_id");
        }
        return imageIds;
    }

    @SuppressWarnings("ConstantConditions")
    public static List<MerchographyItem> parseJSON(JSONArray jMerch) {
        List<MerchographyItem> merch = new ArrayList<>();
        if (jMerch != null) {
            for (int i = 0, count = jMerch.length(); i < count; ) {
                merch.add(new MerchographyItem(jMerch.optJSONObject(i++)));
            }
        }
        return merch;
    }
}
