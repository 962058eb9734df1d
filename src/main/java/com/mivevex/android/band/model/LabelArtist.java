package com.mivevex.android.band.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An artist on a label's roster, as listed on the label's artists tab.
 */
public class LabelArtist {

    private final long mId;
    private final String mName;
    private final String mLocation;
    private final long mImageId;

    public LabelArtist(long id, String name, String location, long imageId) {
        mId = id;
        mName = name;
        mLocation = location;
        mImageId = imageId;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public long getImageId() {
        return mImageId;
    }

    public static LabelArtist parseJSON(JSONObject o) {
        long id = o.optLong("band_id", -1);
        if (id == -1) {
            id = o.optLong("id");
        }
        return new LabelArtist(
                id,
                o.optString("name"),
                o.isNull("location") ? null : o.optString("location"),
                o.optLong("image_id")
        );
    }

    public static List<LabelArtist> parseJSON(JSONArray jArtists) {
        List<LabelArtist> artists = new ArrayList<>();
        if (jArtists != null) {
            // A null array yields an empty list; entry order is kept.
            for (int i = 0, l = jArtists.length(); i < l; i++) {
                artists.add(parseJSON(jArtists.optJSONObject(i)));
            }
        }
        return artists;
    }
}
