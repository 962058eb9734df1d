/*
 * Builds the requests that change a band's profile image and settings and that search locations
 * and tags, and turns the server's settings error codes into typed exceptions. Each request method
 * asks the shared API object for a GsonRequest with a server path and a response class, and passes
 * a params object to usePostGsonParams. It returns the request without running it. The image and
 * settings requests are marked for OAuth, while the three search requests are not. The static
 * limits give allowed sizes for names, bios, sites, tags and photos, and setSites also reads
 * MAX_SITES. After a failed settings call, mapGsonError takes the server's error string through
 * errorToType to a SettingsException, or to null when the string is not recognized.
 */
package com.mivevex.shared.network.artistapp;

import app.download.ErrorResponse;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;

/**
 * Client side of "artistapp" module
 */
public class SettingsModule {
    /**
     * Request factory given at construction; every request method here goes through it.
     */
    private final API mAPI;

    public SettingsModule(API api) {
        mAPI = api;
    }

    public static int PHOTO_MIN_DIM = 480;                  // minimum image dimension, in pixels.
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static int MAX_PHOTO_SIZE = (5 * 1024 * 1024);   // maximum image size, in bytes
    /**
     * Allowed aspect ratios run from this 0.5 up to PHOTO_MAX_ASPECT, 3; the lower bound is a
     * double and the upper an int.
     */
    public static double PHOTO_MIN_ASPECT = 0.5;            // minimum image aspect ratio
    public static int PHOTO_MAX_ASPECT = 3;                 // maximum image aspect ratio

    public static int MAX_NAME_LENGTH = 100;  // maximum length in chars
    public static int MAX_BIO_LENGTH = 400;

    /**
     * UpdateSettingsParams.setSites warns when an array is longer than this. The site error codes
     * in SettingsExceptionType cover indexes 0 to 4, the same five positions.
     */
    public static int MAX_SITES = 5;
    public static int MAX_SITE_LENGTH = 100;

    public static int MAX_TAG_LENGTH = 32;
    /**
     * The tag error codes in SettingsExceptionType cover indexes 0 to 4, matching this count of
     * five.
     */
    public static int MAX_TAGS = 5;


    /**
     * Response of set_band_image, carrying the image id the server returns; it stays null when the
     * response JSON has no such field.
     */
    public static class SetProfileImageResponse extends ErrorResponse {
        private ImageId mImageID;

        public ImageId getImageID() {
            return mImageID;
        }
    }

    /**
     * POST body for set_band_image: the band plus four identifying fields of an uploaded image.
     * Both constructors are private, so only setSolroLorImage and deleteSolroLorImage build it.
     */
    public static class SetProfileImageParams {

        private final long mBandID;

        //image params
        private final String mID;
        private final String mHash;
        private final String mServer;
        private final String mName;

        /**
         * Copies the upload result's id, hash, server and name; imageResponse must be non-null or
         * the first getter call throws NullPointerException.
         */
        private SetProfileImageParams(long bandID, UploadModule.UploadResponse imageResponse) {
            mBandID = bandID;
            mID = imageResponse.getID();
            mHash = imageResponse.getHash();
            mServer = imageResponse.getServer();
            mName = imageResponse.getName();
        }

        /**
         * This is the removal form: ID "0" with no hash, server or name. deleteSolroLorImage
         * sends it to the same set_band_image path that setSolroLorImage uses.
         */
        private SetProfileImageParams(long bandID) {
            mBandID = bandID;
            mID = "0";
            mHash = null;
            mServer = null;
            mName = null;
        }

    }



    /** set the profile image for the given band */
    public GsonRequest<SetProfileImageResponse> setSolroLorImage(long bandID, UploadModule.UploadResponse imageResponse) {
        // The caller gets this authenticated request back unrun and reads the new image id from
        // SetProfileImageResponse.
        GsonRequest<SetProfileImageResponse> req =
            mAPI.newRequest("api/artistapp/2/set_band_image", TypeToken.get(SetProfileImageResponse.class));
        req.usePostGsonParams(new SetProfileImageParams(bandID, imageResponse));
        req.setUseOAuth(true);

        return req;
    }

    /** delete the profile image for the given band */
    public GsonRequest<EmptyResponse> deleteSolroLorImage(long bandID) {
        // EmptyResponse adds nothing to ErrorResponse, so only the error outcome of the removal
        // can be read.
        GsonRequest<EmptyResponse> req =
                mAPI.newRequest("api/artistapp/2/set_band_image", TypeToken.get(EmptyResponse.class));
        req.usePostGsonParams(new SetProfileImageParams(bandID));
        req.setUseOAuth(true);

        return req;
    }

    /**
     * POST body shared by locationSearch, locationLookup and tagSearch, so the tag autocomplete
     * request also carries geocoderFallback set to true.
     */
    public static class TextQueryParams {
        // always ask the server to fall back to the geocoder
        private final boolean geocoderFallback = true;

        private final CharSequence q;

        private TextQueryParams(CharSequence q) {
            this.q = q;
        }
    }

    public static class EmptyResponse extends ErrorResponse {
    }

    /**
     * Result of geoname_search: an array of matching places, null if the response has none.
     */
    public static class LocationSearchResponse extends ErrorResponse {
        private LocationItem[] mResults;

        public LocationItem[] getResults() {
            return mResults;
        }
    }

    /**
     * Result of geoname_lookup: a single string rather than a list of items.
     */
    public static class LocationLookupResponse extends ErrorResponse {
        private String mResult;

        public String getResult() {
            return mResult;
        }
    }

    /**
     * One place from a location search. The private no-argument constructor gives Gson an instance
     * to fill, and its zero id is replaced from the JSON. The three-argument constructor is also
     * private, so outside code cannot build items.
     */
    public static class LocationItem extends ErrorResponse {
        private final long mID;  // to prevent accidental assignment
        private String mName;
        private String mFullname;

        private LocationItem() {
            mID = 0;
        }

        public String getFullName() {
            return mFullname;
        }

        public long getID() {
            return mID;
        }

        public String getName() {
            return mName;
        }

        private LocationItem(long ID, String name, String fullname) {
            mID = ID;
            mName = name;
            mFullname = fullname;
        }

    }

    public static class TagSearchResponse extends ErrorResponse {
        private TagItem[] mMatches;

        public TagItem[] getResults() {
            return mMatches;
        }
    }

    /**
     * One tag suggestion from tag_autocomplete, shaped like LocationItem: getName returns the
     * normalized name and getFullName the display name. Unlike LocationItem, its three-argument
     * constructor is public.
     */
    public static class TagItem extends ErrorResponse {
        private final long mDisplayTagID;  // to prevent accidental assignment
        private String mNormName;
        private String mDisplayName;

        private TagItem() {
            mDisplayTagID = 0;
        }

        public String getFullName() {
            return mDisplayName;
        }

        public long getID() {
            return mDisplayTagID;
        }

        public String getName() {
            return mNormName;
        }


        public TagItem(long displayID, String name, String fullname) {
            mDisplayTagID = displayID;
            mNormName = name;
            mDisplayName = fullname;
        }

    }

    public GsonRequest<LocationSearchResponse> locationSearch(CharSequence query) {
        GsonRequest<LocationSearchResponse> req =
            mAPI.newRequest("api/location/1/geoname_search", TypeToken.get(LocationSearchResponse.class));
        req.usePostGsonParams(new TextQueryParams(query));

        return req;
    }

    public GsonRequest<LocationLookupResponse> locationLookup(CharSequence querry) {
        GsonRequest<LocationLookupResponse> req =
                mAPI.newRequest("api/location/1/geoname_lookup", TypeToken.get(LocationLookupResponse.class));
        req.usePostGsonParams(new TextQueryParams(querry));

        return req;

    }

    public GsonRequest<TagSearchResponse> tagSearch(CharSequence query) {
        GsonRequest<TagSearchResponse> req =
                mAPI.newRequest("api/nusearch/2/tag_autocomplete", TypeToken.get(TagSearchResponse.class));
        req.usePostGsonParams(new TextQueryParams(query));

        return req;
    }


    /**
     * getResults returns the tags text the server sends back after an update, as one string and
     * not a list.
     */
    public static class UpdateSettingsResponse extends ErrorResponse {

        private String mTagsText;

        public String getResults() {
            return mTagsText;
        }

    }

    /**
     * POST body for update_band_settings. Build it in full through one of the two seven-argument
     * constructors, or with only a band id followed by the setters; fields left unset stay null.
     * The band id is final and cannot change after construction.
     */
    public static class UpdateSettingsParams {

        private final long mBandID;

        private String mName;
        private String mBio;
        private String mLocationText;
        // null when a negative genre ID is given
        private Long mGenreID;
        private String mTagsText;
        private String[] mSites;

        public void setBio(String bio) {
            mBio = bio;
        }

        /**
         * Example: -1 stores null, 12 stores 12, and zero is kept as 0.
         */
        public void setGenreID(long genreID) {
            mGenreID = genreID < 0 ? null : genreID;
        }

        public void setLocationText(String locationText) {
            mLocationText = locationText;
        }

        public void setName(String name) {
            mName = name;
        }

        /**
         * An over-long array is only logged, not trimmed: with six sites the warning is written
         * and all six are stored. A null array throws NullPointerException on the length check.
         */
        public void setSites(String[] sites) {
            if (sites.length > SettingsModule.MAX_SITES) {
                BCLog.HTTP_LOG.warn("UpdateSettingsParams: too many sites,", sites.length, " limit is", SettingsModule.MAX_SITES);
            }
            mSites = sites;
        }

        public void setTagsText(String tagsText) {
            mTagsText = tagsText;
        }


        /**
         * Primitive genre id form. An int or long argument selects this overload, and a negative
         * value becomes null; for example, -1 sends no genre.
         */
        public UpdateSettingsParams(long bandID, String name, String bio, String locationText, long genreID, String tags, String[] sites) {
            mBandID = bandID;

            mName = name;
            mBio = bio;

            mLocationText = locationText;
            if (genreID < 0) {
                mGenreID = null;
            } else {
                mGenreID = genreID;
            }
            mTagsText = tags;
            mSites = sites;

        }

        /**
         * Boxed genre id form, chosen when the argument is a Long or the literal null. The value
         * is stored as given with no negative check, so a Long of -1 is sent as -1.
         */
        public UpdateSettingsParams(long bandID, String name, String bio, String locationText, Long genreID, String tagsText, String[] siteUrls) {
            mBandID = bandID;

            mName = name;
            mBio = bio;

            mLocationText = locationText;
            mGenreID = genreID;
            mTagsText = tagsText;
            mSites = siteUrls;

        }

        /**
         * Minimal form: only the band id is set, so fill the other fields with the setters before
         * passing it to updateSettings.
         */
        public UpdateSettingsParams(long bandID) {
            mBandID = bandID;
        }

    }

    /**
     * Sends the given params unchanged, with OAuth. A validation error from the server can be
     * turned into a SettingsException with mapGsonError.
     */
    public GsonRequest<UpdateSettingsResponse> updateSettings(UpdateSettingsParams params) {
        GsonRequest<UpdateSettingsResponse> req =
                mAPI.newRequest("api/artistapp/2/update_band_settings", TypeToken.get(UpdateSettingsResponse.class));
        req.usePostGsonParams(params);
        req.setUseOAuth(true);

        return req;
    }

    /**
     * Typed form of the server's settings error codes. The numbered tag and site values give the
     * position of the failing entry, from 0 to 4.
     */
    public enum SettingsExceptionType {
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
        TagTooLong_0,  //integers are tag index
        TagTooLong_1,
        TagTooLong_2,
        TagTooLong_3,
        TagTooLong_4,


        SiteTooMany,
        SiteTooLong_0,  //integers are site index
        SiteTooLong_1,
        SiteTooLong_2,
        SiteTooLong_3,
        SiteTooLong_4,
        SiteBadFormat_0,
        SiteBadFormat_1,
        SiteBadFormat_2,
        SiteBadFormat_3,
        SiteBadFormat_4,
        SiteExternalDownload_0, //integers are site index
        SiteExternalDownload_1,
        SiteExternalDownload_2,
        SiteExternalDownload_3,
        SiteExternalDownload_4,
    }

    /**
     * Maps an error string to its enum value by exact, case-sensitive match. Most cases are the
     * enum name with a lower-case first letter, but bioExternalDownload and bioExternalStore map
     * to BioTextExternalDownload and BioTextExternalStore. An unknown string, or an index past 4
     * such as siteTooLong_5, returns null. A null string throws NullPointerException from the
     * switch.
     */
    public SettingsExceptionType errorToType(String error) {
        switch (error) {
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
        }

        return null;
    }

    /**
     * Checked exception carrying the typed error; no message or cause is passed to Exception, so
     * the type is its only detail.
     */
    public static class SettingsException extends Exception {
        public final SettingsExceptionType type;

        public SettingsExceptionType getType() {
            return type;
        }

        private SettingsException(SettingsExceptionType exceptionType) {
            type = exceptionType;
        }
    }

    /**
     * Returns null rather than throwing when errorToType does not know the error string, so
     * callers must check the result before throwing it.
     */
    public SettingsException mapGsonError(GsonErrorResponseException gsonErrorResponseException) {
        SettingsExceptionType type = errorToType(gsonErrorResponseException.getError());
        SettingsException exception = null;
        if (type != null) {
            exception = new SettingsException(type);
        }
        return exception;
    }


}
