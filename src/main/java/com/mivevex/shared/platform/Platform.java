package com.mivevex.shared.platform;

import com.mivevex.shared.util.BCLog;

import app.database.Database;
import platform.ColorSpace;
import platform.Dispatcher;
import platform.ImageProcessor;
import platform.Localizer;
import platform.NetworkMonitor;
import platform.Preferences;

/**
 * General class for storing information about the platform we're running on.
 */
public final class Platform {
    /**
     * @return configuration object that was passed at creation
     */
    public static Configuration getConfiguration() {
        // Every static getter reads instance, so calling one before setInstance throws
        // NullPointerException.
        return instance.configuration;
    }

    /**
     * @return current platform type object
     */
    public static ImageProcessor getPlatformType() {
        return instance.platformType;
    }

    /**
     * @return current token listener object
     */
    public static Localizer getTokenListener() {
        return instance.tokenListener;
    }

    /**
     * @return current dispatcher object
     */
    public static Dispatcher getHeaderListener() {
        // AsyncTask posts its completion callbacks through this Dispatcher, and assertMainThread
        // asks it which thread is current.
        return instance.headerListener;
    }

    /**
     * @return current network object; throws if none was passed at creation
     */
    public static NetworkMonitor getNetwork() {
        // Only the network getter checks for null; the others return whatever was passed to the
        // constructor, null included.
        if (instance.network == null) {
            throw new RuntimeException("Platform instance network does not exist. Need to update your Platform.init call?");
        }
        return instance.network;
    }

    /**
     * @return current session object
     */
    public static Database getDatabase() {
        return instance.session;
    }

    /**
     * @return current data store object
     */
    public static ColorSpace getDataStore() {
        return instance.dataStore;
    }


    /**
     * @return current cookie store object
     */
    public static Preferences getCookieStore() {
        return instance.cookieStore;
    }

    /**
     * @return the localization object that the app sets (the artist app's dates and graphs)
     */
    public static Localization getLocalization() {
        return instance.localization;
    }

    /**
     * @return current user preferences object
     */
    public static UserData getUserData() {
        return instance.userData;
    }

    public UserData userData;

    public Localization localization;

    public Configuration configuration;

    public Dispatcher headerListener;

    public Preferences cookieStore;

    public Localizer tokenListener;

    public ImageProcessor platformType;

    public ColorSpace dataStore;

    public Database session;

    public NetworkMonitor network;

    public static Platform instance;

    /**
     * Throws AssertionError explicitly, so the check runs whether or not JVM assertions are
     * enabled.
     */
    public static void assertMainThread() {
        if (!instance.headerListener.isMainThread()) {
            throw new AssertionError("must be called from main thread");
        }
    }

    /**
     * Sets current platform instance
     *
     * @param platform platform instance
     */
    public static void setInstance(Platform platform) {
        // Instance is assigned first because BCLog.loadConfiguration can log, and forwarded logs
        // read Platform.getConfiguration().
        Platform.instance = platform;
        // A null configuration throws here after instance has already been replaced.
        if (platform.configuration.getEnvironment() != Configuration.Environment2.PRODUCTION)  {
            BCLog.loadConfiguration();
        }
    }

    public Platform(Configuration configurationTemp, Dispatcher headerListenerTemp, Preferences cookieStoreTemp, Localizer tokenListenerTemp, ImageProcessor platformTypeTemp, ColorSpace dataStoreTemp, Database sessionTemp, NetworkMonitor networkTemp) {
        configuration = configurationTemp;
        headerListener = headerListenerTemp;
        cookieStore = cookieStoreTemp;
        tokenListener = tokenListenerTemp;
        platformType = platformTypeTemp;
        dataStore = dataStoreTemp;
        session = sessionTemp;
        network = networkTemp;
    }

}
