package com.mivevex.android.model.feed;

import com.mivevex.android.util.BCObservable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data-model class for band objects in the feed.
 */
public class FeedBand extends BCObservable {
    /**
     * The {@code genre_id} field.
     */
    public int genreId;

    /**
     * The {@code band_id} field.
     */
    public long bandId;

    /**
     * The {@code name} field.
     */
    public String name;

    /**
     * The {@code latest_art_id} field.
     */
    public long latestArtId;

    /**
     * The {@code image_id} field.
     */
    public long imageId;

    /**
     * This band is followed by signed in fan.
     */
    public boolean isFollowed;

    /**
     * Constructor from the server's fan-dashboard API JSON response object.
     *
     * Note the use of optXXX() for non-required fields, while the required
     * fields, such as ID's and name, are expected to be present.
     *
     * @param rawData
     *            is the {@code band_info} object in the fan-dashboard API JSON
     *            response.
     *
     * @throws JSONException
     */
    public FeedBand(JSONObject rawData) throws JSONException {
        this.genreId = rawData.optInt("genre_id", -1);
        // band_id and name are required: getLong and getString throw JSONException when either is
        // missing.
        this.bandId = rawData.getLong("band_id");
        this.name = rawData.getString("name");
        this.latestArtId = rawData.optLong("latest_art_id");
        this.imageId = rawData.optLong("image_id");
        // Only the value 1 counts as followed; a missing field or any other number gives false.
        this.isFollowed = rawData.optInt("followed", 0) == 1;
    }

    /**
     * Sets the {@link #isFollowed} field for this band.
     * @param value the new state of the field.
     */
    public void setIsFollowed(boolean value) {
        this.isFollowed = value;
        // Observers are notified on every call, even when the value is unchanged.
        notifyObservers();
    }
}
