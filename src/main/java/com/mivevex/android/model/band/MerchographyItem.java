/*
 * Holds one merch package of a band. It extends the lite package details with band and download
 * links and a product type. Each item is built straight from its JSON object, and the art array is
 * reduced to image ids for the superclass. Sentinels mark absent values: -1 for missing ids and
 * the zero character for a missing download type.
 */
package com.mivevex.android.model.band;

import com.mivevex.android.model.tralbuminfo.PackageDetailsLite;
import com.mivevex.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchographyItem extends PackageDetailsLite
{
    public MerchographyItem(JSONObject json)
    {
        // The id, title and image ids go to PackageDetailsLite, and the image ids are read from
        // the "arts" array before the fields below are set.
        super(json.optLong("id"), JSONUtils.getString(json, "title"), getImageIds(json.optJSONArray("arts")));

        // -1 means the item has no band_id.
        mBandId = json.optLong("band_id", -1);
        mDownloadType = JSONUtils.getChar(json, "download_type");
        // -1 means there is no download. hasDownload checks for it.
        mDownloadId = json.optLong("download_id", -1);
        mDownloadTitle = JSONUtils.getString(json, "download_title");
        mTypeId = json.optLong("type_id");
        mTypeName = JSONUtils.getString(json, "type_name");
    }

    public long getBandId()
    {
        return mBandId;
    }

    public char getDownloadType()
    {
        return mDownloadType;
    }

    public long getDownloadId()
    {
        return mDownloadId;
    }

    public String getDownloadTitle()
    {
        return mDownloadTitle;
    }

    /**
     * A download needs both an id and a type. An item with a download_id but no download_type
     * reports none.
     */
    public boolean hasDownload()
    {
        return (mDownloadId != -1) && (mDownloadType != '\0');
    }

    public long getTypeId()
    {
        return mTypeId;
    }

    public String getTypeName()
    {
        return mTypeName;
    }

    public boolean hasImage()
    {
        return getImageIds().length > 0;
    }

    /**
     * Returns the first art image id, or 0 when the item has no art; check hasImage to tell the
     * two apart.
     */
    public long getImageId()
    {
        return getImageIds().length > 0 ? getImageIds()[0] : 0;
    }

    public static List<MerchographyItem> filter(List<MerchographyItem> list)
    {
        List<MerchographyItem> result = new ArrayList<MerchographyItem>();

        for (int i = 0, len = list.size(); i < len; i++)
        {
            MerchographyItem item = list.get(i);

            result.add(item);
        }

        return result;
    }

    /**
     * A null array gives an empty list, in the array's order.
     */
    public static List<MerchographyItem> parseJSON(JSONArray json)
    {
        List<MerchographyItem> items = new ArrayList<MerchographyItem>();

        if (json != null)
        {
            for (int i = 0, len = json.length(); i < len; i++)
            {
                items.add(new MerchographyItem(json.optJSONObject(i)));
            }
        }

        return items;
    }

    /**
     * A null arts array gives an empty array. Each entry contributes its image_id, and an entry
     * without one gives 0.
     */
    private static long[] getImageIds(JSONArray arts)
    {
        long[] ids = new long[arts != null ? arts.length() : 0];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = arts.optJSONObject(i).optLong("image_id");
        }
        return ids;
    }

    private final long mBandId;
    private final char mDownloadType;
    private final long mDownloadId;
    private final String mDownloadTitle;
    private final long mTypeId;
    private final String mTypeName;
}
