/*
 * Holds the logged-in fan as static state, mirrors it into platform preferences, and sends the
 * current FanInfo to userObservable whenever it changes. The static initializer restores a saved
 * fan when the class loads, so getLoggedInFan can return a session before any login call.
 * setLoggedInFan handles both login and logout, while updateLoggedInFan refreshes the same
 * account. markActivated and markDeactivated flip the activation flag and notify, but they do not
 * save. The followers watermark and the app tab context live in their own preference keys and
 * never notify observers.
 */
package app.user;

import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import platform.Preferences;

/** Persistent storage for current user */
public class FanSession {

    /**
     * Observers get the current FanInfo after each set, update or activation change, and null
     * after a logout.
     */
    public static final WeakObservable userObservable = new WeakObservable("User.loggedInFan");

    /**
     * The synchronized methods read and write this under the class lock.
     */
    public static FanInfo loggedInFan;

    /**
     * Both flags are copied from setLoggedInFan's arguments on every call, including a logout with
     * a null fan.
     */
    public static boolean newLogin;
    public static boolean fromCache;

    static {
        loadFromPrefs();
    }

    public static synchronized FanInfo getLoggedInFan() {
        return loggedInFan;
    }

    public static WeakObservable getUserObservable() {
        return userObservable;
    }

    /**
     * Returns 0 when no watermark has been saved.
     */
    public static Long getFollowersWatermark() {
        Preferences prefs = Platform.getPreferences();
        return prefs.getLong("com.mivevex.user.followers_watermark", 0L);
    }

    /**
     * null is stored as 0, so it reads back as 0 rather than null.
     */
    public static void setFollowersWatermark(Long timestamp) {
        Preferences prefs = Platform.getPreferences();
        prefs.putLong("com.mivevex.user.followers_watermark", timestamp == null ?  0 : timestamp);
    }

    /**
     * Stored as a long and cast to int on read. Defaults to 0.
     */
    public static int getAppTabContext() {
        Preferences prefs = Platform.getPreferences();
        return (int) prefs.getLong("com.mivevex.user.app_tab_context", 0);
    }

    public static void setAppTabContext(int appTabContext) {
        Preferences prefs = Platform.getPreferences();
        prefs.putLong("com.mivevex.user.app_tab_context", appTabContext);
    }

    /**
     * With no current fan it logs an error and accepts the new one. With a current fan, a
     * different ID throws before any state changes. fan must not be null while a fan is logged in,
     * because getID is called on it.
     */
    public static synchronized void updateLoggedInFan(FanInfo fan) {
        if (loggedInFan == null) {
            BCLog.LOGIN_LOG.error("No logged in user to update, replacing with new user.");
        } else if (fan.getID() != loggedInFan.getID()) {
            throw new RuntimeException("Logged in user ID changed without first logging out");
        }
        loggedInFan = fan;
        saveToPrefs();
        userObservable.notifyObservers(loggedInFan);
    }

    public static synchronized void setLoggedInFan(FanInfo fan,
                                                   boolean newSignIn,
                                                   boolean fanFromCache) {
        // Logout path. It also stores the followers watermark as 0 so the next account does not
        // inherit it.
        if (fan == null) {
            newLogin = false;
            fromCache = false;
            setFollowersWatermark(null);
        } else if (loggedInFan != null)  {
            BCLog.LOGIN_LOG.error("Logged in user is already set to " + loggedInFan + ". Overwriting.");
        }
        loggedInFan = fan;
        newLogin = newSignIn;
        fromCache = fanFromCache;
        saveToPrefs();
        userObservable.notifyObservers(loggedInFan);
    }

    /**
     * Changes the shared FanInfo in place and notifies observers. saveToPrefs is not called here.
     */
    public static synchronized void markActivated() {
        if (loggedInFan == null) {
            throw new RuntimeException("No logged in user to update");
        }
        loggedInFan.setActivated(true);
        userObservable.notifyObservers(loggedInFan);
    }

    public static synchronized void markDeactivated() {
        if (loggedInFan == null) {
            throw new RuntimeException("No logged in user to update");
        }
        loggedInFan.setActivated(false);
        userObservable.notifyObservers(loggedInFan);
    }

    /**
     * A stored id of 0 means nothing is restored and loggedInFan is left as it was. Otherwise the
     * FanInfo is rebuilt from the profile keys and the service keys.
     */
    public static synchronized void loadFromPrefs() {
        Preferences prefs = Platform.getPreferences();
        long id = prefs.getLong("com.mivevex.user.fan_id", 0L);
        if (id != 0) {
            String username = prefs.getString("com.mivevex.user.name");
            FanInfo fan = new FanInfo(id, username);

            String fanName = prefs.getString("com.mivevex.user.fan_name");
            String primaryEmail = prefs.getString("com.mivevex.user.primary_email");
            Long imageID = prefs.getLong("com.mivevex.user.image_id", 0);
            String location = prefs.getString("com.mivevex.user.location");
            long bannerImageID = prefs.getLong("com.mivevex.user.banner_image_id", 0);
            boolean bandcampBanner = prefs.getBoolean("com.mivevex.user.banner_is_custom", false);
            String bio = prefs.getString("com.mivevex.user.bio");
            String website = prefs.getString("com.mivevex.user.website_url");
            fan.setProfileInfo(fanName, primaryEmail, imageID, location, bannerImageID, bandcampBanner, bio, website);

            long serviceId = prefs.getLong("com.mivevex.user.service_service_id", 0);
            long bandId = prefs.getLong("com.mivevex.user.service_band_id", 0);
            String bandName = prefs.getString("com.mivevex.user.service_band_name");
            long bandImageId = prefs.getLong("com.mivevex.user.service_band_image_id", 0);
            // A band image id of 0 becomes null here. The profile image id is passed on as 0
            // instead.
            fan.setServiceInfo(serviceId, bandId, bandName, bandImageId == 0 ? null : bandImageId);
            loggedInFan = fan;
        }
    }

    /**
     * When logged out, only fan_id is written, with null, and every other key keeps its previous
     * value. When logged in, each profile field is written, with null image ids stored as 0.
     */
    public static synchronized void saveToPrefs() {
        Preferences prefs = Platform.getPreferences();

        if (loggedInFan == null) {
            prefs.putString("com.mivevex.user.fan_id", null);
        } else {
            prefs.putLong("com.mivevex.user.fan_id", loggedInFan.getID());
            prefs.putString("com.mivevex.user.fan_name", loggedInFan.getName());
            prefs.putString("com.mivevex.user.name", loggedInFan.getUsername());
            Long imageID = loggedInFan.getImageID();
            prefs.putLong("com.mivevex.user.image_id", imageID != null ? imageID : 0);
            FanInfo.Location l = loggedInFan.getLocation();
            if (l == null) {
                prefs.putString("com.mivevex.user.location", null);
            } else {
                String locationText = l.getText();
                // Uses the location's display text and falls back to the raw value when that text
                // is null.
                String location = locationText == null ? l.getRaw() : locationText;
                prefs.putString("com.mivevex.user.location", location);
            }
            String primaryEmail = loggedInFan.getPrimaryEmail();
            // An empty email is stored as null, the same as a missing one.
            if (primaryEmail == null || primaryEmail.isEmpty()) {
                prefs.putString("com.mivevex.user.primary_email", null);
            } else {
                prefs.putString("com.mivevex.user.primary_email", primaryEmail);
            }
            Long bannerId = loggedInFan.getBannerImageID();
            prefs.putLong("com.mivevex.user.banner_image_id", bannerId != null ? bannerId : 0);
            prefs.putBoolean("com.mivevex.user.banner_is_custom", loggedInFan.isBannerCustom());
            prefs.putString("com.mivevex.user.bio", loggedInFan.getBio());
            prefs.putString("com.mivevex.user.website_url", loggedInFan.getWebsiteURL());

            FanInfo.BandService band = loggedInFan.getBandService();
            // With no band service, all four service keys are written as null. A missing band info
            // nulls only the name key and the image key.
            if (band == null) {
                prefs.putString("com.mivevex.user.service_service_id", null);
                prefs.putString("com.mivevex.user.service_band_id", null);
                prefs.putString("com.mivevex.user.service_band_name", null);
                prefs.putString("com.mivevex.user.service_band_image_id", null);
            } else {
                prefs.putLong("com.mivevex.user.service_service_id", band.getServiceId());
                prefs.putLong("com.mivevex.user.service_band_id", band.getBandID());
                FanInfo.BandService.Band info = band.getBandInfo();
                if (info == null) {
                    prefs.putString("com.mivevex.user.service_band_name", null);
                    prefs.putString("com.mivevex.user.service_band_image_id", null);
                } else {
                    prefs.putString("com.mivevex.user.service_band_name", info.getName());
                    if (info.getImageID() == null) {
                        prefs.putString("com.mivevex.user.service_band_image_id", null);
                    } else {
                        prefs.putLong("com.mivevex.user.service_band_image_id", info.getImageID());
                    }
                }
            }
        }
    }

}
