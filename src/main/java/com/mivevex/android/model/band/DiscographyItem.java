/*
 * Holds one release of a band: a type code, ids, title, artist name, optional art id and release
 * date. It is parsed from a JSON object, or from an array where the caller's band id fills the
 * gaps. Each item is logged as it is parsed.
 */
package com.mivevex.android.model.band;

import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscographyItem
{
    /**
     * artId is boxed so that null means "no art". releaseDate is whatever Utils.parseJSONDate
     * returns for the release_date string.
     */
    public DiscographyItem(char itemType, long itemId, long bandId, String title, String artist, Long artId, long releaseDate)
    {
        mItemType = itemType;
        mItemId = itemId;
        mBandId = bandId;
        mTitle = title;
        mArtist = artist;
        mArtId = artId;
        mReleaseDate = releaseDate;
    }

    public char getItemType()
    {
        return mItemType;
    }

    public long getItemId()
    {
        return mItemId;
    }

    public long getBandId()
    {
        return mBandId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getArtist()
    {
        return mArtist;
    }

    public Long getArtId()
    {
        return mArtId;
    }

    public long getReleaseDate()
    {
        return mReleaseDate;
    }

    public static DiscographyItem parseJSON(JSONObject json, long bandId)
    {
        // Logs the raw JSON of every item parsed.
        BCLog2.d(json);

        // Only the first character of item_type is kept as the type code; an empty one gives 0.
        char itemType = JSONUtils.getChar(json, "item_type");
        long itemId = json.optLong("item_id");
        // A missing or null band_id falls back to the band id the caller passed, so items on a
        // band page belong to that band.
        long bId = json.isNull("band_id") ? bandId : json.optLong("band_id");
        String bandName = json.isNull("band_name") ? null : json.optString("band_name");
        String title = json.optString("title");
        // The artist falls back to band_name, and it is null when both keys are missing or null.
        String artist = json.isNull("artist_name") ? bandName : json.optString("artist_name");
        // optLong gives -1 for a missing art_id, and that sentinel is turned into null below.
        Long artId = json.optLong("art_id", -1);
        // A missing release_date is passed on as an empty string.
        long releaseDate = Utils.parseJSONDate(json.optString("release_date"));

        if (artId == -1)
        {
            artId = null;
        }

        return new DiscographyItem(itemType, itemId, bId, title, artist, artId, releaseDate);
    }

    /**
     * A null array gives an empty list, and every element is parsed with the same fallback band
     * id.
     */
    public static List<DiscographyItem> parseJSON(JSONArray json, long bandId)
    {
        List<DiscographyItem> items = new ArrayList<DiscographyItem>();

        if (json != null)
        {
            for (int i = 0, len = json.length(); i < len; i++)
            {
                items.add(DiscographyItem.parseJSON(json.optJSONObject(i), bandId));
            }
        }

        return items;
    }

    private final char mItemType;
    private final long mItemId;
    private final long mBandId;
    private final String mTitle;
    private final String mArtist;
    private final Long mArtId;
    private final long mReleaseDate;
}
