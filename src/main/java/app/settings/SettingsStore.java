/*
 * Persists fan and app settings in the default SharedPreferences and pushes some of them into live
 * networking components. Construction reapplies the stored HTTP delay and upload config. It then
 * registers a bootstrap listener that saves the upload URL, signature and policy from each
 * bootstrap and applies them at once, and it observes app events so that a FlagHolder notification
 * clears the stored identity. JSON values are stored as their string form and parsed again on each
 * read. Email opt-ins live only in memory: fetchEmailOpts shares one pending request among
 * callers, and setEmailOpt changes one opt locally, sends it in the background and flips it back
 * if the send throws.
 */
package app.settings;

import api.Apis;
import api.Controllers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import app.model.FlagHolder;
import com.mivevex.android.root.BootstrapController;
import app.settings2.FanSettingsApi;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the BioDefaults getters from the stored identity keys and receives app events as an
 * Observer through update.
 */
public class SettingsStore implements Observer, BioDefaults {
    public static final BCLog log = BCLog.BANDCAMP_LOG;

    public final TellaTo app;
    public final SharedPreferences prefs;

    /**
     * The pending email opts fetch, or null when none is running; fetchEmailOpts hands it to
     * callers who arrive while it is pending and clears it once it completes.
     */
    public Promise<List<EmailOptsResponse.EmailOpt>> emailOptsPromise = null;
    /**
     * Last known email opt-ins, null until a fetch succeeds or setEmailOpts is called; volatile
     * because the background task in setEmailOpt may replace the list while other threads read it.
     */
    public volatile List<EmailOptsResponse.EmailOpt> emailOpts;

    public final BootstrapListener bootstrapListener;

    public SettingsStore() {
        app = TellaTo.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        bootstrapListener = new BootstrapListener(this);

        // applyStoredConfig is final, so no subclass override can run here before the subclass is
        // constructed; it runs before the listener is registered, so the stored values go out
        // before this listener can save new ones.
        applyStoredConfig();

        // Save the upload config received with each bootstrap.
        Controllers.getBootstrapController().addBootstrapListener(bootstrapListener);
        // Clear the identity when notified with a FlagHolder.
        TellaTo.appEvents.addObserver(this);
    }

    /**
     * Defaults for absent keys. Interface fields are implicitly public static final, so the two
     * sets are single shared instances, and the getters wrap them in new sets rather than handing
     * them out.
     */
    public interface DefaultPrefs {
        String defaultSubscriptionInfo = null;
        String defaultBandServiceInfo = null;
        Set<String> defaultIdentityEmails = new HashSet<>(0);
        Set<String> defaultDismissedBanners = new HashSet<>(0);
        String defaultUploadUrl = null;
        String defaultUploadSignature = null;
        String defaultUploadPolicy = null;
    }

    /**
     * Pushes persisted values into live components: the stored HTTP delay to the session API, and
     * the stored upload URL, signature and policy to the server info. The upload values are null
     * until saveUploadConfig has stored them.
     */
    public final void applyStoredConfig() {
        Apis.getSessionApi().setHttpDelay(getHttpDelay());

        if (!TextUtils.isEmpty("") && API.getEnvironment() == API.Environment2.PROD) {
            API.setBaseUrl("");
        }

        // Use the configured upload URL, signature, and policy.
        com.mivevex.artistapp.data.ServerInfo.applyServerInfo(new com.mivevex.artistapp.data.ServerInfo(getUploadUrl(), getUploadSignature(), getUploadPolicy(), Imager.getSiteRoot(), false));
    }

    public boolean isShowPodcastPlayerControls() {
        return prefs.getBoolean("showPodcastPlayerControls", false);
    }

    public void setShowPodcastPlayerControls(boolean flag) {
        putBoolean("showPodcastPlayerControls", flag);
    }

    public boolean isShowTrackVisibility() {
        return prefs.getBoolean("showTrackVisibility", false);
    }

    public void setShowTrackVisibility(boolean flag) {
        putBoolean("showTrackVisibility", flag);
    }

    public boolean isTrackCacheIndicators() {
        return prefs.getBoolean("trackCacheIndicators", false);
    }

    /**
     * Also writes the same flag to adminDefaultOn, so enabling cache indicators here turns that
     * default on too.
     */
    public void setTrackCacheIndicators(boolean flag) {
        putBoolean("trackCacheIndicators", flag);
        setAdminDefaultOn(flag);
    }

    /**
     * Returns the pending promise if there is one, so concurrent callers share a single request.
     * Otherwise it starts the call in the background, stores the opts through setEmailOpts in the
     * map step, and passes the list on.
     */
    public Promise<List<EmailOptsResponse.EmailOpt>> fetchEmailOpts(boolean force) {
        Promise<List<EmailOptsResponse.EmailOpt>> promise = emailOptsPromise;
        if (promise != null) {
            return promise;
        }

        // Assigning the chain before it completes is what lets a second call made during the fetch
        // get this same promise back.
        return emailOptsPromise = Promise.runAsync(new Callable<EmailOptsResponse>() {
                @Override
                public EmailOptsResponse call() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                    return FanSettingsApi.getInstance().getEmailOpts().call();
                }
            }).
            map(new Promise.Transformer<EmailOptsResponse, List<EmailOptsResponse.EmailOpt>>() {
                @Override
                public List<EmailOptsResponse.EmailOpt> transform(EmailOptsResponse response) {
                    // emailOpts is updated before the list is passed down the chain, so code
                    // chained after this step can already read it from the store.
                    refreshEmailOpts(SettingsStore.this, response.getOpts());
                    return response.getOpts();
                }
            }).
            addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    // Allow a new fetch once this one has completed.
                    assignEmailOptsPromise(SettingsStore.this, null);
                }
            });
    }

    /**
     * The private helpers below take the store explicitly; the anonymous classes in this file call
     * them with SettingsStore.this.
     */
    private void refreshEmailOpts(SettingsStore store, List<EmailOptsResponse.EmailOpt> opts) {
        store.setEmailOpts(opts);
    }

    private List<EmailOptsResponse.EmailOpt> assignEmailOpts(SettingsStore store, List<EmailOptsResponse.EmailOpt> opts) {
        store.emailOpts = opts;
        return opts;
    }

    private List<EmailOptsResponse.EmailOpt> getEmailOpts(SettingsStore store) {
        return store.emailOpts;
    }

    private Promise<List<EmailOptsResponse.EmailOpt>> assignEmailOptsPromise(SettingsStore store, Promise<List<EmailOptsResponse.EmailOpt>> promise) {
        store.emailOptsPromise = promise;
        return promise;
    }

    /**
     * Each put helper writes one key with apply(), which updates the in-memory preferences at once
     * and writes to disk in the background, so the getters here see the value immediately. A null
     * string removes the key, and the getter then returns its default.
     */
    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public final void putBoolean(String key, boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, flag);
        editor.apply();
    }

    public final void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public final void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * The fan's artist subscriptions as last saved, or null when none were saved or the stored
     * text does not parse.
     */
    public JSONArray getSubscriptionsJson() {
        String json = prefs.getString("subscriptions", null);
        try {
            return json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null argument removes the key, so getSubscriptionsJson returns null afterwards.
     */
    public void saveSubscriptionsJson(JSONArray subscriptions) {
        putString("subscriptions", subscriptions == null ? null : subscriptions.toString());
    }

    /**
     * The band service (artist subscription offer) as last saved, or null as for
     * getSubscriptionsJson.
     */
    public JSONObject getBandServiceJson() {
        String json = prefs.getString("band_service", null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * As with saveSubscriptionsJson, null removes the key.
     */
    public void saveBandServiceJson(JSONObject bandService) {
        putString("band_service", bandService == null ? null : bandService.toString());
    }

    /**
     * Persists the delay and applies it to the session API at once; applyStoredConfig applies the
     * stored value again whenever a store is constructed.
     */
    public void setHttpDelay(long value) {
        putLong("http_delay", value);
        Apis.getSessionApi().setHttpDelay(value);
    }

    /**
     * 0 when never set.
     */
    public long getHttpDelay() {
        return prefs.getLong("http_delay", 0);
    }

    public int getMaxNavDepth() {
        return prefs.getInt("max_nav_depth", 0);
    }

    /**
     * Writes 0, the same value getMaxNavDepth returns for an absent key.
     */
    public void resetNavDepth() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("max_nav_depth", 0);
        editor.apply();
    }

    /**
     * Read from the API instance, not from preferences.
     */
    public String getApiUrl() {
        return API.getInstance().getUrl();
    }

    /**
     * The three upload getters return null until saveUploadConfig has stored a value.
     */
    public String getUploadUrl() {
        return prefs.getString("uploadUrl", DefaultPrefs.defaultUploadUrl);
    }

    public String getUploadSignature() {
        return prefs.getString("uploadSignature", DefaultPrefs.defaultUploadSignature);
    }

    public String getUploadPolicy() {
        return prefs.getString("uploadPolicy", DefaultPrefs.defaultUploadPolicy);
    }

    /**
     * The Default getters implement BioDefaults from the stored identity keys. When a key is
     * absent, ids default to -1, text to the empty string and privacy to false.
     */
    @Override
    @Deprecated
    public long getDefaultId() {
        return prefs.getLong("identityID", -1);
    }

    @Deprecated
    public void setIdentityId(long id) {
        putLong("identityID", id);
    }

    @Override
    @Deprecated
    public long getDefaultImageId() {
        return prefs.getLong("identityImageID", -1);
    }

    @Deprecated
    public void setIdentityImageId(long id) {
        putLong("identityImageID", id);
    }

    @Override
    @Deprecated
    public long getDefaultBannerImageId() {
        return prefs.getLong("identityBannerImageId", -1);
    }

    @Deprecated
    public void setIdentityBannerImageId(long id) {
        putLong("identityBannerImageId", id);
    }

    @Override
    @Deprecated
    public String getDefaultName() {
        return prefs.getString("identityName", "");
    }

    @Deprecated
    public void setIdentityName(String value) {
        putString("identityName", value);
    }

    @Override
    @Deprecated
    public String getDefaultUsername() {
        return prefs.getString("identityUsername", "");
    }

    @Deprecated
    public void setIdentityUsername(String value) {
        putString("identityUsername", value);
    }

    @Override
    @Deprecated
    public String getDefaultBio() {
        return prefs.getString("identityBio", "");
    }

    @Deprecated
    public void setIdentityBio(String value) {
        putString("identityBio", value);
    }

    @Override
    @Deprecated
    public String getDefaultLocationName() {
        return prefs.getString("identityLocation", "");
    }

    @Deprecated
    public void setIdentityLocation(String value) {
        putString("identityLocation", value);
    }

    @Override
    @Deprecated
    public String getDefaultWebsite() {
        return prefs.getString("identityLink", "");
    }

    @Override
    @Deprecated
    public boolean isDefaultPrivate() {
        return prefs.getBoolean("privateFan", false);
    }

    @Deprecated
    public void setIdentityPrivate(boolean flag) {
        putBoolean("privateFan", flag);
    }

    @Override
    @Deprecated
    public Set<String> getDefaultPaypalEmails() {
        // Copies the stored set, because Android forbids modifying a set returned by getStringSet
        // and the default is a shared instance.
        return new HashSet<>(prefs.getStringSet("identityEmails", DefaultPrefs.defaultIdentityEmails));
    }

    @Deprecated
    public final void setIdentityEmails(Set<String> value) {
        putStringSet("identityEmails", value);
    }

    @Override
    @Deprecated
    public String getDefaultPrimaryEmail() {
        return prefs.getString("identityPrimaryEmail", "");
    }

    @Deprecated
    public final void setIdentityPrimaryEmail(String value) {
        putString("identityPrimaryEmail", value);
    }

    /**
     * Writes the values the getters return for absent keys: "" for text, -1 for ids, an empty
     * email set and false for privacy. setIdentityUsername(null) removes that key, which
     * getDefaultUsername also reads as "". The subscription count becomes 0 rather than its -1
     * default, and both JSON infos are removed.
     */
    public void clearIdentity() {
        setIdentityName("");
        setIdentityUsername(null);
        setIdentityId(-1);
        setIdentityImageId(-1);
        setIdentityEmails(new HashSet<String>(0));
        setIdentityPrimaryEmail("");
        setIdentityBio("");
        setIdentityLocation("");
        setIdentityPrivate(false);
        setIdentityBannerImageId(-1);
        setSubscriptionCount(0);
        setBandServiceInfo(null);
        setSubscriptionInfo(null);
    }

    /**
     * keyPrefix is stored under uploadUrl. All three values are persisted first and then applied
     * at once, building the same server info that applyStoredConfig builds from them at startup.
     */
    public void saveUploadConfig(String keyPrefix, String signature, String policy) {
        putString("uploadUrl", keyPrefix);
        putString("uploadSignature", signature);
        putString("uploadPolicy", policy);

        // Apply the setting now
        com.mivevex.artistapp.data.ServerInfo.applyServerInfo(new com.mivevex.artistapp.data.ServerInfo(keyPrefix, signature, policy, Imager.getSiteRoot(), false));
    }

    /**
     * @return A copy of the dismissed banners, never a null set.
     */
    public Set<String> getDismissedBanners() {
        // Returns a copy, so callers may change it; as with the identity emails, the set Android
        // returns must not be modified.
        return new HashSet<>(prefs.getStringSet("dismissedBanners", DefaultPrefs.defaultDismissedBanners));
    }

    /**
     * @param value Pass a null or empty value to clear.
     */
    public void setDismissedBanners(Set<String> value) {
        putStringSet("dismissedBanners", value == null ? new HashSet<String>(0) : value);
    }

    /**
     * Read-modify-write on a copy: adding a key that is already present leaves the set unchanged,
     * and the whole set then replaces the stored one.
     */
    public void addDismissedBanner(String bannerTextKey) {
        Set<String> banners = getDismissedBanners();
        banners.add(bannerTextKey);
        setDismissedBanners(banners);
    }

    public final void setAdminDefaultOn(boolean isDefaultOn) {
        putBoolean("adminDefaultOn", isDefaultOn);
    }

    /**
     * Called through TellaTo.appEvents; any FlagHolder argument wipes the stored identity, and
     * every other argument is ignored.
     */
    @Override
    public void update(Observable observable, Object object) {
        if (object instanceof FlagHolder) {
            clearIdentity();
        }
    }

    /**
     * -1 means never saved, which keeps it distinct from the 0 that clearIdentity writes.
     */
    public long getSubscriptionCount() {
        return prefs.getLong("subscriptionCount", -1);
    }

    public void setSubscriptionCount(long value) {
        putLong("subscriptionCount", value);
    }

    public void setBandAlbumCount(long value) {
        putLong("bandcamp_album_count", value);
    }

    public void setBandTrackCount(long value) {
        putLong("bandcamp_track_count", value);
    }

    /**
     * Null when the key is absent; unlike getSubscriptionsJson, a parse failure is logged before
     * null is returned.
     */
    public JSONArray getSubscriptionInfo() {
        String subsInfo = prefs.getString("subscriptionInfo", DefaultPrefs.defaultSubscriptionInfo);
        if (subsInfo == null) {
            return null;
        }

        try {
            return new JSONArray(subsInfo);
        } catch (JSONException e) {
            log.errorException(e, "Error parsing subscription info.");
            return null;
        }
    }

    /**
     * Null removes the key, so getSubscriptionInfo returns null afterwards.
     */
    public void setSubscriptionInfo(JSONArray info) {
        if (info != null) {
            putString("subscriptionInfo", info.toString());
        } else {
            putString("subscriptionInfo", null);
        }
    }

    /**
     * Same handling of an absent key and of a parse failure as getSubscriptionInfo.
     */
    public JSONObject getBandServiceInfo() {
        String bandServiceInfo = prefs.getString("bandServiceInfo", DefaultPrefs.defaultBandServiceInfo);
        if (bandServiceInfo == null) {
            return null;
        }

        try {
            return new JSONObject(bandServiceInfo);
        } catch (JSONException e) {
            log.errorException(e, "Error parsing band service info.");
            return null;
        }
    }

    public void setBandServiceInfo(JSONObject bandServiceInfo) {
        if (bandServiceInfo != null) {
            putString("bandServiceInfo", bandServiceInfo.toString());
        } else {
            putString("bandServiceInfo", null);
        }
    }

    /**
     * Replaces the in-memory list only; nothing is persisted or sent to the server.
     */
    public final void setEmailOpts(List<EmailOptsResponse.EmailOpt> opts) {
        this.emailOpts = opts;
    }

    /**
     * Optimistic update that does nothing until opts exist. It changes the local list at once,
     * then sends only this key on a background task. If the request throws, the key is set to
     * !value in whatever list is current then. Example: setting a key to true shows true
     * immediately, and a failed request leaves it false.
     */
    public void setEmailOpt(String key, boolean value) {
        if (emailOpts == null) {
            return;
        }

        emailOpts = EmailOptsResponse.EmailOpt.setOpt(emailOpts, key, value);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FanSettingsApi.getInstance().updateEmailOptStates(Collections.singletonMap(key, value)).call();
                } catch (Exception e) {
                    getLog().errorException(e, "error setting opts");
                    assignEmailOpts(SettingsStore.this, EmailOptsResponse.EmailOpt.setOpt(getEmailOpts(SettingsStore.this), key, !value));
                }
            }
        });
    }

    public static class BootstrapListener implements BootstrapController.BootstrapListener {
        public final SettingsStore settings;

        public BootstrapListener(SettingsStore settings) {
            this.settings = settings;
        }

        /**
         * Resolves false when the response has no upload info or no params. Otherwise it resolves
         * true, including for a null response and for a response missing the URL, Signature or
         * Policy, in which case nothing is saved.
         */
        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse bootstrapResponse) {
            BCLog.DATA_LOG.debug("ServerInfo bootstrap listener, received.");

            if (bootstrapResponse != null) {
                // Upload info
                ServerInfo.UploadInfo uploadInfo = bootstrapResponse.getServerInfo().getUploadInfo();
                if (uploadInfo == null) {
                    BCLog.DATA_LOG.debug("ServerInfo bootstrap listener, finished.");
                    return new Promise<Boolean>().resolve(false);
                }

                String keyPrefix = uploadInfo.getURLWithoutProtocol();

                uploadInfo.getType();

                // Params
                Map<String, String> params = uploadInfo.getParams();
                if (params == null) {
                    BCLog.DATA_LOG.debug("ServerInfo bootstrap listener, finished.");
                    return new Promise<Boolean>().resolve(false);
                }

                String signature = params.get("Signature");

                String policy = params.get("Policy");

                // Saves only a complete set, so this listener writes all three values together or
                // none of them; for example, params with Signature but no Policy save nothing and
                // still resolve true.
                if (keyPrefix != null && signature != null && policy != null) {
                    settings.saveUploadConfig(keyPrefix, signature, policy);
                }
            }

            BCLog.DATA_LOG.debug("ServerInfo bootstrap listener, finished.");

            return new Promise<Boolean>().resolve(true);
        }
    }

    /**
     * Static accessor used by the background Runnable in setEmailOpt.
     */
    private static BCLog getLog() {
        return log;
    }
}
