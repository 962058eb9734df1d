/*
 * Persists app settings and a cached copy of the signed-in identity's profile in the default
 * SharedPreferences. Each getter falls back to a DefaultPrefs value, and each setter writes
 * through a small apply-based helper. The constructor pushes stored values into live services: the
 * audio cache limit, the HTTP delay and the shared ServerInfo upload details. It then registers a
 * "server_info" bootstrap listener and observes the application observable, so that a
 * LoggedOutEvent wipes the identity keys. Email notification opt states are kept only in memory,
 * fetched through one shared in-flight Promise and toggled locally before the network call, which
 * is reverted on failure.
 */
package com.mivevex.android.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.network.Imager;
import com.mivevex.android.playback.AudioCacheService;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.shared.player.PlaybackRate;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.artistapp.data.ServerInfo;
import com.mivevex.tellato.FanApi;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application settings controller. This will return and store settings using the shared preferences.
 */
public class SettingsController implements Observer, OldWorldIdentityInfoProvider {

    /**
     * These strings are the stored preference keys, so renaming one orphans the value already
     * saved under it. KEY_AUDIO_CACHE_SETTING and KEY_AUDIO_CACHE hold the same string and so
     * address one stored preference.
     */
    private static final String KEY_NAME = "identityName";
    private static final String KEY_BIO = "identityBio";
    private static final String KEY_LOCATION = "identityLocation";
    private static final String KEY_LINK = "identityLink";
    private static final String KEY_IS_PRIVATE = "identityIsPrivate";
    private static final String KEY_BANNER_IMAGE = "identityBannerImageId";
    private static final String KEY_USERNAME = "identityUsername";
    private static final String KEY_ID = "identityID";
    private static final String KEY_FOLLOW_COUNT = "subscriptionCount";
    private static final String KEY_SUBSCRIPTIONS = "subscriptionInfo";
    private static final String KEY_BAND_SERVICE_INFO = "bandServiceInfo";
    private static final String KEY_IMAGE = "identityImageID";
    private static final String KEY_EMAILS = "identityEmails";
    private static final String KEY_PRIMARY_EMAIL = "identityPrimaryEmail";
    private static final String KEY_AUDIO_CACHE_SETTING = "audioCacheSize";
    private static final String KEY_DISMISSED_BANNERS = "dismissedBanners";
    private static final String KEY_HTTP_DELAY = "http_delay";
    private static final String KEY_TRACK_CACHE_INDICATORS = "trackCacheIndicators";
    private static final String KEY_FIRST_TIME_BAND_FOLLOW = "firstTimeBandFollowed";
    public static final String KEY_AUDIO_CACHE = "audioCacheSize";
    private static final String KEY_UPLOAD_URL = "uploadUrl";
    private static final String KEY_UPLOAD_SIGNATURE = "uploadSignature";
    private static final String KEY_UPLOAD_POLICY = "uploadPolicy";
    private static final String KEY_PODCAST_AUDIOBOOK_PLAYBACK_RATE = "podcast_audiobook_playback_rate";

    private static final String KEY_BANDCAMP_ALBUM_COUNT = "bandcamp_album_count";
    private static final String KEY_BANDCAMP_TRACK_COUNT = "bandcamp_track_count";
    private static final String KEY_NAV_DEPTH = "nav_depth";
    private static final String KEY_MAX_NAV_DEPTH = "max_nav_depth";

    /**
     * Setting-specific default values, used wherever a setting is absent.
     */
    interface DefaultPrefs {

        /**
         * Interface fields are implicitly public static final. The set defaults are shared
         * instances, which the set getters copy before handing them out.
         */
        String NAME = "";
        String BIO = "";
        String LOCATION = "";
        String LINK = "";
        boolean PRIVATE = false;
        /**
         * Id-like values default to -1 when nothing is stored, and clear() writes -1 back for the
         * identity, image and banner ids.
         */
        long BANNER_IMAGE_ID = -1;
        String USERNAME = "";
        long ID = -1;
        long SUBSCRIPTION_COUNT = -1;
        String SUBSCRIPTION_INFO = null;
        String BAND_SERVICE_INFO = null;
        long IMAGE_ID = -1;
        Set<String> IDENTITY_EMAILS = new HashSet<>(0);
        Set<String> WISHLIST = new HashSet<>(0);
        String PRIMARY_EMAIL = "";
        Set<String> DISMISSED_BANNERS = new HashSet<>(0);
        long HTTP_DELAY = 0;
        boolean TRACK_CACHE_INDICATORS = false;
        /**
         * Reads as true until setFirstTimeBandFollow(false) has been stored.
         */
        boolean FIRST_TIME_BAND_FOLLOWED = true;
        float PODCAST_AUDIOBOOK_PLAYBACK_RATE = 1;
        /**
         * Kept as a string because getAudioCacheSetting parses the stored value with
         * Long.parseLong. It evaluates to "1", the AUDIO_CACHE_MID level.
         */
        String AUDIO_CACHE_SIZE = Integer.toString(AUDIO_CACHE_MID);
        long BANDCAMP_ALBUM_COUNT = 0;
        long BANDCAMP_TRACK_COUNT = 0;
        int NAV_DEPTH = 0;
        int MAX_NAV_DEPTH = 0;

        // Upload details to be set from bootstrapping
        String IMPERSONATED_FAN = null;
        String UPLOAD_URL = null;
        String UPLOAD_SIGNATURE = null;
        String UPLOAD_POLICY = null;
    }

    /**
     * Cache levels 0, 1 and 2 are stored as decimal strings. getCacheSizeForSetting turns a level
     * into a byte limit, and getAudioCacheSettingValue turns it into one of the three strings
     * below.
     */
    public static final int AUDIO_CACHE_MIN = 0;
    public static final int AUDIO_CACHE_MID = 1;
    public static final int AUDIO_CACHE_MAX = 2;
    public static final String AUDIO_CACHE_SETTING_MIN = "200000000";
    public static final String AUDIO_CACHE_SETTING_MID = "0.5";
    public static final String AUDIO_CACHE_SETTING_MAX = "-200000000";
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, taken off the total disk figure only when that total
     * exceeds NO_ROOM_AT_THE_INN, which is 50 * 1024 * 1024 = 52428800 bytes.
     */
    public static final int DISK_FUDGE_SIZE = 10 * 1024 * 1024;
    public static final long NO_ROOM_AT_THE_INN = 50 * 1024 * 1024;

    private static final BCLog log = BCLog.defaultLog;

    /**
     * Volatile so that a list reference written by the background revert in setEmailOpt, by the
     * promise transform or by the bootstrap listener is visible to readers on other threads.
     */
    private volatile List<EmailOptsResponse.EmailOpt> mEmailOpts;

    /**
     * Holds the fetch currently in flight so concurrent callers share it. It is reset to null on
     * the main thread once that fetch finishes.
     */
    private Promise<List<EmailOptsResponse.EmailOpt>> optGetPromise = null;

    private final PlayerApplication mApp;
    private final SharedPreferences mPrefs;

    private final ServerInfoBootstrapListener mServerInfoBootstrapListener;

    /**
     * mApp and mPrefs must be assigned before applySettings, because every getter it calls reads
     * mPrefs.
     */
    public SettingsController() {
        mApp = PlayerApplication.getInstance();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        mServerInfoBootstrapListener = new ServerInfoBootstrapListener(this);

        // Stored upload details reach ServerInfo here, before the bootstrap listener is
        // registered, so a later "server_info" response replaces them with fresh values.
        applySettings();

        // Listen for bootstrap responses.
        Controllers.bootstrap().registerListener(mServerInfoBootstrapListener);

        // Routes application-wide events to update(), which reacts only to LoggedOutEvent.
        PlayerApplication.observable.addObserver(this);
    }

    /**
     * Clear all identity information stored in preferences. Used when logging out.
     */
    public void clear() {
        setIdentityName("");
        setIdentityUsername(null);
        setIdentityID(-1);
        setIdentityImageID(-1);
        setIdentityEmails(new HashSet<String>(0));
        setIdentityPrimaryEmail("");
        setIdentityBio("");
        setIdentityLocation("");
        setIdentityIsPrivate(false);
        setIdentityBannerImageID(-1);
        setSubscriptionCount(0);
        setBandServiceInfo(null);
        setSubscriptions(null);
    }

    /**
     * The cache limit is applied inside the ready callback, so the disk-based size is computed
     * whenever the service becomes available, not during construction. An empty impersonation name
     * with a production webapp cookie present calls useProductionServer(null). A non-empty name is
     * applied only when the server type is already PROD.
     */
    private void applySettings() {
        mApp.getAudioCacheService(new PlayerApplication.OnAudioCacheServiceReady() {
            @Override
            public void onReady(AudioCacheService service) {
                service.getCache().setMaxSize(getCacheSizeForSetting(getAudioCacheSetting()));
            }
        });
        Apis.root().setHTTPDelay(getHTTPDelay());

        String impersonatedFan = "";
        if (TextUtils.isEmpty(impersonatedFan)) {
            if (API.getProdWebappCookie() != null) {
                API.useProductionServer(null);
            }
        } else {
            if (API.getServerType() == API.ServerType.PROD) {
                API.useProductionServer(impersonatedFan);
            }
        }

        // Update ServerInfo singleton with saved settings or defaults.
        ServerInfo.update(new ServerInfo(getUploadUrl(), getUploadSignature(), getUploadPolicy(),
                Imager.getBaseUrl()));
    }

    /**
     * The identity getters implement OldWorldIdentityInfoProvider and read the values the matching
     * setters wrote. Each returns its DefaultPrefs value when the key is absent or was removed by
     * a null write.
     */
    @Override
    @Deprecated
    public String getIdentityName() {
        return mPrefs.getString(KEY_NAME, DefaultPrefs.NAME);
    }

    @Deprecated
    public void setIdentityName(String name) {
        setString(KEY_NAME, name);
    }

    @Override
    @Deprecated
    public String getIdentityBio() {
        return mPrefs.getString(KEY_BIO, DefaultPrefs.BIO);
    }

    @Deprecated
    public void setIdentityBio(String bio) {
        setString(KEY_BIO, bio);
    }

    @Override
    @Deprecated
    public String getIdentityLocation() {
        return mPrefs.getString(KEY_LOCATION, DefaultPrefs.LOCATION);
    }

    @Deprecated
    public void setIdentityLocation(String location) {
        setString(KEY_LOCATION, location);
    }

    @Override
    @Deprecated
    public String getIdentityLink() {
        return mPrefs.getString(KEY_LINK, DefaultPrefs.LINK);
    }

    @Deprecated
    public void setIdentityIsPrivate(boolean isPrivate) {
        setBoolean(KEY_IS_PRIVATE, isPrivate);
    }

    @Deprecated
    public void setIdentityBannerImageID(long bannerImageID) {
        setLong(KEY_BANNER_IMAGE, bannerImageID);
    }

    @Override
    @Deprecated
    public long getIdentityBannerImageID() {
        return mPrefs.getLong(KEY_BANNER_IMAGE, DefaultPrefs.BANNER_IMAGE_ID);
    }

    @Override
    @Deprecated
    public String getIdentityUsername() {
        return mPrefs.getString(KEY_USERNAME, DefaultPrefs.USERNAME);
    }

    @Deprecated
    public void setIdentityUsername(String username) {
        setString(KEY_USERNAME, username);
    }

    @Override
    @Deprecated
    public long getIdentityID() {
        return mPrefs.getLong(KEY_ID, DefaultPrefs.ID);
    }

    @Deprecated
    public void setIdentityID(long fanID) {
        setLong(KEY_ID, fanID);
    }

    @Override
    @Deprecated
    public boolean isPrivateFan() {
        return mPrefs.getBoolean("privateFan", false);
    }

    public long getSubscriptionCount() {
        // Returns -1 until a count has been stored. After clear() it returns 0.
        return mPrefs.getLong(KEY_FOLLOW_COUNT, DefaultPrefs.SUBSCRIPTION_COUNT);
    }

    public void setSubscriptionCount(long count) {
        setLong(KEY_FOLLOW_COUNT, count);
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse. The parse
     * error is logged, not thrown, so callers must handle null.
     */
    public JSONArray getSubscriptions() {
        JSONArray array = null;
        String jsonInfo = mPrefs.getString(KEY_SUBSCRIPTIONS, DefaultPrefs.SUBSCRIPTION_INFO);
        if (jsonInfo != null) {
            try {
                array = new JSONArray(jsonInfo);
            } catch (JSONException je) {
                log.e(je, "Error parsing subscription info.");
            }
        }
        return array;
    }

    /**
     * Writing null removes the key, so getSubscriptions then returns null through the null
     * default.
     */
    public void setSubscriptions(JSONArray subscriptions) {
        if (subscriptions != null) {
            setString(KEY_SUBSCRIPTIONS, subscriptions.toString());
        } else {
            setString(KEY_SUBSCRIPTIONS, null);
        }
    }

    /**
     * Follows the same pattern as getSubscriptions: null when the key is absent or unparsable,
     * with parse errors only logged.
     */
    public JSONObject getBandServiceInfo() {
        JSONObject info = null;
        String jsonInfo = mPrefs.getString(KEY_BAND_SERVICE_INFO, DefaultPrefs.BAND_SERVICE_INFO);
        if (jsonInfo != null) {
            try {
                info = new JSONObject(jsonInfo);
            } catch (JSONException je) {
                log.e(je, "Error parsing band service info.");
            }
        }
        return info;
    }

    public void setBandServiceInfo(JSONObject serviceInfo) {
        if (serviceInfo != null) {
            setString(KEY_BAND_SERVICE_INFO, serviceInfo.toString());
        } else {
            setString(KEY_BAND_SERVICE_INFO, null);
        }
    }

    @Override
    @Deprecated
    public long getIdentityImageID() {
        return mPrefs.getLong(KEY_IMAGE, DefaultPrefs.IMAGE_ID);
    }

    @Deprecated
    public void setIdentityImageID(long imageID) {
        setLong(KEY_IMAGE, imageID);
    }

    @Override
    @Deprecated
    public Set<String> getIdentityEmails() {
        // Copies the set because the instance returned by SharedPreferences must not be modified
        // by callers.
        Set<String> set = mPrefs.getStringSet(KEY_EMAILS, DefaultPrefs.IDENTITY_EMAILS);
        return new HashSet<>(set);
    }

    /**
     * Private and called only from clear(), as is setIdentityPrimaryEmail.
     */
    @Deprecated
    private void setIdentityEmails(Set<String> emails) {
        setStringSet(KEY_EMAILS, emails);
    }

    @Deprecated
    private void setIdentityPrimaryEmail(String email) {
        setString(KEY_PRIMARY_EMAIL, email);
    }

    @Override
    @Deprecated
    public String getPrimaryEmail() {
        return mPrefs.getString(KEY_PRIMARY_EMAIL, DefaultPrefs.PRIMARY_EMAIL);
    }

    /**
     * A value written by older code as a long makes getString throw ClassCastException. For
     * example, a stored long 2 is then read with getLong and rewritten as the string "2" through
     * setAudioCacheSetting, which also reapplies the cache limit. Later calls take the parse path.
     */
    public long getAudioCacheSetting() {
        long setting;
        try {
            setting = Long.parseLong(mPrefs.getString(KEY_AUDIO_CACHE_SETTING, DefaultPrefs.AUDIO_CACHE_SIZE));
        } catch (ClassCastException cce) { // Handle an old value stored as a long.
            Long old = mPrefs.getLong(KEY_AUDIO_CACHE_SETTING, AUDIO_CACHE_MID);
            setAudioCacheSetting(old);
            setting = old;
        }
        return setting;
    }

    /**
     * Stores the level first, then sets the cache's max size once the service is ready. The
     * callback captures the effectively final parameter.
     */
    @AudioCacheSetting
    public void setAudioCacheSetting(long setting) {
        setString(KEY_AUDIO_CACHE_SETTING, Long.toString(setting));
        mApp.getAudioCacheService(new PlayerApplication.OnAudioCacheServiceReady() {
            @Override
            public void onReady(AudioCacheService service) {
                service.getCache().setMaxSize(getCacheSizeForSetting(setting));
            }
        });
    }

    /**
     * Creates the cache directory if needed so that the storage queries run against an existing
     * path. It throws when no directory is defined.
     */
    public long getCacheSizeForSetting(@AudioCacheSetting long audioCacheSetting) {
        File audioCacheDir = mApp.audioCacheService().getAudioCacheDir();
        if (audioCacheDir == null) {
            throw new RuntimeException("No audio cache dir defined.");
        }
        if (!audioCacheDir.exists()) {
            audioCacheDir.mkdirs();
        }
        return getCacheSizeForSetting(audioCacheDir, audioCacheSetting);
    }

    /**
     * AUDIO_CACHE_MIN is a fixed 200 MiB regardless of disk. Other levels use used plus available
     * space. For example, 1024 MiB used + 3072 MiB free = 4096 MiB, which is over 50 MiB, so 10
     * MiB comes off, leaving 4086 MiB. MAX then gives 3886 MiB and MID gives 2043 MiB.
     */
    public long getCacheSizeForSetting(@NonNull File audioCacheDir, @AudioCacheSetting long audioCacheSetting) {
        long cacheSize;
        if (audioCacheSetting == AUDIO_CACHE_MIN) {
            // 200 * 1024 * 1024 = 209715200, which fits in int before widening to long.
            cacheSize = 200 * 1024 * 1024;
        } else {
            long usedSpace = Utils.storageUsedByDir(audioCacheDir);
            long availableSpace = Utils.storageAvailableForPath(audioCacheDir.getAbsolutePath());
            long totalSpace = usedSpace + availableSpace;
            if (totalSpace > NO_ROOM_AT_THE_INN) {
                totalSpace -= DISK_FUDGE_SIZE;
            }
            if (audioCacheSetting == AUDIO_CACHE_MAX) {
                cacheSize = totalSpace - (200 * 1024 * 1024);
            } else { // AUDIO_CACHE_MID
                cacheSize = totalSpace / 2;
            }
        }
        return cacheSize;
    }

    public String getAudioCacheSettingValue() {
        String value;
        // The cast narrows the stored long, and any level other than 0 and 2 maps to the MID
        // string.
        switch ((int) getAudioCacheSetting()) {
            case AUDIO_CACHE_MIN:
                value = AUDIO_CACHE_SETTING_MIN;
                break;
            case AUDIO_CACHE_MAX:
                value = AUDIO_CACHE_SETTING_MAX;
                break;
            default:
                value = AUDIO_CACHE_SETTING_MID;
                break;
        }
        return value;
    }

    /**
     * Returns a copy so callers can add to it before writing it back.
     */
    public Set<String> getDismissedBanners() {
        return new HashSet<>(mPrefs.getStringSet(KEY_DISMISSED_BANNERS, DefaultPrefs.DISMISSED_BANNERS));
    }

    /**
     * Read, copy, add, write. Adding a key that is already present leaves the set unchanged.
     */
    public void addDismissedBanner(String bannerKey) {
        Set<String> dismissed = getDismissedBanners();
        dismissed.add(bannerKey);
        setDismissedBanners(dismissed);
    }

    public void setDismissedBanners(Set<String> dismissed) {
        // A null argument stores an empty set rather than removing the key.
        setStringSet(KEY_DISMISSED_BANNERS, dismissed != null ? dismissed : new HashSet<String>(0));
    }

    /**
     * The host depends on the current API server type. DEV prefixes the dev subdomain, STAGING is
     * fixed, and PROD or any other type falls to the default host.
     */
    public String getServerHost() {
        String subdomain = API.getDevSubdomain();
        API.ServerType serverType = API.getServerType();
        String host;
        switch (serverType) {
            case DEV:
                host = subdomain + ".devhost.example";
                break;
            case STAGING:
                host = "staging.devhost.example";
                break;
            default:
                host = "mivevex.com";
                break;
        }
        return host;
    }

    public long getHTTPDelay() {
        return mPrefs.getLong(KEY_HTTP_DELAY, DefaultPrefs.HTTP_DELAY);
    }

    /**
     * Persists the delay and pushes it to the root API at once. applySettings pushes the stored
     * value again on the next construction.
     */
    public void setHTTPDelay(long delay) {
        setLong(KEY_HTTP_DELAY, delay);
        Apis.root().setHTTPDelay(delay);
    }

    public boolean getTrackCacheIndicators() {
        return mPrefs.getBoolean(KEY_TRACK_CACHE_INDICATORS, DefaultPrefs.TRACK_CACHE_INDICATORS);
    }

    public void setTrackCacheIndicators(boolean enabled) {
        setBoolean(KEY_TRACK_CACHE_INDICATORS, enabled);
    }

    public boolean isFirstTimeBandFollow() {
        return mPrefs.getBoolean(KEY_FIRST_TIME_BAND_FOLLOW, DefaultPrefs.FIRST_TIME_BAND_FOLLOWED);
    }

    public void setFirstTimeBandFollow(boolean firstTime) {
        setBoolean(KEY_FIRST_TIME_BAND_FOLLOW, firstTime);
    }

    /**
     * Persists the three values and updates ServerInfo, so the running app and the next
     * applySettings agree. Any null argument removes its key, which then reads back as null.
     */
    public void setUploadDetails(String url, String signature, String policy) {
        setString(KEY_UPLOAD_URL, url);
        setString(KEY_UPLOAD_SIGNATURE, signature);
        setString(KEY_UPLOAD_POLICY, policy);
        ServerInfo.update(new ServerInfo(url, signature, policy, Imager.getBaseUrl()));
    }

    /**
     * The upload values read null until a bootstrap response or setUploadDetails stores them.
     */
    public String getUploadUrl() {
        return mPrefs.getString(KEY_UPLOAD_URL, DefaultPrefs.UPLOAD_URL);
    }

    public String getUploadSignature() {
        return mPrefs.getString(KEY_UPLOAD_SIGNATURE, DefaultPrefs.UPLOAD_SIGNATURE);
    }

    public String getUploadPolicy() {
        return mPrefs.getString(KEY_UPLOAD_POLICY, DefaultPrefs.UPLOAD_POLICY);
    }

    public void setBandcampAlbumCount(long count) {
        setLong(KEY_BANDCAMP_ALBUM_COUNT, count);
    }

    public void setBandcampTrackCount(long count) {
        setLong(KEY_BANDCAMP_TRACK_COUNT, count);
    }

    public long getBandcampAlbumCount() {
        return mPrefs.getLong(KEY_BANDCAMP_ALBUM_COUNT, DefaultPrefs.BANDCAMP_ALBUM_COUNT);
    }

    public long getBandcampTrackCount() {
        return mPrefs.getLong(KEY_BANDCAMP_TRACK_COUNT, DefaultPrefs.BANDCAMP_TRACK_COUNT);
    }

    public int getNavDepth() {
        return mPrefs.getInt(KEY_NAV_DEPTH, DefaultPrefs.NAV_DEPTH);
    }

    int getMaxNavDepth() {
        return mPrefs.getInt(KEY_MAX_NAV_DEPTH, DefaultPrefs.MAX_NAV_DEPTH);
    }

    /**
     * Writes the 0 default explicitly instead of removing the key.
     */
    void resetMaxNavDepth() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(KEY_MAX_NAV_DEPTH, DefaultPrefs.MAX_NAV_DEPTH);
        editor.apply();
    }

    /**
     * apply() updates the in-memory preferences immediately and writes to disk asynchronously, so
     * a getter called right after sees the new value. The other set helpers behave the same way.
     */
    private void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void setLong(String key, long value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void setString(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void setStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    private void setFloat(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    /**
     * Observable receiver... receives LoggedOut event and clears itself of Settings.
     */
    @Override
    public void update(Observable obv, Object data) {
        if (data instanceof LoggedOutEvent) {
            clear();
        }
    }

    /**
     * Only the rate's float is stored. The getter maps it back through PlaybackRate.getRate, with
     * 1 as the default.
     */
    public void setPodcastAudioBookPlaybackRate(PlaybackRate rate) {
        setFloat(KEY_PODCAST_AUDIOBOOK_PLAYBACK_RATE, rate.getRate());
    }

    public PlaybackRate getPodcastAudioBookPlaybackRate() {
        float rate = mPrefs.getFloat(KEY_PODCAST_AUDIOBOOK_PLAYBACK_RATE, DefaultPrefs.PODCAST_AUDIOBOOK_PLAYBACK_RATE);
        return PlaybackRate.getRate(rate);
    }

    /**
     * Called by the fetch transform and by EmailOptsBootstrapListener, either of which replaces
     * the whole list.
     */
    private void setEmailOpts(List<EmailOptsResponse.EmailOpt> opts) {
        mEmailOpts = opts;
    }

    /**
     * Does nothing until opts have been loaded. The local list flips first, so the UI sees the
     * change at once, then the request runs on the AsyncTask thread pool. If the request fails,
     * the flip is undone: enabling "k" that fails sets "k" back to false.
     */
    public void setEmailOpt(final String typeKey, final boolean enabled) {
        if (mEmailOpts != null) {
            mEmailOpts = EmailOptsResponse.EmailOpt.setOpt(mEmailOpts, typeKey, enabled);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        FanApi.settings().setEmailOpts(Collections.singletonMap(typeKey, enabled)).call();
                    } catch (Exception e) {
                        log.e(e, "error setting opts");
                        mEmailOpts = EmailOptsResponse.EmailOpt.setOpt(mEmailOpts, typeKey, !enabled);
                    }
                }
            });
        }
    }

    /**
     * A call made while a fetch is pending gets that same promise back. Once it finishes, the next
     * call starts a new request. A successful result is also cached into mEmailOpts.
     */
    public Promise<List<EmailOptsResponse.EmailOpt>> getEmailOpts(boolean forceNetwork) {
        if (optGetPromise != null) {
            return optGetPromise;
        } else {
            optGetPromise = Promise.of(new Callable<EmailOptsResponse>() {
                @Override
                public EmailOptsResponse call() throws Exception {
                    return FanApi.settings().emailOptStates().call();
                }
            }).transform(new Promise.ResultTransformer<EmailOptsResponse, List<EmailOptsResponse.EmailOpt>>() {
                @Override
                public List<EmailOptsResponse.EmailOpt> transform(EmailOptsResponse data) {
                    setEmailOpts(data.getOpts());
                    return data.getOpts();
                }
            }).always(new Promise.MainThreadAlwaysListener() {
                @Override
                public void onFinishedMain() {
                    // Runs on the main thread. Until it does, a just-finished promise can still be
                    // handed out, delivering its settled result.
                    optGetPromise = null;
                }
            });

            return optGetPromise;
        }
    }


    /**
     * Bootstrap listener for server info changes.
     */
    static class ServerInfoBootstrapListener extends BootstrapController.Listener {
        private final SettingsController mController;

        public ServerInfoBootstrapListener(SettingsController settings) {
            super("server_info");
            mController = settings;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONObject obj) {
            BCLog.dataLog.d("ServerInfo bootstrap listener, received.");

            JSONObject uploadInfo = obj.optJSONObject("upload_info");
            if (null == uploadInfo) {
                BCLog.dataLog.d("ServerInfo bootstrap listener, finished.");
                return new Promise<Boolean>().resolve(false);
            }

            String url = JSONUtils.getString(uploadInfo, "url");
            JSONUtils.getString(uploadInfo, "type");
            JSONObject params = uploadInfo.optJSONObject("params");

            if (null == params) {
                BCLog.dataLog.d("ServerInfo bootstrap listener, finished.");
                return new Promise<Boolean>().resolve(false);
            }

            String signature = JSONUtils.getString(params, "Signature");
            String policy = JSONUtils.getString(params, "Policy");

            // If we have all the info we need, set our upload details to save.
            if (null != url && null != signature && null != policy) {
                mController.setUploadDetails(url, signature, policy);
            }

            BCLog.dataLog.d("ServerInfo bootstrap listener, finished.");
            return new Promise<Boolean>().resolve(true);
        }
    }


    /**
     * Bootstrap listener for email notification opts.
     */
    static class EmailOptsBootstrapListener extends BootstrapController.Listener {
        private final SettingsController mController;

        public EmailOptsBootstrapListener(SettingsController settings) {
            super("email_notification_opts");
            mController = settings;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONArray array) {
            if (null == array) {
                return new Promise<Boolean>().resolve(true);
            }

            List<EmailOptsResponse.EmailOpt> opts = BCGson.getCustomGson().fromJson(array.toString(),
                    TypeToken.getParameterized(List.class, EmailOptsResponse.EmailOpt.class).getType());

            mController.setEmailOpts(opts);

            return new Promise<Boolean>().resolve(true);
        }
    }

    /**
     * With SOURCE retention the annotation is discarded at compile time. It declares no members or
     * allowed values, so it only marks level parameters and enforces nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioCacheSetting {
    }

}
