package com.mivevex.shared.platform;

import app.download.HttpRequest;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Provides some per-platform configuration values.
 */
public interface Configuration {

    boolean isLoggedIn();

    /**
     * @return the app's cache directory
     */
    File getCacheDirectory();

    /**
     * @return the tmp directory in the cache directory
     */
    File getTempDirectory();

    /**
     * Platform.setInstance loads BCLog.properties for any value but PRODUCTION, and BCGson applies
     * an extra builder step only for DEVELOPMENT.
     */
    enum Environment2 {
        PRODUCTION, PREVIEW,
        DEVELOPMENT,
    }

    /**
     * @return the currently configured environment.
     */
    Environment2 getEnvironment();

    /**
     * @return the external files directory
     */
    File getExternalDir();

    /**
     * Each platform carries a one-letter code that getTypeStr returns: "a" for Android, "i" for
     * iOS.
     */
    enum PlatformType {
        Android("a"), iOS("i"),
        ;

        PlatformType(String typeStr) {
            mTypeStr = typeStr;
        }

        private final String mTypeStr;

        public String getTypeStr() {
            return mTypeStr;
        }
    }

    /**
     * Platform stores its own PlatformType, passed to its constructor, independently of this
     * method.
     */
    PlatformType getPlatformType();

    /**
     * @return the app version code
     */
    int getVersionCode();

    long getAvailableStorage();

    /**
     * @return the variant name given at initialization
     */
    String getVariantName();

    String getValue(String key, int defaultValue);

    /**
     * @return true if the player queue carries over when playback moves between the local and
     * Cast players
     */
    boolean isPlaybackRestoreEnabled();

    /**
     * Possible session types
     */
    class Session {};
    /**
     * These session types have no members, so only the runtime type of a Session tells them apart.
     */
    class AuthSession extends Session {};
    class GuestSession extends Session {};
    /**
     * Interface for receiving the current token
     */
    interface TokenListener {
        void onTokenSuccess(String token);

        void onTokenFailure(Throwable e);
    }

    /**
     * Fetches the current token and reports it to the given listener.
     *
     * @param onTokenListener Callback to receive the token.
     */
    void fetchToken(TokenListener onTokenListener);

    /**
     * Sends a session event to the session observers
     * @param session
     */
    void sendSessionEvent(Session session);

    String encryptPayload(final String jsonObject, final byte[] sessionKey,
                          final String authKey, int bcsv);

    String signRequest(String urlPath, byte[] credentials, String method, int payload,
                       float timestamp);

    String resolveUrl(String urlPath);

    String encrypt(String rawText, byte[] key, String nonce);

    // Hidden-string code, left unwritten: the implementations throw UnsupportedOperationException.
    String getString(String key, Object args, String defaultString);

    String getQuantityString(String key, Object args, String defaultString, int quantity);

    String getFloatString(String key, Object args, String defaultString, int argIndex, float value);

    String deriveKey(String value);

    String deriveIndexedKey(String value, int index);

    /**
     * Adds an observer to the configuration object.
     */
    void addSessionObserver(Observer observer);

    /**
     * Interface for receiving and setting headers of network calls.
     */
    public interface HeadersListener {
        /**
         * Receives the incoming headers.
         *
         * @param headers Incoming headers.
         */
        void headersSet(Map<String, List<String>> headers);

        /**
         * Sets headers on a request before it is dispatched.
         *
         * @param requestToDispatch Request to dispatch.
         */
        void setHeaders(HttpRequest requestToDispatch);
    }

    /**
     * Called to listen for headers.
     *
     * @param headersListener Callback to receive headers.
     */
    void setHeadersListener(HeadersListener headersListener);

    /**
     * Per-device information.
     */
    class DeviceInfo {
        /**
         * All fields are final and set once in the constructor, so a DeviceInfo is a snapshot that
         * never changes after creation.
         */
        public final long versionCode;
        public final String versionName;
        public final String deviceModel;
        public final String osVersion;
        public final int sdkVersion;
        public final long screenWidth;
        public final long screenHeight;
        public final float screenDensity;

        public DeviceInfo(long versionCode, String versionName, String deviceModel, String osVersion, int sdkVersion, long screenWidth, long screenHeight, float screenDensity) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.deviceModel = deviceModel;
            this.osVersion = osVersion;
            this.sdkVersion = sdkVersion;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.screenDensity = screenDensity;
        }
    }

    /**
     * @return device info objects
     */
    DeviceInfo getDeviceInfo();

    /**
     * @return true if the current thread is the main thread
     */
    boolean isMainThread();

    /**
     * Reports an error.
     */
    void reportError(Throwable t);

    /**
     * Logs a message.
     */
    void logMessage(String message);

    void sendAccessibilitySettings(boolean isTellato);

    void deleteMessagingToken();

    void clearHttpCache();

    /**
     * Store headers in a platform-specific way.
     */
    void storeHeaders(Map<String,List<String>> headers);

    /**
     * Applies platform specific headers to a request.
     */
    void applyHeaders(HttpRequest requestConfig);
}
