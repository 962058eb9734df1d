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
     * @return current image processor object
     */
    public static ImageProcessor getImageProcessor() {
        return instance.imageProcessor;
    }

    /**
     * @return current localizer object
     */
    public static Localizer getLocalizer() {
        return instance.localizer;
    }

    /**
     * @return current dispatcher object
     */
    public static Dispatcher getDispatcher() {
        // AsyncTask posts its completion callbacks through this Dispatcher, and assertMainThread
        // asks it which thread is current.
        return instance.dispatcher;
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
     * @return current database object
     */
    public static Database getDatabase() {
        return instance.database;
    }

    /**
     * @return current color space object
     */
    public static ColorSpace getColorSpace() {
        return instance.colorSpace;
    }


    /**
     * @return current preferences object
     */
    public static Preferences getPreferences() {
        return instance.preferences;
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

    public Dispatcher dispatcher;

    public Preferences preferences;

    public Localizer localizer;

    public ImageProcessor imageProcessor;

    public ColorSpace colorSpace;

    public Database database;

    public NetworkMonitor network;

    public static Platform instance;

    /**
     * Throws AssertionError explicitly, so the check runs whether or not JVM assertions are
     * enabled.
     */
    public static void assertMainThread() {
        if (!instance.dispatcher.isMainThread()) {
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

    public Platform(Configuration configurationTemp, Dispatcher dispatcherTemp, Preferences preferencesTemp, Localizer localizerTemp, ImageProcessor imageProcessorTemp, ColorSpace colorSpaceTemp, Database databaseTemp, NetworkMonitor networkTemp) {
        configuration = configurationTemp;
        dispatcher = dispatcherTemp;
        preferences = preferencesTemp;
        localizer = localizerTemp;
        imageProcessor = imageProcessorTemp;
        colorSpace = colorSpaceTemp;
        database = databaseTemp;
        network = networkTemp;
    }

}
