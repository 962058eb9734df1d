/*
 * Base for feed stories that carry a talrevia, parsing the band, item, featured-track and tag
 * fields from the story JSON into public fields. The constructor also builds the PurchaseInfo and
 * PurchasableMetaData objects that the Purchasable methods return. They come from the same JSON
 * and from fields already parsed, so those fields must be set first. The two shorter constructors
 * pass either a fan or a band, with null for the other. The optional why text becomes the default
 * leading quote, which subclasses may override.
 */
package com.mivevex.android.model.feed;

import com.mivevex.android.model.Tag;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class representing a feed story which has a talrevia associated
 */
public abstract class TalreviaFeedStory extends FeedStory implements Purchasable {

    public long bandId;
    public String bandName;
    public boolean isPurchasable;
    public long talreviaId;
    public char talreviaType;
    public char itemType;
    public String itemTitle;
    public String itemURL;
    public long itemArtId;
    public long labelId;
    public String labelName;
    public Tag[] tags;
    public String why;
    public long featuredTrack;
    public double featuredTrackDuration;
    public String featuredTrackTitle;
    public String featuredTrackURL;
    public long featuredTrackEncodingsId;
    public int featuredTrackNumber;
    public boolean featuredTrackIsCustom;
    public int numStreamableTracks;
    public boolean isPreorder;

    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mPurchaseMetaData;

    protected TalreviaFeedStory(JSONObject rawStory, FeedFan fan) throws JSONException {
        this(rawStory, fan, null);
    }

    protected TalreviaFeedStory(JSONObject rawStory, FeedBand band) throws JSONException {
        this(rawStory, null, band);
    }

    protected TalreviaFeedStory(JSONObject rawStory, FeedFan fan, FeedBand band) throws JSONException {
        super(rawStory, fan, band);

        // band_id, item_type and item_title use getters that throw JSONException when the key is
        // missing, so the story fails to build without them; the other fields fall back to
        // defaults.
        bandId = rawStory.getLong("band_id");
        // Purchasable only when the key holds true; a missing or null value gives false.
        isPurchasable = !rawStory.isNull("is_purchasable") && rawStory.optBoolean("is_purchasable", false);
        // -1 marks missing art, and this id also becomes the only entry of the metadata's art id
        // array.
        itemArtId = rawStory.isNull("item_art_id") ? -1 : rawStory.getLong("item_art_id");
        // Keeps only the first character of item_type, so an empty string throws
        // StringIndexOutOfBoundsException.
        itemType = rawStory.getString("item_type").charAt(0);
        itemURL = rawStory.optString("item_url");
        itemTitle = rawStory.getString("item_title");
        bandName = rawStory.optString("band_name");
        talreviaId = rawStory.optLong("talrevia_id");
        // A missing talrevia_type defaults to 'a'.
        talreviaType = rawStory.optString("talrevia_type", "a").charAt(0);
        // A null featured track gives 0 for the id and the duration, while the encodings id and
        // the track number default to -1 when missing.
        featuredTrack = rawStory.isNull("featured_track") ? 0 : rawStory.optLong("featured_track");
        featuredTrackDuration = rawStory.isNull("featured_track_duration") ? 0 : rawStory.optDouble("featured_track_duration");
        featuredTrackTitle = rawStory.optString("featured_track_title", "");
        featuredTrackURL = rawStory.optString("featured_track_url", "");
        featuredTrackEncodingsId = rawStory.optLong("featured_track_encodings_id", -1);
        featuredTrackNumber = rawStory.optInt("featured_track_number", -1);
        featuredTrackIsCustom = rawStory.optBoolean("featured_track_is_custom", false);
        numStreamableTracks = rawStory.optInt("num_streamable_tracks", 0);
        isPreorder = rawStory.optBoolean("is_preorder", false);

        mPurchaseInfo = new PurchaseInfo(rawStory);
        // Must run after the assignments above, because it reads talreviaType, talreviaId,
        // itemTitle, bandId, bandName, itemArtId, isPurchasable, isPreorder and itemURL. The label
        // id defaults to 0, the label to null and merch_ids to an empty array.
        mPurchaseMetaData = new PurchasableMetaData(String.valueOf(talreviaType), talreviaId, itemTitle, bandId, bandName, new long[]{itemArtId}, true, isPurchasable, isPreorder,
                rawStory.optLong("label_id", 0),
                rawStory.isNull("label") ? null : rawStory.optString("label"),
                itemURL,
                JSONUtils.parseLongArray(rawStory, "merch_ids", new long[0]));

        // get throws on a missing key, so has is checked first; the equals(null) test skips JSON
        // nulls, because JSONObject.NULL compares equal to null.
        if (rawStory.has("why") && !rawStory.get("why").equals(null)) {
            why = rawStory.optString("why");
            // An empty why is stored as null, so getLeadingQuote returns null rather than a blank
            // quote; why also stays null when the key is absent.
            why = why.length() == 0 ? null : why;
        }

        // Each array entry must be an object or getJSONObject throws; with no tags array the field
        // becomes an empty array, never null.
        JSONArray tagsJSON = rawStory.optJSONArray("tags");
        if (tagsJSON != null) {
            tags = new Tag[tagsJSON.length()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = new Tag(tagsJSON.getJSONObject(i));
            }
        }
        else {
            tags = new Tag[0];
        }
    }

    @Override
    public String getLeadingQuote() {
        // Returns the parsed why, or null when it was missing or empty.
        return why;
    }

    // --------- implement Purchasable interface

    @Override
    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    @Override
    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchaseMetaData;
    }

    public boolean isPreorder() {
        return isPreorder;
    }
}
