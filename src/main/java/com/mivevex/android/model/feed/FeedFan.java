package com.mivevex.android.model.feed;

import com.mivevex.android.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data-model class for fan objects in the feed.
 *
 * @see IFanStory
 */
public class FeedFan {

    /**
     * The {@code fan_id} field.
     */
    public int fanId;

    /**
     * The {@code name} field.
     */
    public String name;

    /**
     * The {@code username} field.
     */
    public String username;

    /**
     * This fan is followed by signed in fan.
     */
    public boolean isFollowed;

    /**
     * The {@code image_id} field, or 0 when not in response.
     */
    public long imageId;

    /**
     * The {@code fav_genre_id} field.
     */
    public int favGenreId;

    /**
     * The {@code fav_genre_name} field.
     */
    public String favGenreName;

    /**
     * The {@code num_items_in_common} field.
     */
    public int numItemsInCommon;

    /**
     * The {@code bio} field.
     */
    public String bio;

    /**
     * The {@code location} field, or {@code null} when not in response.
     */
    public String location;

    /**
     * The {@code trackpipe_url} field, or an empty string when not in response.
     */
    public String trackpipeURL;

    /**
     * The {@code collection_size} field.
     */
    public int collectionSize;

    /**
     * The {@code collection_art} field.
     */
    public CollectionArt[] collectionArt;

    /**
     * The {@code collection_data} field.
     */
    public FeedCollectionItem[] collection;

    /**
     * The Observable interface collection and notifier for this object.
     */
    public WeakObservable observable;

    /**
     * Debugging flag to determine if the parser should dump the JSON response
     * to the console.
     */
    public static boolean DEBUG_PARSING = false;

    /**
     * Constructor from the server's fan-dashboard API JSON response object.
     *
     * Note the use of optXXX() for non-required fields, while the required
     * fields, such as ID's and name, are expected to be present.
     *
     * @param rawData
     *            is the {@code fan_info} object in the fan-dashboard API JSON
     *            response.
     * @param parent an instance of Feed for retrieving FeedCollectionItems
     *
     * @throws JSONException
     */
    public FeedFan(JSONObject rawData, Feed parent) throws JSONException {
        this.observable = new WeakObservable("FeedFan");
        // The raw JSON is logged only when both the static flag and BCLog are on.
        if (DEBUG_PARSING && BCLog.on()) {
            BCLog.d("Parsing FeedFan JSON: " + rawData.toString());
        }
        // fan_id, name, username, followed, fav_genre_id, fav_genre_name, num_items_in_common, bio
        // and collection_size are required, and getters throw JSONException when any of them is
        // missing.
        this.fanId = rawData.getInt("fan_id");
        this.name = rawData.getString("name");
        this.username = rawData.getString("username");
        // Only the value 1 counts as followed.
        this.isFollowed = rawData.getInt("followed") == 1;
        this.imageId = rawData.optLong("image_id");
        this.favGenreId = rawData.getInt("fav_genre_id");
        this.favGenreName = rawData.getString("fav_genre_name");
        this.numItemsInCommon = rawData.getInt("num_items_in_common");
        this.bio = rawData.getString("bio");
        this.location = rawData.optString("location");
        // optString turns a JSON null into the text "null", so both that value and an empty string
        // are stored as null.
        if (this.location.equals("null") || this.location.isEmpty()) {
            this.location = null;
        }
        this.trackpipeURL = rawData.optString("trackpipe_url");
        this.collectionSize = rawData.getInt("collection_size");
        this.collectionArt = CollectionArt.fromJSONArray(rawData.optJSONArray("collection_art"));
        // The parent Feed's collection track map must be filled before this call, since each
        // collection item looks up its featured track there.
        this.collection = FeedCollectionItem.fromJSONArray(rawData.optJSONArray("collection_data"), parent);
    }

    /**
     * Sets the {@link #isFollowed} flag for this fan and notify observers.
     * @param value - new value for the follow flag
     */
    public void setIsFollowed(boolean value) {
        this.isFollowed = value;
        // Observers are notified on every call, even when the value is unchanged.
        this.observable.notifyObservers();
    }

    /**
     * JSON helper class to represent the {@code collection_art} field, which is a summary of
     * albums in a fan's collection.
     *
     * This is a simple reference to a talrevia object within a fan's collection, scoped down to
     * just the art_id and associated talrevia_id and talrevia_type.
     *
     * @see FeedFan
     */
    public static final class CollectionArt {
        /**
         * The {@code talrevia_id} field.
         */
        public long talreviaId;

        /**
         * The {@code art_id} field.
         */
        public long artId;

        /**
         * The {@code talrevia_type} field.
         */
        public char talreviaType;

        /**
         * Constructor from a JSON object containing art information. This is a nested JSON helper
         * object of the {@code collection_art} field that is mapped through {@link #fromJSONArray}.
         *
         * @param rawData is a {@code collection_art} JSON object.
         * @throws JSONException
         */
        public CollectionArt(JSONObject rawData) throws JSONException {
            // All three fields are required. art_id is read from the nested art_info object, and
            // talrevia_type must be non-empty for charAt(0).
            this.talreviaId = rawData.getLong("talrevia_id");
            this.artId = rawData.getJSONObject("art_info").getLong("art_id");
            this.talreviaType = rawData.getString("talrevia_type").charAt(0);
        }

        /**
         * Static helper function used by the fan feed parser to convert an array of {@code collection_art} objects into
         * a set of {@link CollectionArt} with parsed values.
         *
         * @param rawData
         * @return a parsed version of the {@code collection_art} field as a list of {@link CollectionArt} items.
         * @throws JSONException
         */
        public static CollectionArt[] fromJSONArray(JSONArray rawData) throws JSONException {
            CollectionArt[] result;
            if ( rawData == null ) {
                result = new CollectionArt[0];
            } else {
                // The array is sized to the JSON length and any bad element throws, failing the
                // whole array. A missing array gives an empty one.
                result = new CollectionArt[rawData.length()];
                for ( int i = 0; i < result.length; i++ ) {
                    result[i] = new CollectionArt(rawData.getJSONObject(i));
                }
            }
            return result;
        }
    }
}
