/*
 * Represents one release in a band's discography, parsed from JSON with fallbacks for the band id,
 * artist name and art id. The list parser keeps only entries marked purchasable, while the
 * single-item parser returns every entry unfiltered.
 */
package com.mivevex.android.band.model;

import util.DateUtils2;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscographyItem {

    private final String mItemType;
    private final long mItemId;
    private final long mBandId;
    private final String mTitle;
    private final String mArtist;
    private final Long mArtId;
    private final long mReleaseDate;
    private final boolean mIsPurchasable;

    private DiscographyItem(String itemType, long itemId, long bandId, String title, String artist, Long artId, long releaseDate,
                            boolean isPurchasable) {
        // Only the first character of the type is kept, so "album" becomes "a"; an empty type
        // stays empty.
        mItemType = (itemType == null || itemType.isEmpty()) ? itemType : itemType.substring(0, 1);
        mItemId = itemId;
        mBandId = bandId;
        mTitle = title;
        mArtist = artist;
        mArtId = artId;
        mReleaseDate = releaseDate;
        mIsPurchasable = isPurchasable;
    }

    public String getItemType() {
        return mItemType;
    }

    public long getItemId() {
        return mItemId;
    }

    public long getBandId() {
        return mBandId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public Long getArtId() {
        return mArtId;
    }

    public long getReleaseDate() {
        return mReleaseDate;
    }

    public boolean isPurchasable() {
        return mIsPurchasable;
    }

    public static DiscographyItem parseJSON(JSONObject o, long bandId) {
        String itemType = o.optString("item_type");
        long itemId = o.optLong("item_id");
        // isNull is also true for a missing key, so both a null and an absent band_id fall back to
        // the caller's band id.
        long bid = o.isNull("band_id") ? bandId : o.optLong("band_id");
        String bandName = o.isNull("band_name") ? null : o.optString("band_name");
        String title = o.optString("title");
        // The artist name falls back to band_name, and is null when both are absent.
        String artist = o.isNull("artist_name") ? bandName : o.optString("artist_name");
        // -1 marks no art and is turned into null when the item is built.
        Long artId = o.optLong("art_id", -1);
        long releaseDate = DateUtils2.parseTimestamp(o.optString("release_date"));
        boolean isPurchasable = JsonUtils.getBoolean(o, "is_purchasable");
        return new DiscographyItem(
                itemType,
                itemId,
                bid,
                title,
                artist,
                artId == -1 ? null : artId,
                releaseDate,
                isPurchasable
        );
    }

    public static List<DiscographyItem> parseJSON(JSONArray jDisco, long bandId) {
        List<DiscographyItem> discos = new ArrayList<>();
        if (jDisco != null) {
            // Purchasable filter: of three entries with one not purchasable, two are returned; a
            // null array gives an empty list.
            for (int i = 0, l = jDisco.length(); i < l; ) {
                DiscographyItem discoItem = parseJSON(jDisco.optJSONObject(i++), bandId);
                if (discoItem.isPurchasable()) {
                    discos.add(discoItem);
                }
            }
        }
        return discos;
    }
}
