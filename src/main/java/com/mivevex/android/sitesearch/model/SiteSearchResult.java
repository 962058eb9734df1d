/*
 * Represents one site-wide search result built from server JSON, covering fans, bands, albums and
 * tracks in a single class. Each of the three constructors fills the fields its kind uses and sets
 * the rest to null, -1 or false. parseJSON picks the constructor from the first character of
 * "type". getIntent routes a tap by type, and for albums and tracks it asks the collection
 * controller whether the item is owned. toJSON writes back only the type character and the id. The
 * two searchable-name fields are the only mutable state, and they stay null until the setters are
 * called.
 */
package com.mivevex.android.sitesearch.model;

import android.content.Context;
import android.content.Intent;

import com.mivevex.android.TellaTo;

import app.stats.ReferrerSources;

import api.Controllers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteSearchResult extends AbstractSiteSearchResult {

    private final int mScore;
    private final String mMatchPart;
    private final SearchResultType mType;
    private final long mId;
    private final Long mArtId;
    private final Long mImageId;
    private final String mName;
    private final String mAlbumName;
    private final Long mAlbumId;
    private final String mUrl;
    private final String mUsername;
    private final long mBandId;
    private final String mBandName;
    private final String mArtist;
    private final String mLocation;
    private final boolean mImageIsArt;
    private final boolean mIsFollowing;
    private final boolean mIsLabel;
    /**
     * These are filled after construction through the setters and remain null until then.
     */
    private String mSearchableBandName;
    private String mSearchableName;

    /**
     * Fan constructor. A band id of -1 marks that no band applies, and the image is never treated
     * as art.
     */
    public SiteSearchResult(int score,
                            String matchPart,
                            long id,
                            Long imageId,
                            String name,
                            String username,
                            String url,
                            String location,
                            boolean isFollowing) {
        mScore = score;
        mMatchPart = matchPart;
        mType = SearchResultType.FAN;
        mId = id;
        mImageId = imageId;
        mName = name;
        mUsername = username;
        mUrl = url;
        mLocation = location;
        mImageIsArt = false;
        mIsFollowing = isFollowing;


        mArtId = null;
        mBandId = -1;
        mBandName = null;
        mAlbumName = null;
        mAlbumId = null;
        mArtist = null;
        mIsLabel = false;
    }

    /**
     * Band constructor. The id is copied into the band id and the name into the band name, so
     * getIntent and getBandName work the same as for albums and tracks.
     */
    public SiteSearchResult(int score,
                            String matchPart,
                            long id,
                            Long imageId,
                            boolean imageIsArt,
                            String name,
                            String url,
                            String location,
                            boolean isFollowing,
                            boolean isLabel) {
        mScore = score;
        mMatchPart = matchPart;
        mType = SearchResultType.BAND;
        mId = id;
        mBandId = id;
        mImageId = imageId;
        mName = name;
        mBandName = name;
        mUrl = url;
        mLocation = location;
        mImageIsArt = imageIsArt;
        mIsFollowing = isFollowing;


        mArtId = null;
        mAlbumName = null;
        mAlbumId = null;
        mUsername = null;
        mArtist = null;
        mIsLabel = isLabel;
    }

    /**
     * Album and track constructor. The image always counts as art: the art id carries the picture
     * and the image id stays null.
     */
    public SiteSearchResult(int score,
                            String matchPart,
                            char type,
                            long id,
                            Long artId,
                            String name,
                            String albumName,
                            Long albumId,
                            String url,
                            long bandId,
                            String bandName,
                            String artist,
                            String location) {
        mScore = score;
        mMatchPart = matchPart;
        // Only 'a' gives ALBUM. Every other character, including 't' and any unexpected letter,
        // gives TRACK.
        mType = type == 'a' ? SearchResultType.ALBUM : SearchResultType.TRACK;
        mId = id;
        mArtId = artId;
        mName = name;
        mAlbumName = albumName;
        mUrl = url;
        mBandId = bandId;
        mBandName = bandName;
        mArtist = artist;
        mLocation = location;
        mImageIsArt = true;
        mAlbumId = albumId;

        mImageId = null;
        mUsername = null;
        mIsFollowing = false;
        mIsLabel = false;
    }

    @Override
    public int getScore() {
        return mScore;
    }

    @Override
    public String getMatchPart() {
        return mMatchPart;
    }

    @Override
    public SearchResultType getType() {
        return mType;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public Long getArtId() {
        return mArtId;
    }

    @Override
    public Long getImageId() {
        return mImageId;
    }

    @Override
    public String getName() {
        return mName;
    }

    public long getBandId() {
        return mBandId;
    }

    @Override
    public String getBandName() {
        return mBandName;
    }

    @Override
    public String getArtist() {
        return mArtist;
    }

    @Override
    public String getAlbumName() {
        return mAlbumName;
    }

    public Long getAlbumId() {
        return mAlbumId;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    @Override
    public String getURL() {
        return mUrl;
    }

    @Override
    public String getLocation() {
        return mLocation;
    }

    @Override
    public boolean isImageArt() {
        return mImageIsArt;
    }

    public Intent getIntent(TellaTo app, Context context) {
        // Album and track taps open the collection view, and which variant depends on ownership.
        if (getType() == SearchResultType.ALBUM || getType() == SearchResultType.TRACK) {

            // A track that has an album id is treated as an album, and the album id is used in
            // place of the track id. For example, track 5 with album 9 gives 'a' and 9, while a
            // track with no album gives 't' and its own id.
            char collectionType = getType() == SearchResultType.ALBUM || getAlbumId() != null ? 'a' : 't';
            // An owned item opens the full view. Otherwise the limited view is used, which also
            // needs the band id and the search referrer.
            if (Controllers.getCollectionController().isInCollection(String.valueOf(collectionType), (getAlbumId() != null) ? getAlbumId() : getId())) {
                return Controllers.getViewUtils().buildTalreviaIntent(context, collectionType, (getAlbumId() != null) ? getAlbumId() : getId(), (Long) null);
            } else {
                return Controllers.getViewUtils().buildLimitedTalreviaIntent(context, getBandId(), collectionType, (getAlbumId() != null) ? getAlbumId() : getId(), ReferrerSources.getSearchSource());
            }
        } else if (getType() == SearchResultType.BAND) {
            return Controllers.getViewUtils().createBandIntent(context, getBandId(), null);
        } else if (getType() == SearchResultType.FAN) {
            return Controllers.getViewUtils().createFanIntent(context, getId());
        }
        return null;
    }

    @Override
    public String getTapEventName() {
        // The BAND event name is shared with BandSearchResult, so artist taps are counted under
        // one name whichever search produced them.
        switch (getType()) {
            case FAN:
                return "search_result_tap_fan";
            case BAND:
                return "search_result_tap_artist";
            case ALBUM:
                return "search_result_tap_album";
            case TRACK:
                return "search_result_tap_track";
            default:
                return null;
        }
    }

    @Override
    public boolean isFollowing() {
        return mIsFollowing;
    }

    @Override
    public boolean isLabel() {
        return mIsLabel;
    }

    @Override
    public void setSearchableBandName(String touchedUpName) {
        mSearchableBandName = touchedUpName;
    }

    @Override
    public void setSearchableName(String touchedUpName) {
        mSearchableName = touchedUpName;
    }

    @Override
    public String getSearchableBandName() {
        return mSearchableBandName;
    }

    @Override
    public String getSearchableName() {
        return mSearchableName;
    }

    /**
     * Writes the type character and id that parseJSON reads back.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject result = new JSONObject();
        // These characters are the same ones that parseJSON switches on, so a written object can
        // be parsed back into the same kind.
        result.put("type", getType() == SearchResultType.FAN ? "f" : getType() == SearchResultType.BAND ? "b" : getType() == SearchResultType.ALBUM ? "a" : "t");
        result.put("id", getId());
        return result;
    }


    /**
     * Parses one server object. "type" must be non-empty, because charAt(0) is read, and an
     * unknown first character returns null. isNull is true both for a missing key and for an
     * explicit JSON null, so the optional fields below become null, -1 or false in either case.
     */
    public static SiteSearchResult parseJSON(JSONObject jResult) {
        String type = jResult.optString("type");
        long id = jResult.optLong("id");
        // "img_id" wins when present. Otherwise "image_id" is used, and otherwise the value is
        // null.
        Long imageId = jResult.isNull("img_id") ? (jResult.isNull("image_id") ? null : Long.valueOf(jResult.optLong("image_id"))) : Long.valueOf(jResult.optLong("img_id"));
        Long artId = jResult.isNull("art_id") ? null : jResult.optLong("art_id");
        String name = jResult.optString("name");
        String albumName = jResult.isNull("album_name") ? null : jResult.optString("album_name");
        Long albumId;
        String username = jResult.isNull("username") ? null : jResult.optString("username");
        // -1 is the same no-band sentinel that the fan constructor uses.
        long bandId = jResult.isNull("band_id") ? -1 : jResult.optLong("band_id");
        String bandName = jResult.isNull("band_name") ? null : jResult.optString("band_name");
        String url = jResult.isNull("url") ? null : jResult.optString("url");
        String location = jResult.isNull("location") ? null : jResult.optString("location");
        String part = jResult.isNull("part") ? null : jResult.optString("part");
        String artist = jResult.isNull("artist") ? null : jResult.optString("artist");
        // Both flags are true only when the key is present, not null and true.
        boolean isFollowing = !jResult.isNull("following") && jResult.optBoolean("following");
        boolean isLabel = !jResult.isNull("is_label") && jResult.optBoolean("is_label");

        // Tracks take "album_id", or null when it is absent. Every other type uses its own id, so
        // an album with id 42 gets albumId 42, and getIntent then resolves to 'a' and 42.
        albumId = (type.charAt(0) == 't') ? (jResult.isNull("album_id") ? null : Long.valueOf(jResult.optLong("album_id"))) : Long.valueOf(id);

        int score = jResult.optInt("score");

        switch (type.charAt(0)) {
            case 'a':
            case 't':
                return new SiteSearchResult(score, part, (char) type.charAt(0), id, artId, name, albumName, albumId, url, bandId, bandName, artist, location);
            case 'b':
                // When a band has no image id, its art id becomes the image and imageIsArt is set
                // to true. For example, with img_id absent and art_id 33, the image is 33 and is
                // treated as art.
                return new SiteSearchResult(score, part, id, imageId == null ? artId : imageId, imageId == null, name, url, location, isFollowing, isLabel);
            case 'f':
                return new SiteSearchResult(score, part, id, imageId, name, username, url, location, isFollowing);
        }
        return null;
    }


    /**
     * A null array yields an empty array. Entries that parse to null are dropped, and the rest
     * keep their input order.
     */
    public static SiteSearchResult[] parseJSON(JSONArray jResults) {
        ArrayList<SiteSearchResult> searchResults = new ArrayList<SiteSearchResult>();
        SiteSearchResult result;

        if(jResults != null) {
            for (int x=0;x<jResults.length();x++) {
                result = parseJSON(jResults.optJSONObject(x));
                if (result != null) {
                    searchResults.add(result);
                }
            }
        } else {
            return new SiteSearchResult[0];
        }

        return searchResults.toArray(new SiteSearchResult[searchResults.size()]);
    }
}
