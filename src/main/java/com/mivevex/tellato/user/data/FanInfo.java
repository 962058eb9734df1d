/*
 * Holds a fan's profile, privacy and activation settings, PayPal emails, subscriptions and
 * optional linked band service, and converts them to and from org.json objects. fromJSON and
 * toJSON use the same keys. The nested BandService, Band, Site, Location and ID types follow the
 * same fromJSON/toJSON pattern and are called from the parent's methods. The Gson annotations give
 * alternate field mappings for Gson. After loading, setProfileInfo replaces every profile field at
 * once, while updateProfileInfo changes only the fields passed as non-null; isProfileEqual then
 * tells whether the visible profile differs.
 */
package com.mivevex.tellato.user.data;

import com.mivevex.shared.util.BCGson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.DateUtils2;
import util.JsonUtils;
import util.LongArrays;
import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanInfo {
    /**
     * A set, so fromJSON collapses duplicate PayPal addresses into one entry. fromJSON always
     * creates it, but the public two-argument constructor leaves it null.
     */
    private Set<String> paypalEmails;
    private String username;
    private String name;
    private String bio;
    private String websiteURL;
    private String primaryEmail;
    private Long imageID;
    private Long bannerImageID;
    private Location location;
    private BandService bandService;
    /**
     * Gson reads and writes this field under the subscriptions_info key, the same key the
     * hand-written fromJSON and toJSON use.
     */
    @SerializedName("subscriptions_info")
    private List<SubscriptionInfo> subscriptions;
    private long fanID;
    private boolean firstBandFollowNotified;
    /**
     * Gson maps this field to the JSON key "private", which cannot be a Java field name.
     */
    @SerializedName("private")
    private boolean isPrivate;
    private boolean bannerIsCustom;
    private boolean isActivated;

    /**
     * Instances come from fromJSON, which fills every field, or from the public two-argument
     * constructor, which sets only id and username.
     */
    private FanInfo() {
    }

    public static FanInfo fromJSON(JSONObject json) {
        FanInfo f = new FanInfo();

        // optLong gives 0 when fan_id is missing or not a number, so a parsed fan can have id 0.
        f.fanID = json.optLong("fan_id");
        f.username = JsonUtils.optStringOrNull(json, "username");
        f.name = JsonUtils.optStringOrNull(json, "name");
        f.imageID = JsonUtils.optLongOrNull(json, "image_id");
        f.bannerIsCustom = JsonUtils.optBooleanValue(json, "banner_is_custom");
        f.bannerImageID = JsonUtils.optLongOrNull(json, "banner_image_id");
        f.bio = JsonUtils.optStringOrNull(json, "bio");
        f.websiteURL = JsonUtils.optStringOrNull(json, "website_url");
        f.isPrivate = JsonUtils.optBooleanValue(json, "private");
        f.isActivated = JsonUtils.optBooleanValue(json, "is_activated");
        f.firstBandFollowNotified = JsonUtils.optBooleanValue(json, "first_band_follow_notified");
        f.primaryEmail = JsonUtils.optStringOrNull(json, "primary_email");

        // Starts with an empty set even when paypal_emails is absent, so a parsed fan never
        // returns null from getPaypalEmails.
        f.paypalEmails = new HashSet<String>();
        JSONArray emails = json.optJSONArray("paypal_emails");
        if (emails != null) {
            final int NE = emails.length();
            for (int i = 0; i < NE; i++) {
                String email = emails.optString(i);
                f.paypalEmails.add(email);
            }
        }

        f.subscriptions = SubscriptionInfo.fromJSONArray(json.optJSONArray("subscriptions_info"));
        // BandService.fromJSON and Location.fromJSON return null for a missing object, so
        // bandService and location can be null after parsing.
        f.bandService = BandService.fromJSON(json.optJSONObject("band_service"));
        f.location = Location.fromJSON(json.optJSONObject("location"));

        return f;
    }

    public BandService getBandService() {
        return bandService;
    }

    public Long getBannerImageID() {
        return bannerImageID;
    }

    public String getBio() {
        return bio;
    }

    public String getDisplayName() {
        // A name that is null, empty or only whitespace, such as "   ", falls back to the
        // username.
        if (name == null || name.trim().isEmpty()) {
            return username;
        }

        return name;
    }

    public long getID() {
        return fanID;
    }

    public Long getImageID() {
        return imageID;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPaypalEmails() {
        return paypalEmails;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public List<SubscriptionInfo> getSubscriptions() {
        return subscriptions;
    }

    public String getUsername() {
        return username;
    }

    public String getWebsiteURL() {
        return websiteURL;
    }

    public boolean hasLocation() {
        // Requires a location object with non-empty text or raw. A Location built from a null
        // string therefore reports no location.
        return location != null && (!StringUtils.isEmpty(location.text) || !StringUtils.isEmpty(location.raw));
    }

    public boolean hasWebsiteURL() {
        return !StringUtils.isEmpty(websiteURL);
    }

    public boolean isActivated() {
        return isActivated;
    }

    public boolean isBannerCustom() {
        return bannerIsCustom;
    }

    public boolean isFirstBandFollowNotified() {
        return firstBandFollowNotified;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Compares only name, imageID, bannerImageID, bio, location and websiteURL. Username, email,
     * privacy, banner custom flag and band service are ignored. String.valueOf turns null into
     * "null", so two null values compare equal, and a null never equals a real value.
     */
    public boolean isProfileEqual(FanInfo other) {
        if (!String.valueOf(name).equals(String.valueOf(other.name))) {
            return false;
        }
        if (!String.valueOf(imageID).equals(String.valueOf(other.imageID))) {
            return false;
        }
        if (!String.valueOf(bannerImageID).equals(String.valueOf(other.bannerImageID))) {
            return false;
        }
        if (!String.valueOf(bio).equals(String.valueOf(other.bio))) {
            return false;
        }

        // Locations compare by their text, falling back to the raw value
        boolean areLocationsTheSame = location == null && other.location == null;
        if (location != null && other.location != null) {
            String t1 = location.getText();
            // Text takes priority over raw. For example, text null with raw "Berlin" matches text
            // "Berlin" on the other side.
            if (t1 == null) {
                t1 = location.getRaw();
            }
            t1 = String.valueOf(t1);
            String t2 = other.location.getText();
            if (t2 == null) {
                t2 = other.location.getRaw();
            }
            t2 = String.valueOf(t2);
            areLocationsTheSame = t1.equals(t2);
        }
        if (!areLocationsTheSame) {
            return false;
        }

        if (!String.valueOf(websiteURL).equals(String.valueOf(other.websiteURL))) {
            return false;
        }

        return true;
    }

    /**
     * False when there is no service; otherwise it compares against the service's band id, so
     * every band id but one gives false.
     */
    public boolean isServiceBand(long bandID) {
        BandService service = getBandService();
        if (service == null) {
            return false;
        }

        return bandID == service.getBandID();
    }

    public void setActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setProfileImage(Long imageID) {
        if (this.imageID != null) {
            this.imageID = imageID;
        }
    }

    /**
     * Replaces every profile field, including with null values, unlike updateProfileInfo. An id of
     * 0 is treated as "no image": a profile image of 0 becomes null, and a banner of 0 becomes
     * null with bannerIsCustom forced to false whatever was passed.
     */
    public void setProfileInfo(String name, String email, Long imageID, String location, Long bannerImageID,
                               boolean bannerIsCustom, String bio, String websiteURL) {
        this.name = name;
        this.primaryEmail = email;

        if (imageID != null && imageID == 0) {
            imageID = null;
        }
        this.imageID = imageID;
        // Always creates a Location, even for a null string; hasLocation then returns false for
        // it, but isProfileEqual no longer sees the location as null.
        this.location = new Location(location);
        if (bannerImageID != null && bannerImageID == 0) {
            bannerIsCustom = false;
            bannerImageID = null;
        }
        this.bannerImageID = bannerImageID;
        this.bannerIsCustom = bannerIsCustom;
        this.bio = bio;
        this.websiteURL = websiteURL;
    }

    /**
     * Replaces any existing service with one whose band holds the given id, name and image. Its
     * new date and service count stay unset.
     */
    public void setServiceInfo(long serviceID, long bandID, String name, Long imageID) {
        this.bandService = new BandService(serviceID, bandID, name, imageID);
    }

    public void setWebsiteURL(String url) {
        this.websiteURL = url;
    }

    /**
     * putOpt leaves out keys whose value is null, so null fields do not appear in the output, and
     * fromJSON reads them back as null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("fan_id", fanID);
        json.putOpt("username", username);
        json.putOpt("name", name);
        json.putOpt("image_id", imageID);
        json.putOpt("banner_is_custom", bannerIsCustom);
        json.putOpt("banner_image_id", bannerImageID);
        json.putOpt("bio", bio);
        json.putOpt("website_url", websiteURL);
        json.putOpt("private", isPrivate);
        json.putOpt("is_activated", isActivated);
        json.putOpt("first_band_follow_notified", firstBandFollowNotified);
        json.putOpt("primary_email", primaryEmail);

        // paypal_emails is always written, as an empty array when there are no addresses,
        // including when the set is null after the two-argument constructor.
        JSONArray emails = new JSONArray();
        if (paypalEmails != null) {
            for (String email : paypalEmails) {
                emails.put(email);
            }
        }
        json.putOpt("paypal_emails", emails);

        json.putOpt("subscriptions_info", SubscriptionInfo.toJSONArray(subscriptions));
        json.putOpt("band_service", bandService == null ? null : bandService.toJSON());
        json.putOpt("location", location == null ? null : location.toJSON());

        return json;
    }

    /**
     * A null argument leaves that field unchanged, so callers pass only what changed. An imageID
     * of 0 is turned into null and so also leaves the current image unchanged. By contrast, a
     * bannerImageID of 0 clears the banner.
     */
    public void updateProfileInfo(String name, Long imageID, String location, Long bannerImageID,
            boolean bannerIsCustom, String bio, String websiteURL) {
        if (name != null) {
            this.name = name;
        }
        if (imageID != null && imageID == 0) {
            imageID = null;
        }
        if (imageID != null) {
            this.imageID = imageID;
        }
        if (location != null) {
            this.location = new Location(location);
        }
        // bannerIsCustom is applied only together with a banner id. With a null bannerImageID, the
        // passed flag is ignored and the current value stays.
        if (bannerImageID != null && bannerImageID == 0) {
            this.bannerImageID = null;
            this.bannerIsCustom = false;
        } else if (bannerImageID != null) {
            this.bannerImageID = bannerImageID;
            this.bannerIsCustom = bannerIsCustom;
        }
        if (bio != null) {
            this.bio = bio;
        }
        if (websiteURL != null) {
            this.websiteURL = websiteURL;
        }
    }

    /**
     * Sets only id and username. Other fields keep their defaults: paypalEmails, bandService and
     * location are null, and the flags are false.
     */
    public FanInfo(long fanID, String username) {
        this.fanID = fanID;
        this.username = username;
    }

    /**
     * Links a fan to a band through a service record holding the service id, band id, a new date,
     * a service count and the band's details.
     */
    public static class BandService {
        private Band bandInfo;
        private long serviceID;
        private long bandID;
        /**
         * Gson uses this adapter to convert newDate; the hand-written path uses DateUtils2
         * instead.
         */
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long newDate;
        private int serviceCount;

        private BandService() {
        }

        public static BandService fromJSON(JSONObject json) {
            // A missing band_service object yields null rather than an empty service, which
            // FanInfo.isServiceBand and CheckLoginAccount rely on.
            if (json == null) {
                return null;
            }

            BandService s = new BandService();
            s.serviceID = json.optLong("service_id");
            s.bandID = json.optLong("band_id");
            // new_date is read as a string and converted by DateUtils2.parseTimestamp. toJSON
            // writes it back with DateUtils2.formatTimestamp.
            s.newDate = DateUtils2.parseTimestamp(json.optString("new_date"));
            s.serviceCount = json.optInt("service_count");
            s.bandInfo = Band.fromJSON(json.optJSONObject("band_info"));

            return s;
        }

        public long getBandID() {
            return bandID;
        }

        public Band getBandInfo() {
            return bandInfo;
        }

        public Long getNewDate() {
            return newDate;
        }

        public int getServiceCount() {
            return serviceCount;
        }

        public long getServiceId() {
            return serviceID;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.putOpt("service_id", serviceID);
            json.putOpt("service_count", serviceCount);
            json.putOpt("band_id", bandID);
            json.putOpt("new_date", newDate == null ? null : DateUtils2.formatTimestamp(newDate));
            json.putOpt("band_info", bandInfo == null ? null : bandInfo.toJSON());
            return json;
        }

        /**
         * The band gets the same id as bandID, so getBandInfo().getID() matches getBandID().
         * serviceCount stays 0 and newDate stays null.
         */
        public BandService(long serviceID, long bandID, String name, Long bandImageID) {
            this.serviceID = serviceID;
            this.bandID = bandID;
            this.bandInfo = new Band(bandID, name, bandImageID);

        }

        /**
         * Holds the band's public details: URL, bio, images, location, navbar titles and linked
         * sites.
         */
        public static class Band {
            private String bandcampUrl;
            private String bio;
            private long ID;
            private String location;
            private String name;
            private Long headerImageID;
            private Long imageID;
            /**
             * Both collections start non-null, so a Band built by the public constructor can still
             * be written by toJSON, which wraps navbarTitles and iterates sites.
             */
            private Map<String, String> navbarTitles = new HashMap<String, String>(6);
            private List<Site> sites = new ArrayList<Site>();
            private boolean customDiscographyOrder;

            private Band() {
            }

            public static Band fromJSON(JSONObject json) {
                if (json == null) {
                    return null;
                }
                Band b = new Band();
                b.ID = json.optLong("id");
                b.name = JsonUtils.optStringOrNull(json, "name");
                b.imageID = JsonUtils.optLongOrNull(json, "image_id");
                b.headerImageID = JsonUtils.optLongOrNull(json, "header_image_id");
                b.bio = JsonUtils.optStringOrNull(json, "bio");
                b.bandcampUrl = JsonUtils.optStringOrNull(json, "bandcamp_url");
                b.sites = Site.fromJSONArray(json.optJSONArray("sites"));
                b.customDiscographyOrder = JsonUtils.optBooleanValue(json, "custom_discography_order");
                // Each key under navbar_titles is copied as a string, or null when its value is
                // missing.
                b.navbarTitles = new HashMap<String, String>(6);
                JSONObject titles = json.optJSONObject("navbar_titles");
                if (titles != null) {
                    for (Iterator<String> it = titles.keys(); it.hasNext();) {
                        String key = it.next();
                        b.navbarTitles.put(key, JsonUtils.optStringOrNull(titles, key));
                    }
                }
                b.location = JsonUtils.optStringOrNull(json, "location");
                b.sites = Site.fromJSONArray(json.optJSONArray("sites"));

                return b;
            }

            public String getBandcampUrl() {
                return bandcampUrl;
            }

            public String getBio() {
                return bio;
            }

            public Long getHeaderImageID() {
                return headerImageID;
            }

            public long getID() {
                return ID;
            }

            public Long getImageID() {
                return imageID;
            }

            public String getLocation() {
                return location;
            }

            public String getName() {
                return name;
            }

            public Map<String, String> getNavbarTitles() {
                return navbarTitles;
            }

            public List<Site> getSites() {
                return sites;
            }

            public boolean hasCustomDiscographyOrder() {
                return customDiscographyOrder;
            }

            /**
             * Written keys mirror those read in fromJSON, so a Band survives a toJSON/fromJSON
             * round trip.
             */
            public JSONObject toJSON() throws JSONException {
                JSONObject json = new JSONObject();
                json.putOpt("id", ID);
                json.putOpt("name", name);
                json.putOpt("image_id", imageID);
                json.putOpt("header_image_id", headerImageID);
                json.putOpt("bio", bio);
                json.putOpt("bandcamp_url", bandcampUrl);
                json.putOpt("custom_discography_order", customDiscographyOrder);
                json.putOpt("navbar_titles", new JSONObject(navbarTitles));
                json.putOpt("location", location);
                json.putOpt("sites", Site.toJSONArray(sites));
                return json;
            }

            public Band(long ID, String name, Long imageID) {
                this.ID = ID;
                this.name = name;
                this.imageID = imageID;
            }
        }

        public static class Site {
            private String title;
            private String url;

            private Site() {
            }

            public static Site fromJSON(JSONObject json) {
                Site s = new Site();
                s.title = JsonUtils.optStringOrNull(json, "title");
                s.url = JsonUtils.optStringOrNull(json, "url");
                return s;
            }

            /**
             * A missing array gives an empty list rather than null, keeping Band.sites safe to
             * iterate in toJSON.
             */
            public static List<Site> fromJSONArray(JSONArray array) {
                if (array == null) {
                    return new ArrayList<Site>();
                }
                final int NE = array.length();
                List<Site> sites = new ArrayList<Site>(NE);
                for (int i = 0; i < NE; i++) {
                    sites.add(fromJSON(array.optJSONObject(i)));
                }
                return sites;
            }

            public static JSONArray toJSONArray(List<Site> sites) throws JSONException {
                JSONArray array = new JSONArray();
                for (Site site : sites) {
                    array.put(site.toJSON());
                }
                return array;
            }

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }

            public JSONObject toJSON() throws JSONException {
                JSONObject json = new JSONObject();
                json.putOpt("title", title);
                json.putOpt("url", url);
                return json;
            }
        }
    }

    /**
     * A location with display text, a raw form and a list of matched place ids. isProfileEqual
     * compares text first and raw second.
     */
    public static class Location {
        private String text;
        private String raw;
        private List<ID> IDs;

        public static Location fromJSON(JSONObject json) {
            if (json == null) {
                return null;
            }

            Location location = new Location();
            location.text = JsonUtils.optStringOrNull(json, "text");
            location.raw = JsonUtils.optStringOrNull(json, "raw");
            location.IDs = ID.fromJSONArray(json.optJSONArray("ids"));

            return location;
        }

        public List<ID> getIDs() {
            return IDs;
        }

        public String getRaw() {
            return raw;
        }

        public String getText() {
            return text;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.putOpt("text", text);
            json.putOpt("raw", raw);
            // A Location built from a string has null IDs, so the ids key is left out of its JSON.
            json.putOpt("ids", IDs == null ? null : ID.toJSONArray(IDs));
            return json;
        }

        private Location() {
        }

        /**
         * Used by the profile setters. Only text is set, so raw and IDs stay null.
         */
        private Location(String locationText) {
            this.text = locationText;
        }

        /**
         * One matched place, with its precision, coordinates, population and source text. IDs sort
         * by descending precision, then by id.
         */
        public static class ID implements Comparable<ID> {
            private int geoPrecision;
            private long ID;
            private String loctagName;
            private double latitude;
            private double longitude;
            private long population;
            private String sourceText;
            private long[] comparables;

            private ID() {
            }

            public static ID fromJSON(JSONObject json) {
                ID id = new ID();
                id.ID = json.optLong("id");
                id.sourceText = JsonUtils.optStringOrNull(json, "source_text");
                id.loctagName = JsonUtils.optStringOrNull(json, "loctag_name");
                id.population = json.optLong("population");
                id.geoPrecision = json.optInt("geo_precision");
                // optDouble gives NaN when the key is missing. toJSON turns NaN back into an
                // omitted key, so missing coordinates stay missing after a round trip.
                id.latitude = json.optDouble("latitude");
                id.longitude = json.optDouble("longitude");

                return id;
            }

            public static List<ID> fromJSONArray(JSONArray array) {
                if (array == null) {
                    return new ArrayList<ID>();
                }
                final int NE = array.length();
                List<ID> IDs = new ArrayList<ID>(NE);
                for (int i = 0; i < NE; i++) {
                    IDs.add(fromJSON(array.optJSONObject(i)));
                }
                return IDs;
            }

            // Sort key: higher geo precision first, then by id
            private synchronized long[] getComparables() {
                // Built once and cached. ID and geoPrecision have no setters after fromJSON, so
                // the cached values stay correct. synchronized keeps two threads comparing the
                // same ID from building it twice.
                if (comparables == null) {
                    comparables = new long[2];
                    // Negating the precision lets an ascending comparison put higher precisions
                    // first: precision 5 becomes -5, which is below -3 from precision 3.
                    comparables[0] = -geoPrecision;
                    comparables[1] = ID;
                }
                return comparables;
            }

            /**
             * Private, because it is only called by toJSONArray when a Location is written.
             */
            private JSONObject toJSON() throws JSONException {
                JSONObject json = new JSONObject();
                json.putOpt("id", ID);
                json.putOpt("source_text", sourceText);
                json.putOpt("loctag_name", loctagName);
                json.putOpt("population", population);
                json.putOpt("geo_precision", geoPrecision);
                json.putOpt("latitude", Double.isNaN(latitude) ? null : latitude);
                json.putOpt("longitude", Double.isNaN(longitude) ? null : longitude);
                return json;
            }

            public static JSONArray toJSONArray(List<ID> IDs) throws JSONException {
                JSONArray array = new JSONArray();
                // The array keeps the list's order. The list must not be null, which
                // Location.toJSON checks before calling.
                for (ID ID : IDs) {
                    array.put(ID.toJSON());
                }
                return array;
            }

            public int getGeoPrecision() {
                return geoPrecision;
            }

            public long getID() {
                return ID;
            }

            public double getLatitude() {
                return latitude;
            }

            public String getLoctagName() {
                return loctagName;
            }

            public double getLongitude() {
                return longitude;
            }

            public long getPopulation() {
                return population;
            }

            public String getSourceText() {
                return sourceText;
            }

            @Override
            public int compareTo(ID another) {
                return LongArrays.compareArrays(getComparables(), another.getComparables());
            }
        }
    }
}
