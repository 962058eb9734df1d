/*
 * Concrete search result built from one JSON object of a site search response. parseJSON reads the
 * object's fields, defaulting absent or JSON-null keys, and picks the fan, band or album/track
 * constructor from the first character of "type". Each constructor sets the fields it needs and
 * fixes the rest to null, false or -1, so a result's type follows from the constructor used.
 * getIntent and getTapEventName then branch on that type to choose a screen and an analytics event
 * name. Only the two searchable-name fields change after construction.
 */
package com.mivevex.android.model.search;

import android.content.Intent;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.limitedtralbum.LimitedTalreviaActivity;
import com.mivevex.android.view.TalreviaActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteSearchResult extends AbstractSiteSearchResult {

    /**
     * Not set by any constructor; they stay null until the collection search code calls the
     * setters below.
     */
    private String mSearchableName;
    private String mSearchableBandName;

    private final int mScore;
    private final String mMatchPart;
    private final SearchResultType mType;
    private final long mId;
    private final Long mArtId;
    private final Long mImageId;
    private final String mName;
    private final long mBandId;
    private final String mBandName;
    private final String mArtist;
    private final String mAlbumName;
    private final Long mAlbumId;
    private final String mUsername;
    private final String mUrl;
    private final String mLocation;
    private final boolean mImageIsArt;
    private final boolean mIsFollowing;
    private final boolean mIsLabel;


    // Fan.
    public SiteSearchResult(int score,
            String matchPart,
            long id,
            Long imageId,
            String name,
            String username,
            String url,
            String location,
            boolean followed) {

        // Fans have no band, album or art, so those fields get null and the band id gets -1, the
        // same default parseJSON uses when band_id is absent.
        mScore = score;
        mMatchPart = matchPart;

        mType = SearchResultType.FAN;

        mId = id;
        mArtId = null;
        mImageId = imageId;
        mName = name;
        mBandId = -1;
        mBandName = null;
        mAlbumName = null;
        mAlbumId = null;
        mUsername = username;
        mUrl = url;
        mLocation = location;
        mImageIsArt = false;
        mIsFollowing = followed;
        mArtist = null;
        mIsLabel = false;
    }


    // Band.
    public SiteSearchResult(int score,
            String matchPart,
            long id,
            Long imageId,
            boolean imageIsArt,
            String name,
            String url,
            String location,
            boolean followed,
            boolean isLabel) {

        mScore = score;
        mMatchPart = matchPart;

        // A band is its own band: id and name double as band id and band name, so getBandId()
        // works here for getIntent.
        mType = SearchResultType.BAND;

        mId = id;
        mArtId = null;
        mImageId = imageId;
        mName = name;
        mBandId = mId;
        mBandName = name;
        mAlbumName = null;
        mAlbumId = null;
        mUsername = null;
        mUrl = url;
        mLocation = location;
        mImageIsArt = imageIsArt;
        mIsFollowing = followed;
        mArtist = null;
        mIsLabel = isLabel;

    }


    // Talrevia.
    public SiteSearchResult(int score,
            String matchPart,
            char itemType,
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

        // Only 'a' gives an album; any other character, not just 't', gives a track.
        mType = itemType == 'a'? SearchResultType.ALBUM : SearchResultType.TRACK;

        mId = id;
        mArtId = artId;
        mImageId = null;
        mName = name;
        mBandId = bandId;
        mBandName = bandName;
        mAlbumName = albumName;
        mAlbumId = albumId;
        mUsername = null;
        mUrl = url;
        mLocation = location;
        // Talrevia images always come from art ids. mImageId is always null here.
        mImageIsArt = true;
        mIsFollowing = false;
        mArtist = artist;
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

    @Override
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

    @Override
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

    @Override
    public Intent getIntent(PlayerApplication app) {

        Intent intent = null;

        if (getType() == SearchResultType.ALBUM || getType() == SearchResultType.TRACK) {

            // A track that belongs to an album opens its album.
            char talreviaType = 'a';
            // Only a track with no album id opens as a track; albums and tracks with an album id
            // open as albums.
            if(getType() != SearchResultType.ALBUM && getAlbumId() == null) {
                talreviaType = 't';
            }
            // Items in the user's collection open the full talrevia view; everything else opens the
            // limited view for the band. Both use the album id when present, otherwise the
            // result's own id.
            if (app.collection().isInCollection(talreviaType, getAlbumId() != null ? getAlbumId() : getId())) {
                intent = app.views().buildTalreviaIntent(talreviaType, getAlbumId() != null ? getAlbumId() : getId(), null, TalreviaActivity.class);
            } else {
                intent = app.views().buildLimitedTalreviaIntent(getBandId(), talreviaType, getAlbumId() != null ? getAlbumId() : getId(), LimitedTalreviaActivity.class);
            }

        } else if (getType() == SearchResultType.BAND) {
            // For a band result getBandId() equals its own id, set in the band constructor.
            intent = app.views().getBandIntent(getBandId());
        } else if (getType() == SearchResultType.FAN) {
            intent = app.views().getFanIntent(getId());
        }

        return intent;

    }


    @Override
    public String getTapEventName() {

        String eventName = null;

        // The band type reports as an artist tap; every enum constant has a case, so the result is
        // null only if the type were null.
        switch (getType()) {

            case BAND:
                eventName = "search_result_tap_artist";
                break;
            case TRACK:
                eventName = "search_result_tap_track";
                break;
            case ALBUM:
                eventName = "search_result_tap_album";
                break;
            case FAN:
                eventName = "search_result_tap_fan";
                break;

        }

        return eventName;

    }


    @Override
    public boolean isFollowing() {
        return mIsFollowing;
    }

    @Override
    public boolean isLabel() {
        return mIsLabel;
    }

    /**
     * These four methods keep the searchable forms of the names supplied by the caller; nothing in
     * this class derives them.
     */
    @Override
    public void setSearchableBandName(String searchableBandName) {
        this.mSearchableBandName = searchableBandName;
    }

    @Override
    public void setSearchableName(String searchableName) {
        this.mSearchableName = searchableName;
    }

    @Override
    public String getSearchableBandName() {
        return this.mSearchableBandName;
    }

    @Override
    public String getSearchableName() {
        return this.mSearchableName;
    }


    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject();
    }




    /**
     * Builds one result or returns null when the type character is not 'a', 't', 'b' or 'f'.
     * isNull is true both for absent keys and for JSON null, so each optional field falls back to
     * null, -1 or false in either case.
     */
    public static SiteSearchResult parseJSON(JSONObject obj) {

        // optString gives an empty string when "type" is absent, and charAt(0) then throws, so
        // every object needs a non-empty type.
        char itemType = obj.optString("type").charAt(0);
        long searchResultId = obj.optLong("id");

        Long searchResultImageId = null;
        // img_id wins when present; image_id is read only when img_id is absent or null.
        if (obj.isNull("img_id")) {
            if (!obj.isNull("image_id")) {
                searchResultImageId = obj.optLong("image_id");
            }
        } else {
            searchResultImageId = obj.optLong("img_id");
        }

        Long searchResultArtId = null;
        if (!obj.isNull("art_id")) {
            searchResultArtId = obj.optLong("art_id");
        }

        String searchResultName = obj.optString("name");

        String searchResultAlbumName = null;
        if (!obj.isNull("album_name")) {
            searchResultAlbumName = obj.optString("album_name");
        }

        String searchResultUsername = null;
        if (!obj.isNull("username")) {
            searchResultUsername = obj.optString("username");
        }

        long searchResultBandId = -1;
        if (!obj.isNull("band_id")) {
            searchResultBandId = obj.optLong("band_id");
        }

        String searchResultBandName = null;
        if (!obj.isNull("band_name")) {
            searchResultBandName = obj.optString("band_name");
        }

        String searchResultUrl = null;
        if (!obj.isNull("url")) {
            searchResultUrl = obj.optString("url");
        }

        String searchResultLocation = null;
        if (!obj.isNull("location")) {
            searchResultLocation = obj.optString("location");
        }

        String matchPart = null;
        if (!obj.isNull("part")) {
            matchPart = obj.optString("part");
        }

        String artist = null;
        if (!obj.isNull("artist")) {
            artist = obj.optString("artist");
        }

        boolean followed = false;
        if (!obj.isNull("following")) {
            followed = obj.optBoolean("following");
        }

        boolean isLabel = false;
        if (!obj.isNull("is_label")) {
            isLabel = obj.optBoolean("is_label");
        }

        // By default the album id is the result's own id, so an album points at itself; fan and
        // band constructors never receive this value.
        Long searchResultAlbumId = searchResultId;

        // A track's album id comes only from album_id and stays null when that key is absent,
        // which getIntent reads as a standalone track.
        if(itemType == 't'){
            searchResultAlbumId = null;
            if (!obj.isNull("album_id")) {
                searchResultAlbumId = obj.optLong("album_id");
            }
        }

        // optInt yields 0 when score is absent or not a number.
        int score = obj.optInt("score");

        SiteSearchResult result = null;

        switch (itemType) {

            case 'a':
            case 't':
                result = new SiteSearchResult(score, matchPart, itemType, searchResultId, searchResultArtId, searchResultName, searchResultAlbumName, searchResultAlbumId, searchResultUrl, searchResultBandId, searchResultBandName, artist, searchResultLocation);
                break;

            case 'b':
                // A band with no image id shows its art id instead, and imageIsArt is true exactly
                // in that case, so the caller knows which kind of id it holds.
                result = new SiteSearchResult(score, matchPart, searchResultId, searchResultImageId == null? searchResultArtId : searchResultImageId, searchResultImageId == null, searchResultName, searchResultUrl, searchResultLocation, followed, isLabel);
                break;

            case 'f':
                result = new SiteSearchResult(score, matchPart, searchResultId, searchResultImageId, searchResultName, searchResultUsername, searchResultUrl, searchResultLocation, followed);
                break;

        }

        return result;

    }


    /**
     * A null array gives an empty array rather than null, and objects with an unrecognised type
     * are dropped, so the result may be shorter than the input.
     */
    public static SiteSearchResult[] parseJSON(JSONArray array) {

        SiteSearchResult[] result = null;

        if (array == null) {

            result = new SiteSearchResult[0];

        } else {

            ArrayList<SiteSearchResult> objs = new ArrayList<SiteSearchResult>();

            for (int i = 0; i < array.length(); ++i) {

                SiteSearchResult obj = SiteSearchResult.parseJSON(array.optJSONObject(i));

                if (obj != null) {
                    objs.add(obj);
                }

            }

            // toArray fills the presized array when it is large enough, as it is here, and returns
            // that same array.
            result = new SiteSearchResult[objs.size()];

            result = objs.toArray(result);

        }

        return result;

    }


}
