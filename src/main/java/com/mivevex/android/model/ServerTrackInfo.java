/*
 * Holds one track's fields with its album details alongside them, filled either by Gson through
 * the mapped fields or by the JSONObject constructor. The getters return the stored fields, and
 * toPlayerTrack packs them into a FEED TrackInfo for the player. The class is abstract, so
 * instances come only from subclasses.
 */
package com.mivevex.android.model;

import com.google.gson.annotations.SerializedName;
import com.mivevex.tellato.player.data.TrackInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track data parsed from the server's JSON. (Album data is interwoven.)
 */
public abstract class ServerTrackInfo implements Serializable {
    public int trackNum;
    public String bandName;
    public long encodingsId;
    public String albumTitle;
    public float duration;
    public String title;
    public long trackId;
    public long artId;
    public Long albumId;
    public long bandId;
    public boolean hasLyrics;
    @SerializedName("label") public String labelName;
    public long labelId;
    public String lyrics;
    public Tag[] tags;
    @SerializedName("streaming_url") public HashMap<String, String> streamingUrls;
    public boolean isStreamable;

    public ServerTrackInfo() {}

    public Long getAlbumId(long x) {
        return albumId;
    }

    /**
     * Returns the album title only for a positive album id, so a track parsed without album_id,
     * which is stored as 0, reports no album name.
     */
    public String getAlbumName(long x) {
        if (albumId > 0)
            return albumTitle;
        return null;
    }

    public long getArtId(long x) {
        return artId;
    }

    public String getArtist(long x) {
        return bandName;
    }

    public long getBandId(long x) {
        return bandId;
    }

    /**
     * Scales duration by 1000 and truncates, e.g. 2.5f becomes 2500; a NaN duration becomes 0.
     */
    public int getDuration() {
        return (int)(1000f * duration);
    }

    public long getId(long x) {
        return trackId;
    }

    public String getTitle(long x) {
        return title;
    }

    public String getTrackArtistName(long x) {
        return bandName;
    }

    /**
     * Returns the "mp3-128" entry, or null when the map has no such key.
     */
    public String getURL(boolean x) {
        return streamingUrls.get("mp3-128");
    }

    /** The feed's queue entry for this track. */
    public TrackInfo toPlayerTrack() {
        // Album id and name come through the getters, so the album name is null whenever the album
        // id is not positive.
        return new TrackInfo(TrackInfo.TrackType.FEED, trackId, bandId, title, bandName, duration,
            getURL(false), artId, getAlbumId(0), getAlbumName(0), null, trackNum, false, true, null);
    }

    public ServerTrackInfo(JSONObject trackInfo) throws JSONException {
        // Keys read with getString or getLong throw JSONException when absent; the opt reads fall
        // back to defaults: track number 1, zero for ids, false for flags and NaN for duration.
        this.trackNum = trackInfo.optInt("track_num",  1);
        this.bandName = trackInfo.getString("band_name");
        this.encodingsId = trackInfo.optLong("encodings_id");
        this.albumTitle = trackInfo.getString("album_title");
        this.duration = (float)trackInfo.optDouble("duration");
        this.title = trackInfo.getString("title");
        this.trackId = trackInfo.getLong("track_id");
        this.artId = trackInfo.optLong("art_id");
        // A missing album_id becomes 0, never null, so getAlbumName returns null for it.
        this.albumId = trackInfo.optLong("album_id");
        this.hasLyrics = trackInfo.optBoolean("has_lyrics", false);
        // -1 marks a missing band_id and makes the check below throw.
        this.bandId = trackInfo.optLong("band_id", -1);
        // An explicit JSON null label yields null rather than the text "null".
        this.labelName = trackInfo.isNull("label") ? null : trackInfo.optString("label");
        this.labelId = trackInfo.optLong("label_id", 0);

        // Unchecked, so callers see this case as a RuntimeException rather than as a
        // JSONException.
        if( this.bandId == -1 ) {
            throw new RuntimeException("invalid band_id, or not provided");
        }

        // Lyrics are never taken from this JSON, even when has_lyrics is true.
        this.lyrics = null;
        this.isStreamable = trackInfo.optBoolean("is_streamable", false);

        // The map is always created, so a parsed track with no streaming_url has an empty map and
        // getURL returns null.
        this.streamingUrls = new HashMap<String, String>();

        JSONObject streamingUrlObject = trackInfo.optJSONObject("streaming_url");
        if (streamingUrlObject != null) {
            Iterator<String> keys = streamingUrlObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                this.streamingUrls.put(key, streamingUrlObject.getString(key));
            }
        }

        // "tags" may not be present
        if (trackInfo.has("tags")) {
            // A tags value that is not an array throws JSONException, as does any element that is
            // not an object.
            JSONArray array = trackInfo.getJSONArray("tags");
            this.tags = new Tag[array.length()];
            for (int i = 0; i < tags.length; i++) {
                this.tags[i] = new Tag(array.getJSONObject(i));
            }
        } else {
            // A missing tags key gives an empty array, never null.
            this.tags = new Tag[0];
        }
    }
}
