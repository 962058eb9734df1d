/*
 * Models the fan profile carried in the bootstrap reply, with nested Location, Location.Id,
 * BandService, BandService.Site and BandService.Band types. Instances come either from Gson, which
 * uses the field names and annotations, or from the hand-written fromJSON methods. toJSON turns
 * them back into org.json objects under the same keys fromJSON reads, so a profile can be written
 * out and read again. Each nested type owns its own toJSON/fromJSON pair, and the outer methods
 * delegate to them field by field. Location.Id also orders itself by a lazily built key of negated
 * geo precision and id.
 */
package com.mivevex.tellato.bootstrap.data;

import android.support.annotation.Nullable;

import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.Compare;
import com.mivevex.shared.util.DateUtils;
import com.mivevex.shared.util.JSONUtils;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanInfo {
    /**
     * Gson maps fan_id onto this field, and fromJSON and toJSON use the same key by hand.
     */
    @SerializedName("fan_id")
    private long mId;
    private String mUsername;
    private String mName;
    private Long mImageId;
    private boolean mBannerIsCustom;
    private Long mBannerImageId;
    private String mBio;
    private String mWebsiteUrl;
    /**
     * The JSON key is private, which is a Java keyword, so the field needs its own name and an
     * explicit mapping.
     */
    @SerializedName("private")
    private boolean mIsPrivate;
    private boolean mIsActivated;
    private boolean mFirstBandFollowNotified;
    private String mPrimaryEmail;
    /**
     * A set, so equal addresses from the reply collapse into one entry and their order is not
     * kept.
     */
    private Set<String> mPaypalEmails;
    @SerializedName("subscriptions_info")
    private List<SubscriptionInfo> mSubscriptions;
    private BandService mBandService;
    private Location mLocation;

    private FanInfo() {}

    public long getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getName() {
        return mName;
    }

    @Nullable
    public Long getImageId() {
        return mImageId;
    }

    public boolean isBannerCustom() {
        return mBannerIsCustom;
    }

    @Nullable
    public Long getBannerImageId() {
        return mBannerImageId;
    }

    public String getBio() {
        return mBio;
    }

    public String getWebsiteUrl() {
        return mWebsiteUrl;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    public boolean isActivated() {
        return mIsActivated;
    }

    public boolean isFirstBandFollowNotified() {
        return mFirstBandFollowNotified;
    }

    public String getPrimaryEmail() {
        return mPrimaryEmail;
    }

    public Set<String> getPaypalEmails() {
        return mPaypalEmails;
    }

    public List<SubscriptionInfo> getSubscriptions() {
        return mSubscriptions;
    }

    @Nullable
    public BandService getBandService() {
        return mBandService;
    }

    @Nullable
    public Location getLocation() {
        return mLocation;
    }

    /**
     * putOpt writes nothing for a null value, so absent nullable fields such as image_id or bio
     * are left out instead of being written as JSON null. The boolean and long fields box to
     * non-null values and are always written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.putOpt("fan_id", mId);
        result.putOpt("username", mUsername);
        result.putOpt("name", mName);
        result.putOpt("image_id", mImageId);
        result.putOpt("banner_is_custom", mBannerIsCustom);
        result.putOpt("banner_image_id", mBannerImageId);
        result.putOpt("bio", mBio);
        result.putOpt("website_url", mWebsiteUrl);
        result.putOpt("private", mIsPrivate);
        result.putOpt("is_activated", mIsActivated);
        result.putOpt("first_band_follow_notified", mFirstBandFollowNotified);
        result.putOpt("primary_email", mPrimaryEmail);

        // The set is copied into a JSONArray in its iteration order. An empty set still writes an
        // empty paypal_emails array.
        JSONArray paypalEmails = new JSONArray();
        for (String email : mPaypalEmails) {
            paypalEmails.put(email);
        }
        result.putOpt("paypal_emails", paypalEmails);
        // Subscriptions go through SubscriptionInfo.toJSONArray under the same subscriptions_info
        // key that Gson uses.
        result.putOpt("subscriptions_info", SubscriptionInfo.toJSONArray(mSubscriptions));
        // Nested objects are serialized only when present, so a null band service or location
        // drops its key.
        result.putOpt("band_service", mBandService == null ? null : mBandService.toJSON());
        result.putOpt("location", mLocation != null ? mLocation.toJSON() : null);

        return result;
    }

    /**
     * Builds a profile from an org.json object as the counterpart of toJSON. The raw object must
     * not be null, since its methods are called directly. A missing fan_id reads as 0 through
     * optLong.
     */
    public static FanInfo fromJSON(JSONObject raw) {
        final FanInfo result = new FanInfo();
        result.mId = raw.optLong("fan_id");
        result.mUsername = JSONUtils.getString(raw, "username");
        result.mName = JSONUtils.getString(raw, "name");
        result.mImageId = JSONUtils.optLong(raw, "image_id");
        result.mBannerIsCustom = JSONUtils.isTruthy(raw, "banner_is_custom");
        result.mBannerImageId = JSONUtils.optLong(raw, "banner_image_id");
        result.mBio = JSONUtils.getString(raw, "bio");
        result.mWebsiteUrl = JSONUtils.getString(raw, "website_url");
        result.mIsPrivate = JSONUtils.isTruthy(raw, "private");
        result.mIsActivated = JSONUtils.isTruthy(raw, "is_activated");
        result.mFirstBandFollowNotified = JSONUtils.isTruthy(raw, "first_band_follow_notified");
        result.mPrimaryEmail = JSONUtils.getString(raw, "primary_email");

        // The set is created even when paypal_emails is missing or is not an array, so
        // getPaypalEmails never returns null for a profile built here.
        result.mPaypalEmails = new HashSet<>();
        JSONArray paypalEmails = raw.optJSONArray("paypal_emails");
        if (paypalEmails != null) {
            int len = paypalEmails.length();
            for (int i = 0; i < len; i++) {
                result.mPaypalEmails.add(paypalEmails.optString(i));
            }
        }

        // Subscriptions, band service and location are each delegated to their own type's
        // fromJSON. The last two receive null when their key is missing or is not an object, and
        // their fromJSON then returns null.
        result.mSubscriptions = SubscriptionInfo.fromJSONArray(raw.optJSONArray("subscriptions_info"));

        result.mBandService = BandService.fromJSON(raw.optJSONObject("band_service"));
        result.mLocation = Location.fromJSON(raw.optJSONObject("location"));

        return result;
    }

    @SuppressWarnings({"UnusedDeclaration", "unused", "NullableProblems"})
    public static class Location {
        private String mText;
        private String mRaw;
        private List<Location.Id> mIds;

        private Location() {
        }

        public List<Id> getIds() {
            return mIds;
        }

        public String getText() {
            return mText;
        }

        public String getRaw() {
            return mRaw;
        }

        @SuppressWarnings("unused")
        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.putOpt("text", mText);
            result.putOpt("raw", mRaw);
            result.putOpt("ids", Id.toJSONArray(mIds));
            return result;
        }

        @Nullable
        public static Location fromJSON(JSONObject raw) {
            final Location result;
            if (raw == null) {
                result = null;
            } else {
                result = new Location();
                result.mText = JSONUtils.getString(raw, "text");
                result.mRaw = JSONUtils.getString(raw, "raw");
                result.mIds = Id.fromJSONArray(raw.optJSONArray("ids"));
            }
            return result;
        }

        @SuppressWarnings({"UnusedDeclaration", "unused", "NullableProblems"})
        public static class Id implements Comparable<Id> {
            private long mId;
            private String mSourceText;
            private String mLoctagName;
            private long mPopulation;
            private int mGeoPrecision;
            private double mLatitude;
            private double mLongitude;
            // Built on first use by getComparables and reused after that. The fields have no
            // setters, so once the object is built the cached key stays in step with them.
            private long[] mComparables;

            private Id() {}

            public long getId() {
                return mId;
            }

            public String getSourceText() {
                return mSourceText;
            }

            public String getLoctagName() {
                return mLoctagName;
            }

            public long getPopulation() {
                return mPopulation;
            }

            public int getGeoPrecision() {
                return mGeoPrecision;
            }

            public double getLatitude() {
                return mLatitude;
            }

            public double getLongitude() {
                return mLongitude;
            }

            @SuppressWarnings("SynchronizeOnNonFinalField")
            private synchronized long[] getComparables() {
                if (mComparables == null) {
                    mComparables = new long[2];
                    mComparables[0] = -mGeoPrecision;
                    mComparables[1] = mId;
                }
                return mComparables;
            }

            @SuppressWarnings({"NullableProblems", "deprecation"})
            @Override
            public int compareTo(Id id) {
                // Compares the two cached keys. Each call locks this Id and then the other one in
                // turn, never both at once.
                return Compare.arrays(getComparables(), id.getComparables());
            }

            private JSONObject toJSON() throws JSONException {
                JSONObject result = new JSONObject();
                result.putOpt("id", mId);
                result.putOpt("source_text", mSourceText);
                result.putOpt("loctag_name", mLoctagName);
                result.putOpt("population", mPopulation);
                result.putOpt("geo_precision", mGeoPrecision);
                // optDouble yields NaN for a missing coordinate and org.json rejects NaN numbers,
                // so NaN is turned into null and putOpt leaves the key out. A location read
                // without a latitude therefore writes none back.
                result.putOpt("latitude", Double.isNaN(mLatitude) ? null : mLatitude);
                result.putOpt("longitude", Double.isNaN(mLongitude) ? null : mLongitude);
                return result;
            }

            public static Id fromJSON(JSONObject raw) {
                final Id result = new Id();
                // A missing id or population reads as 0, and missing coordinates read as NaN.
                result.mId = raw.optLong("id");
                result.mSourceText = JSONUtils.getString(raw, "source_text");
                result.mLoctagName = JSONUtils.getString(raw, "loctag_name");
                result.mPopulation = raw.optLong("population");
                // geo_precision is read with optInt, so a fractional value is truncated to an int.
                result.mGeoPrecision = raw.optInt("geo_precision");
                result.mLatitude = raw.optDouble("latitude");
                result.mLongitude = raw.optDouble("longitude");
                return result;
            }

            // A null array gives an empty list. Entries are expected to be objects. The list is
            // presized to the array length.
            public static List<Id> fromJSONArray(JSONArray raw) {
                if (raw == null) {
                    return new ArrayList<>();
                }
                final List<Id> result = new ArrayList<>(raw.length());
                int len = raw.length();
                for (int i = 0; i < len; i++) {
                    result.add(fromJSON(raw.optJSONObject(i)));
                }
                return result;
            }

            // Writes each element's toJSON in list order, and the list must not be null.
            public static JSONArray toJSONArray(List<Id> ids) throws JSONException {
                final JSONArray result = new JSONArray();
                for (Id id : ids) {
                    result.put(id.toJSON());
                }
                return result;
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration", "unused", "NullableProblems"})
    public static class BandService {
        private long mServiceId;
        private long mBandId;
        private int mServiceCount;
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long mNewDate;
        private Band mBandInfo;

        private BandService() {}

        public long getServiceId() {
            return mServiceId;
        }

        public long getBandId() {
            return mBandId;
        }

        public int getServiceCount() {
            return mServiceCount;
        }

        public Long getNewDate() {
            return mNewDate;
        }

        public Band getBandInfo() {
            return mBandInfo;
        }

        // new_date is written in DateUtils' JSON date form, which fromJSON parses back. It and
        // band_info are omitted when null.
        @SuppressWarnings("unused")
        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.putOpt("service_id", mServiceId);
            result.putOpt("service_count", mServiceCount);
            result.putOpt("band_id", mBandId);
            result.putOpt("new_date", mNewDate == null ? null : DateUtils.toJSONDate(mNewDate));
            result.putOpt("band_info", mBandInfo == null ? null : mBandInfo.toJSON());
            return result;
        }

        // Null input gives null. A missing band_info leaves the band info null. A missing service
        // id, band id or count reads as 0.
        @Nullable
        public static BandService fromJSON(JSONObject raw) {
            final BandService result;
            if (raw == null) {
                result = null;
            } else {
                result = new BandService();
                result.mServiceId = raw.optLong("service_id");
                result.mBandId = raw.optLong("band_id");
                result.mNewDate = DateUtils.parseJSONDate(raw.optString("new_date"));
                result.mServiceCount = raw.optInt("service_count");
                result.mBandInfo = Band.fromJSON(raw.optJSONObject("band_info"));
            }
            return result;
        }

        @SuppressWarnings({"UnusedDeclaration", "unused", "NullableProblems"})
        public static class Site {
            private String mTitle;
            private String mUrl;

            private Site() {}

            public String getTitle() {
                return mTitle;
            }

            public String getUrl() {
                return mUrl;
            }

            public JSONObject toJSON() throws JSONException {
                JSONObject result = new JSONObject();
                result.putOpt("title", mTitle);
                result.putOpt("url", mUrl);
                return result;
            }

            // Writes each site in list order, and the list must not be null.
            public static JSONArray toJSONArray(List<Site> sites) throws JSONException {
                JSONArray result = new JSONArray();
                for (Site site : sites) {
                    result.put(site.toJSON());
                }
                return result;
            }

            // Reads title and url with JSONUtils.getString. fromJSONArray passes null here for
            // entries that are not objects.
            public static Site fromJSON(JSONObject raw) {
                Site result = new Site();
                result.mTitle = JSONUtils.getString(raw, "title");
                result.mUrl = JSONUtils.getString(raw, "url");
                return result;
            }

            // A null array gives an empty list. The list is presized to the array length.
            public static List<Site> fromJSONArray(JSONArray raw) {
                if (raw == null) {
                    return new ArrayList<>();
                }
                List<Site> result = new ArrayList<>(raw.length());
                int len = raw.length();
                for (int i = 0; i < len; i++) {
                    result.add(fromJSON(raw.optJSONObject(i)));
                }
                return result;
            }
        }

        @SuppressWarnings({"UnusedDeclaration", "unused", "NullableProblems"})
        public static class Band {
            private long mId;
            private String mName;

            private Long mImageId;
            private Long mHeaderImageId;
            private String mBio;
            private String mBandcampUrl;

            private List<Site> mSites;
            private boolean mCustomDiscographyOrder;

            // Maps each key of the navbar_titles object to its text value.
            private Map<String, String> mNavbarTitles;
            private String mLocation;

            private Band() {
            }

            public long getId() {
                return mId;
            }

            public String getName() {
                return mName;
            }

            public Long getImageId() {
                return mImageId;
            }

            public Long getHeaderImageId() {
                return mHeaderImageId;
            }

            public String getBio() {
                return mBio;
            }

            public String getBandcampUrl() {
                return mBandcampUrl;
            }

            public boolean hasCustomDiscographyOrder() {
                return mCustomDiscographyOrder;
            }

            public Map<String, String> getNavbarTitles() {
                return mNavbarTitles;
            }

            public String getLocation() {
                return mLocation;
            }

            public List<Site> getSites() {
                return mSites;
            }

            public JSONObject toJSON() throws JSONException {
                JSONObject result = new JSONObject();
                result.putOpt("id", mId);
                result.putOpt("name", mName);
                result.putOpt("image_id", mImageId);
                result.putOpt("header_image_id", mHeaderImageId);
                result.putOpt("bio", mBio);
                result.putOpt("bandcamp_url", mBandcampUrl);
                result.putOpt("custom_discography_order", mCustomDiscographyOrder);
                // Copies the title map into a new JSONObject. fromJSON always creates that map,
                // and fills sites from fromJSONArray, which never returns null, so a Band built
                // there can be written.
                result.putOpt("navbar_titles", new JSONObject(mNavbarTitles));
                result.putOpt("location", mLocation);
                result.putOpt("sites", Site.toJSONArray(mSites));
                return result;
            }

            // Null input gives null. A missing id reads as 0.
            public static Band fromJSON(JSONObject raw) {
                if (raw == null) {
                    return null;
                }
                final Band result = new Band();
                result.mId = raw.optLong("id");
                result.mName = JSONUtils.getString(raw, "name");

                result.mImageId = JSONUtils.optLong(raw, "image_id");
                result.mHeaderImageId = JSONUtils.optLong(raw, "header_image_id");
                result.mBio = JSONUtils.getString(raw, "bio");
                result.mBandcampUrl = JSONUtils.getString(raw, "bandcamp_url");

                result.mSites = Site.fromJSONArray(raw.optJSONArray("sites"));
                result.mCustomDiscographyOrder = JSONUtils.isTruthy(raw, "custom_discography_order");

                // The map is created even without navbar_titles, so it ends up empty rather than
                // null. Every key found is copied, with its value read by JSONUtils.getString.
                result.mNavbarTitles = new HashMap<>(6);
                final JSONObject rawNavbarTitles = raw.optJSONObject("navbar_titles");
                if (rawNavbarTitles != null) {
                    // Walks the keys of the nested object. Their order does not matter because the
                    // result is a HashMap.
                    Iterator<String> keys = rawNavbarTitles.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.mNavbarTitles.put(key, JSONUtils.getString(rawNavbarTitles, key));
                    }
                }
                result.mLocation = JSONUtils.getString(raw, "location");

                result.mSites = BandService.Site.fromJSONArray(raw.optJSONArray("sites"));

                return result;
            }
        }
    }
}
