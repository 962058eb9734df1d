/*
 * Parses one entry of a fan's collection from the feed JSON into plain fields plus the purchase
 * data the Purchasable interface exposes. The constructor reads the featured track's title, band
 * name and art id from the parent Feed's collection track map, so that map must be filled before
 * fans are parsed; the Feed JSON constructor builds it first. fromJSONArray turns a JSON array
 * into an array of items, keeping only those with a featured track.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item in a fan's collection, as listed in the feed.
 */
public class FeedCollectionItem implements Purchasable {
    public char itemType;
    public long talreviaId;
    public char talreviaType;
    public long bandId;
    public long itemId;
    public long featuredTrack;
    public boolean featuredTrackIsCustom;
    public String itemURL;
    public boolean isPreorder;

    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mPurchasableData;

    public FeedCollectionItem(JSONObject rawData, Feed parentFeed) throws JSONException {
        // optString yields an empty string when the field is missing, and charAt(0) then throws,
        // so item_type and talrevia_type must be non-empty.
        this.itemType = rawData.optString("item_type").charAt(0);
        this.talreviaId = rawData.optLong("talrevia_id");
        this.talreviaType = rawData.optString("talrevia_type").charAt(0);
        this.bandId = rawData.optLong("band_id");
        this.itemId = rawData.optLong("item_id");
        this.featuredTrack = rawData.optLong("featured_track");
        this.featuredTrackIsCustom = rawData.optBoolean("featured_track_is_custom", false);
        this.itemURL = rawData.optString("item_url");

        this.mPurchaseInfo = new PurchaseInfo(rawData);
        // The featured track must be in the parent feed's collection track map, since sti's title,
        // bandName and artId are read right below.
        ServerTrackInfo sti = parentFeed.getFanCollectionTrack(this.featuredTrack);
        this.mPurchasableData = new PurchasableMetaData(
                String.valueOf(itemType),
                talreviaId,
                sti.title,
                bandId,
                sti.bandName,
                new long[]{ sti.artId },
                true,
                rawData.optBoolean("is_purchasable"),
                rawData.optBoolean("is_preorder"),
                rawData.optLong("label_id", 0),
                rawData.isNull("label") ? null : rawData.optString("label"),
                itemURL,
                JSONUtils.parseLongArray(rawData, "merch_ids", new long[0]));

    }

    public static FeedCollectionItem[] fromJSONArray(JSONArray rawData, Feed parentFeed) throws JSONException {
        FeedCollectionItem[] resultArry;
        // A missing collection_data array gives an empty array, so callers can iterate collection
        // without a null check.
        if ( rawData == null ) {
            resultArry = new FeedCollectionItem[0];
        } else {
            ArrayList<FeedCollectionItem> results = new ArrayList<FeedCollectionItem>();
            for ( int i = 0; i < rawData.length(); i++ ) {
                try {
                    FeedCollectionItem item = new FeedCollectionItem(rawData.getJSONObject(i), parentFeed);
                    // optLong gives 0 when featured_track is absent, so items without a featured
                    // track are dropped; their purchase data has still been built.
                    if ( item.featuredTrack != 0 ) {
                        results.add(item);
                    }
                } catch (JSONException e) {
                    // The item is logged with four-space indentation and the exception rethrown,
                    // so one bad entry fails the whole array and the enclosing fan parse.
                    BCLog.e("Could not parse Feed Collection Item: " + rawData.getJSONObject(i).toString(4));
                    throw e;
                }
            }
            // The array is sized to the kept items, so its length can be smaller than
            // rawData.length().
            resultArry = new FeedCollectionItem[results.size()];
            results.toArray(resultArry);
        }
        return resultArry;
    }
    // region Implementing Purchasable
    @Override
    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    @Override
    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableData;
    }
    // endregion Implementing Purchasable

}
