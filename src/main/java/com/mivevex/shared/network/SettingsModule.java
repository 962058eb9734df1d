/*
 * Builds GsonRequest objects for band-settings endpoints: updating name, bio, location, genre,
 * tags and sites; setting or clearing the band image; and searching locations and tags. Each
 * request method asks the shared API object for a request at a fixed path and a typed response
 * class. It then attaches a params object that Gson serializes and returns the request. Settings
 * and image calls are flagged as needing OAuth, while location and tag searches are not. Error
 * names from a Gson error response map to SettingsExceptionType values, and unknown names give
 * null.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

/**
 * Service API related to band settings
 */

public class SettingsModule {
    /**
     * These limits are public and non-final, so other code can change them at run time. Within
     * this class only MAX_SITES is read, in setSites.
     */
    public static int MAX_NAME_LENGTH = 100;
    public static int MAX_BIO_LENGTH = 400;
    public static int MAX_TAGS = 5;
    public static int MAX_TAG_LENGTH = 32;
    public static int MAX_SITES = 5;
    public static int MAX_SITE_LENGTH = 100;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static int MAX_PHOTO_SIZE = 5 * 1024 * 1024;     // 5mb max image upload
    public static int PHOTO_MIN_DIM = 480;
    public static double PHOTO_MIN_ASPECT = 0.5;
    public static int PHOTO_MAX_ASPECT = 3;

    @Weak
    private final API mAPI;

    public SettingsModule(API API) {
        mAPI = API;
    }

    //region Settings API

    public SettingsException mapGsonError(GsonRequest.GsonErrorResponseException exception) {
        // Returns null, not an exception, when the server's error name is not recognized, so
        // callers must handle a null result.
        SettingsModule.SettingsExceptionType type = errorToType(exception.getError());
        return type != null ? new SettingsException(type) : null;
    }

    /**
     * Matching is exact and case-sensitive. For example, "siteBadFormat_3" gives SiteBadFormat_3,
     * while "SiteBadFormat_3" falls to default and returns null. A null errorType makes the String
     * switch throw NullPointerException.
     */
    public SettingsExceptionType errorToType(String errorType) {
        // Matches the server's error names to our enum.
        switch (errorType) {
            case "nameEmpty":
                return SettingsExceptionType.NameEmpty;
            case "nameTooLong":
                return SettingsExceptionType.NameTooLong;
            case "bioImageFileMissing":
                return SettingsExceptionType.BioImageFileMissing;
            case "bioImageFileTooLarge":
                return SettingsExceptionType.BioImageFileTooLarge;
            case "bioImageDimensionTooSmall":
                return SettingsExceptionType.BioImageDimensionTooSmall;
            case "bioImageBadAspect":
                return SettingsExceptionType.BioImageBadAspect;
            case "bioExternalDownload":
                return SettingsExceptionType.BioTextExternalDownload;
            case "bioExternalStore":
                return SettingsExceptionType.BioTextExternalStore;
            case "bioTooLong":
                return SettingsExceptionType.BioTextTooLong;
            case "locationEmpty":
                return SettingsExceptionType.LocationEmpty;
            case "genreIdBad":
                return SettingsExceptionType.GenreIdBad;
            case "tagTooMany":
                return SettingsExceptionType.TagTooMany;
            case "tagTooLong_0":
                return SettingsExceptionType.TagTooLong_0;
            case "tagTooLong_1":
                return SettingsExceptionType.TagTooLong_1;
            case "tagTooLong_2":
                return SettingsExceptionType.TagTooLong_2;
            case "tagTooLong_3":
                return SettingsExceptionType.TagTooLong_3;
            case "tagTooLong_4":
                return SettingsExceptionType.TagTooLong_4;
            case "siteTooMany":
                return SettingsExceptionType.SiteTooMany;
            case "siteTooLong_0":
                return SettingsExceptionType.SiteTooLong_0;
            case "siteTooLong_1":
                return SettingsExceptionType.SiteTooLong_1;
            case "siteTooLong_2":
                return SettingsExceptionType.SiteTooLong_2;
            case "siteTooLong_3":
                return SettingsExceptionType.SiteTooLong_3;
            case "siteTooLong_4":
                return SettingsExceptionType.SiteTooLong_4;
            case "siteBadFormat_0":
                return SettingsExceptionType.SiteBadFormat_0;
            case "siteBadFormat_1":
                return SettingsExceptionType.SiteBadFormat_1;
            case "siteBadFormat_2":
                return SettingsExceptionType.SiteBadFormat_2;
            case "siteBadFormat_3":
                return SettingsExceptionType.SiteBadFormat_3;
            case "siteBadFormat_4":
                return SettingsExceptionType.SiteBadFormat_4;
            case "siteExternalDownload_0":
                return SettingsExceptionType.SiteExternalDownload_0;
            case "siteExternalDownload_1":
                return SettingsExceptionType.SiteExternalDownload_1;
            case "siteExternalDownload_2":
                return SettingsExceptionType.SiteExternalDownload_2;
            case "siteExternalDownload_3":
                return SettingsExceptionType.SiteExternalDownload_3;
            case "siteExternalDownload_4":
                return SettingsExceptionType.SiteExternalDownload_4;
            default:
                // error received, but could not be matched.
                return null;
        }
    }

    /**
     * A new constant here needs a matching case in errorToType, or its server name still maps to
     * null.
     */
    public static enum SettingsExceptionType {
        NameEmpty,
        NameTooLong,
        BioImageFileMissing,
        BioImageFileTooLarge,
        BioImageDimensionTooSmall,
        BioImageBadAspect,
        BioTextExternalDownload,
        BioTextExternalStore,
        BioTextTooLong,
        LocationEmpty,
        GenreIdBad,
        TagTooMany,
        TagTooLong_0,
        TagTooLong_1,
        TagTooLong_2,
        TagTooLong_3,
        TagTooLong_4,
        SiteTooMany,
        SiteTooLong_0,
        SiteTooLong_1,
        SiteTooLong_2,
        SiteTooLong_3,
        SiteTooLong_4,
        SiteBadFormat_0,
        SiteBadFormat_1,
        SiteBadFormat_2,
        SiteBadFormat_3,
        SiteBadFormat_4,
        SiteExternalDownload_0,
        SiteExternalDownload_1,
        SiteExternalDownload_2,
        SiteExternalDownload_3,
        SiteExternalDownload_4,
    }

    /**
     * Carries only the type, with no message or cause, so getMessage returns null. The private
     * constructor means only SettingsModule code, such as mapGsonError, can create one.
     */
    public static class SettingsException extends Exception {
        @NonNull
        public final SettingsExceptionType type;

        private SettingsException(@NonNull SettingsExceptionType type) {
            this.type = type;
        }

        @NonNull
        public SettingsExceptionType getType() {
            return type;
        }
    }

    /**
     * Gson fills mTagsText from the reply, and getResults returns it, or null when the reply lacks
     * it.
     */
    public static class UpdateSettingsResponse extends GsonRequest.GsonResponse {
        private String mTagsText;

        public String getResults() {
            return mTagsText;
        }
    }

    /**
     * Gson serializes the private fields as the request body, so renaming a field changes the key
     * the server receives.
     */
    public static class UpdateSettingsParams {
        private final long mBandID;
        private String mName;
        private String mBio;
        private String mLocationText;
        /**
         * A boxed Long so the genre can be sent as null. Both the long setter and the long
         * constructor turn a negative id into null: setGenreID(-1) stores null, and setGenreID(0)
         * stores 0.
         */
        private Long mGenreID;
        private String mTagsText;
        private String[] mSites;

        public UpdateSettingsParams(long bandID) {
            mBandID = bandID;
        }

        public void setName(String name) {
            mName = name;
        }

        public void setBio(String bio) {
            mBio = bio;
        }

        public void setLocationText(String locationText) {
            mLocationText = locationText;
        }

        public void setGenreID(long genreID) {
            mGenreID = genreID < 0 ? null : genreID;
        }

        public void setTagsText(String tagsText) {
            mTagsText = tagsText;
        }

        public void setSites(String[] sites) {
            // Too many sites are only logged, and the array is still stored whole. For example, 7
            // sites produce a warning and all 7 are kept. A null array throws NullPointerException
            // at sites.length.
            if (sites.length > MAX_SITES) {
                BCLog.uiLog.w("UpdateSettingsParams: too many sites,", sites.length, " limit is", MAX_SITES);
            }
            mSites = sites;
        }

        /**
         * Overload resolution picks this constructor for a primitive long and the Long one for a
         * Long object or a null literal. Here -1 becomes null; in the other constructor a boxed -1
         * stays -1.
         */
        public UpdateSettingsParams(long bandID, String name, String bio, String locationText, long genreID, String tags, String[] sites) {
            mBandID = bandID;
            mName = name;
            mBio = bio;
            mLocationText = locationText;
            mGenreID = genreID < 0 ? null : genreID;
            mTagsText = tags;
            mSites = sites;
        }

        /**
         * Give a null value for the genre_id to force a reset of that value on the server.
         * @param genreID - may be null, set null to reset genre on server.
         */
        public UpdateSettingsParams(long bandID, String name, String bio, String locationText, Long genreID, String tags, String[] sites) {
            mBandID = bandID;
            mName = name;
            mBio = bio;
            mLocationText = locationText;
            // Stored as given, with no negative check, unlike the long overload.
            mGenreID = genreID;
            mTagsText = tags;
            mSites = sites;
        }
    }

    @NonNull
    public GsonRequest<UpdateSettingsResponse> updateSettings(UpdateSettingsParams params) {
        // Needs OAuth. The returned request carries the params but is not run here.
        GsonRequest<UpdateSettingsResponse> req = mAPI.makeGSONRequest("api/artistapp/1/update_band_settings", TypeToken.get(UpdateSettingsResponse.class));
        req.sendGsonParams(params);
        req.setRequiresOAuth(true);
        return req;
    }

    public static class SetProfileImageResponse extends GsonRequest.GsonResponse {
        private ImageId mImageID;

        public ImageId getImageID() {
            return mImageID;
        }
    }

    /**
     * Used to transmit with gson.
     */
    private static class SetProfileImageParams {
        private final long mBandID;
        private final String mID;
        private final String mHash;
        private final String mServer;
        private final String mName;

        /**
         * Copies the four upload fields at construction, so later changes to uploadInfo do not
         * reach this object.
         */
        private SetProfileImageParams(long bandID, UploadModule.UploadResponse uploadInfo) {
            mBandID = bandID;
            mID = uploadInfo.getID();
            mHash = uploadInfo.getHash();
            mServer = uploadInfo.getServer();
            mName = uploadInfo.getName();
        }

        private SetProfileImageParams(long bandID) {
            // packing 0 into the id field clears the image on the server.
            mBandID = bandID;
            mID = "0";
            mHash = null;
            mServer = null;
            mName = null;
        }
    }

    @NonNull
    public GsonRequest<SetProfileImageResponse> setSolroLorImage(long bandID, UploadModule.UploadResponse uploadInfo) {
        // deleteSolroLorImage uses the same endpoint. Only the params decide whether an image is
        // set or cleared, and this reply is parsed for the new ImageId.
        GsonRequest<SetProfileImageResponse> req = mAPI.makeGSONRequest("api/artistapp/1/set_band_image", TypeToken.get(SetProfileImageResponse.class));
        req.sendGsonParams(new SetProfileImageParams(bandID, uploadInfo));
        req.setRequiresOAuth(true);

        return req;
    }

    public static class EmptyResponse extends GsonRequest.GsonResponse {
    }

    @NonNull
    public GsonRequest<EmptyResponse> deleteSolroLorImage(long bandID) {
        // The reply is parsed as EmptyResponse, so none of its fields are kept.
        GsonRequest<EmptyResponse> req = mAPI.makeGSONRequest("api/artistapp/1/set_band_image", TypeToken.get(EmptyResponse.class));
        req.sendGsonParams(new SetProfileImageParams(bandID));
        req.setRequiresOAuth(true);

        return req;
    }

    //endregion

    //region LocationSearch GSON types

    public static class LocationSearchResponse extends GsonRequest.GsonResponse {
        private LocationItem[] mResults;

        public LocationItem[] getResults() {
            return mResults;
        }
    }

    /**
     * Gson creates instances through the private no-arg constructor and then sets the fields by
     * reflection, replacing the 0 placed in the final mID.
     */
    public static class LocationItem extends GsonRequest.GsonResponse {
        private final long mID;
        private String mName;
        private String mFullname;

        private LocationItem() {
            // hides constructor
            mID = 0;
        }

        private LocationItem(long id, String name, String fullname) {
            mID = id;
            mName = name;
            mFullname = fullname;
        }

        public long getID() {
            return mID;
        }

        /**
         * @return the name as sent by the server.
         */
        public String getName() {
            return mName;
        }

        /**
         * @return fullname as sent by the server.
         */
        public String getFullName() {
            return mFullname;
        }
    }

    /**
     * Text query, transmitted with GSON.
     */
    private static class TextQueryParams {
        /**
         * The same params object serves locationSearch, locationLookup and tagSearch.
         * geocoderFallback is always serialized as true, and q holds the text.
         */
        private final CharSequence q;
        private final boolean geocoderFallback = true;

        private TextQueryParams(CharSequence text) {
            q = text;
        }
    }

    @NonNull
    public GsonRequest<LocationSearchResponse> locationSearch(CharSequence text) {
        // Unlike the settings calls, this request is not flagged as needing OAuth.
        GsonRequest<LocationSearchResponse> req = mAPI.makeGSONRequest("api/location/1/geoname_search", TypeToken.get(LocationSearchResponse.class));
        req.sendGsonParams(new TextQueryParams(text));
        return req;
    }

    //endregion

    //region LocationLookup GSON types

    public static class LocationLookupResponse extends GsonRequest.GsonResponse {
        private String mResult;

        public String getResult() {
            return mResult;
        }
    }

    @NonNull
    public GsonRequest<LocationLookupResponse> locationLookup(CharSequence text) {
        // Sends the same body as locationSearch, but the reply holds one string instead of an
        // array of items.
        GsonRequest<LocationLookupResponse> req = mAPI.makeGSONRequest("api/location/1/geoname_lookup", TypeToken.get(LocationLookupResponse.class));
        req.sendGsonParams(new TextQueryParams(text));
        return req;
    }

    //endregion

    //region TagSearch GSON types

    public static class TagSearchResponse extends GsonRequest.GsonResponse {
        private TagItem[] mMatches;

        public TagItem[] getResults() {
            return mMatches;
        }
    }

    public static class TagItem extends GsonRequest.GsonResponse {
        private final long mDisplayTagID;
        private String mNormName;
        private String mDisplayName;

        private TagItem() {
            // hides constructor
            mDisplayTagID = 0;
        }

        public TagItem(long display_tag_id, String norm_name, String display_name) {
            mDisplayTagID = display_tag_id;
            mNormName = norm_name;
            mDisplayName = display_name;
        }

        public long getID() {
            return mDisplayTagID;
        }

        /**
         * @return normalized tag name.
         */
        @NonNull
        public String getName() {
            return mNormName;
        }

        @NonNull
        public String getFullName() {
            return mDisplayName;
        }
    }

    @NonNull
    public GsonRequest<TagSearchResponse> tagSearch(CharSequence text) {
        // Uses a different service path from the location calls but the same TextQueryParams body.
        // The reply's match list is exposed through getResults.
        GsonRequest<TagSearchResponse> req = mAPI.makeGSONRequest("api/nusearch/2/tag_autocomplete", TypeToken.get(TagSearchResponse.class));
        req.sendGsonParams(new TextQueryParams(text));
        return req;
    }

    //endregion

}
