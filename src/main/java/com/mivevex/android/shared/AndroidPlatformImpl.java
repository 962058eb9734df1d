/*
 * Wires Android services into the shared Platform. initialize first stores the application
 * provider, then builds the configuration, main-thread scheduler, encrypted key-value store,
 * locale formatter, bitmap helper, color converter, SQLite wrapper and network monitor, hands them
 * to Platform.install, and finally installs the HTTP response cache. The order matters: most
 * components reach the Application through the static provider while they are being constructed,
 * and the cache setup reads the installed configuration. ConfigurationAndroid also owns the
 * session observable, the header listeners and the dark-mode flag, and it keeps that flag in step
 * with process lifecycle callbacks.
 */
package com.mivevex.android.shared;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFormatException;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.accessibility.AccessibilityManager;

import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.TrackerAPI;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Android-specific bits for initializing Shared. */
public final class AndroidPlatformImpl {

    /**
     * Supplies the Application on demand; every context lookup in this file goes through
     * getCurrentApplication, which calls this interface.
     */
    public interface ApplicationProvider {
        Application provideApplication();
    }

    /**
     * Stays null until initialize runs, so any earlier call to getCurrentApplication or
     * getApplication throws NullPointerException.
     */
    public static ApplicationProvider applicationProvider;

    /** Android initialization function. */
    public static void initialize(ApplicationProvider provider,
                                  String buildType,
                                  String variantName,
                                  int buildNumber,
                                  String dbName) {
        // Must be assigned before the constructors below run, because SecurePreferences,
        // DatabaseHelper and NetworkMonitor all fetch the Application during construction.
        applicationProvider = provider;

        // The Platform constructor takes the components in this positional order.
        // ConfigurationAndroid is built first and also registers its lifecycle observer at that
        // point.
        Platform.install(new Platform(
                new ConfigurationAndroid(buildType, variantName, buildNumber),
                new MainThreadScheduler(),
                new SecurePreferences(getCurrentApplication()),
                new LocaleFormatter(),
                new BitmapHelper(),
                new ColorConverter(),
                new DatabaseHelper(getCurrentApplication(), dbName),
                new NetworkMonitor()
        ));

        // Runs after Platform.install because installHttpCache asks Platform.getConfiguration()
        // for the cache directory.
        installHttpCache();
    }

    /** Configuration implementation for Android. */
    public static class ConfigurationAndroid implements Configuration {

        /**
         * Set once by the constructor from the build-type string and never reassigned.
         */
        public final BuildType buildType;
        public final int buildNumber;
        /**
         * Changed only by the lifecycle observer registered in the constructor. isDarkMode returns
         * it as it stands.
         */
        public boolean darkMode = false;

        /**
         * True only when the UiModeManager reports mode type 3. The lifecycle callbacks below use
         * it to decide which of them sends session events.
         */
        public static boolean isNightMode(Context context) {
            UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            return (uiManager.getCurrentModeType() == 3);
        }

        @Override
        public String getVariantName() {
            return variantName;
        }

        public final String variantName;

        /**
         * Session events from sendSessionEvent go to observers registered through
         * addSessionObserver.
         */
        public com.mivevex.shared.util.NamedObservable observable = new com.mivevex.shared.util.NamedObservable("session");
        /**
         * Being a set, it keeps a listener only once even if it is added twice, and the two notify
         * methods visit listeners in no defined order.
         */
        public HashSet<HeaderListener> listeners = new HashSet<>(5);

        /**
         * The three parts, joined after a leading "H" and a size suffix, form the Mac algorithm
         * names used by the hash methods below.
         */
        public static String hashPartM = "m";
        public static String hashPartAc = "ac";
        public static String hashPartS = "S";

        /**
         * Computes an HMAC over the UTF-8 path followed by the raw body, keyed by the UTF-8 bytes
         * of the buildType argument (not the field). It returns the digest as a hex string, or an
         * empty string if the algorithm or key is rejected.
         */
        public final String computeHmac(String path, byte[] body, String buildType, String algorithm) {
            String result = "";
            try {
                Mac mac = Mac.getInstance(algorithm);
                mac.init(new SecretKeySpec(buildType.getBytes("UTF-8"), algorithm));

                byte[] pathBytes = path.getBytes("utf-8");
                byte[] dataBytes = pathBytes;

                // With no body the path bytes are hashed alone. Otherwise both are joined, e.g. a
                // 2-byte path and a 3-byte body give a 5-byte message with the path first.
                if (body != null) {
                    dataBytes = new byte[pathBytes.length + body.length];
                    System.arraycopy(pathBytes, 0, dataBytes, 0, pathBytes.length);
                    System.arraycopy(body, 0, dataBytes, pathBytes.length, body.length);
                }

                byte[] hash = mac.doFinal(dataBytes);

                result = encoding.StringTransforms.toHex(hash);

            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                // The error is only logged, so callers see the empty result string instead of an
                // exception.
                BCLog.net.debug("hashing error");
            }
            return result;
        }

        /**
         * Joins the reversed first literal with the second literal as written.
         */
        public final String saltPartOne() {
            return new StringBuilder("MF5yONmGN98zmdRZhbRDiwiTv52zJQCxGIdPhuGg9PQ5IzP3CKq6xFUdAluDOlY1")
                    .reverse().toString() + "vqcGAbRi3vrBD6vbwQriX2PSs9iRfWpcG4kn9mlPbwQRjWVAtiwb5PMKNTcuuY92";
        }

        /**
         * Built the same way as saltPartOne, from its own pair of literals.
         */
        public final String saltPartTwo(int modifier) {
            return new StringBuilder("F2klFqsVfSbKrZ3ph5IjMQ8r7qKku1ofc2Mzp39IIg0RP9R9SoZjlivPp7sCA5Q5")
                    .reverse().toString() + "TNER82FIHkFGaajaReNDryho0gbiPyTFV9KsSt5OucVPGIYwZmYKQPzXTSWHSBf7";
        }

        /**
         * Maps the build-type string to a BuildType, then registers a process-wide lifecycle
         * observer that sends session events and updates darkMode.
         */
        public ConfigurationAndroid(String buildType, String variantName, int buildNumber) {
            this.buildNumber = buildNumber;
            this.variantName = variantName;

            // Only the listed labels are accepted. Any other string throws, which fails initialize
            // before Platform.install runs.
            switch (buildType) {
                case "release":
                    this.buildType = BuildType.PRODUCTION;
                    break;

                case "debug":
                    this.buildType = BuildType.DEVELOPMENT;
                    break;

                case "hockeyapp":
                case "hockey":
                    this.buildType = BuildType.PREVIEW;
                    break;

                default:
                    throw new RuntimeException("Unrecognized BuildConfig.BUILD_TYPE: " + buildType);
            }

            // ProcessLifecycleOwner reports the whole app moving between foreground and
            // background, not single activities. The three callbacks that do anything split their
            // work on isNightMode.
            androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(new androidx.lifecycle.DefaultLifecycleObserver() {
                @Override
                public void onDestroy(androidx.lifecycle.LifecycleOwner owner) { }

                @Override
                public void onPause(androidx.lifecycle.LifecycleOwner owner) { }

                // Sends SessionEnded and clears darkMode only when isNightMode is false; in the
                // other mode nothing happens on stop.
                @Override
                public void onStop(androidx.lifecycle.LifecycleOwner owner) {
                    if (!isNightMode(getApplication().getBaseContext())) {
                        sendSessionEvent(new SessionEnded());
                        darkMode = false;
                    }
                }
                @Override
                public void onResume(androidx.lifecycle.LifecycleOwner owner) {
                    if (!isNightMode(getApplication().getBaseContext())) {
                        sendSessionEvent(new SessionStarted());
                        darkMode = true;
                    }
                }

                @Override
                public void onStart(androidx.lifecycle.LifecycleOwner owner) {
                    // The mirror case of onResume: it acts only when isNightMode is true, so for a
                    // given mode just one of the two callbacks sends SessionStarted.
                    if (isNightMode(getApplication().getBaseContext())) {
                        sendSessionEvent(new SessionStarted());
                        darkMode = true;
                    }
                }

                @Override
                public void onCreate(androidx.lifecycle.LifecycleOwner owner) { }
            });
        }

        // region Configuration

        @Override
        public boolean isDarkMode() {
            return darkMode;
        }

        @Override
        public PlatformType getPlatformType() {
            return PlatformType.Android;
        }

        @Override
        public BuildType getBuildType() {
            return buildType;
        }

        @Override
        public int getBuildNumber() {
            return buildNumber;
        }

        @Override
        public String hashSha256(String path, byte[] postData, String buildType, int version) {
            // The suffix depends on whether version is non-negative. The full name is assembled
            // from the static parts and passed to computeHmac as the Mac algorithm.
            String hashSize = "HA" + (version >= 0 ? 256 : "HAHAHA");
            return this.computeHmac(path, postData, buildType, "H" + hashPartM + hashPartAc + hashPartS + hashSize);
        }

        @Override
        public String hashSha1(String path, byte[] postData, String buildType) {
            // Same scheme as hashSha256 but with a fixed suffix, so no version argument is needed.
            return this.computeHmac(path, postData, buildType, "H" + hashPartM + hashPartAc + hashPartS + "HA1");
        }

        @Override
        public String hashSha512(String path, byte[] postData, String buildType, int version, float app_version) {
            // Same pattern as hashSha256, with the 512 suffix for non-negative versions.
            String hashSize = "HA" + (version >= 0 ? 512 : "HEHEHE");

            return this.computeHmac(path, postData, buildType, "H" + hashPartM + hashPartAc + hashPartS + hashSize);
        }

        @Override
        public String getSecondarySalt(String path, int version) {
            // Rotates the salt left by a path-dependent amount and passes both forms to scramble.
            // For example, a salt "abcdef" with a shift of 2 gives end "ab", start "cdef" and a
            // rotated "cdefab".
            String salt = saltPartTwo(version);

            int shiftAmount = encoding.Checksums.of(path);
            // substring throws StringIndexOutOfBoundsException if the checksum is negative or
            // longer than the salt.
            String end = salt.substring(0, shiftAmount);
            String start = salt.substring(shiftAmount);

            return encoding.StringTransforms.scramble(salt, start + end, 0, 0.0f);
        }

        @Override
        public String getPrimarySalt(String path) {
            String salt = saltPartOne();

            // For a non-negative checksum this gives 0 to 3 passes, e.g. a checksum of 5 gives 15
            // % 4 = 3. A negative checksum gives a zero or negative count, Java's remainder
            // keeping the sign, so the loop does not run.
            int iterations = (encoding.Checksums.of(path) * 3) % 4;
            for (int i = 0; i < iterations; i++) {

                // Integer division already floors, so for an odd length the second half is one
                // character longer.
                int shiftPoint = (int) Math.floor(salt.length() / 2);
                String start = salt.substring(0, shiftPoint);
                String end = salt.substring(shiftPoint, salt.length());

                start = new StringBuilder(start).reverse().toString();
                // Each half is reversed and only the second is upper-cased, e.g. "abcdef" becomes
                // "cba" + "FED" = "cbaFED" before scramble.
                end = new StringBuilder(end).reverse().toString().toUpperCase();

                // The salt fed to the next pass is the scrambled result, so the passes compound.
                salt = encoding.StringTransforms.scramble(salt, start + end, 0);
            }

            return salt;
        }

        @Override
        public File getFilesDirectory() {
            File dir = getApplication().getExternalFilesDir(null);
            // Fall back to internal storage, then to the cache, when a directory is missing or not writable.
            if (dir == null || !dir.exists() || ! dir.canWrite()) {
                dir = getApplication().getFilesDir();
                if (dir == null || !dir.exists() || ! dir.canWrite()) {
                    // The cache directory is the last resort and is returned without the existence
                    // or write checks applied above.
                    dir = getApplication().getCacheDir();
                }
            }
            return dir;
        }

        @Override
        public long getAvailableStorage() {
            // Measured on the filesystem of whichever directory getFilesDirectory picked, so the
            // figure changes if the fallback changes.
            return Utils.getAvailableBytes(getFilesDirectory().getPath());
        }

        @Override
        public long getTotalStorage() {
            return Utils.getTotalBytes(getFilesDirectory().getPath());
        }

        @Override
        public boolean isNativeApp() {
            return true;
        }

        @Override
        public File getCacheDirectory() {
            try {
                // External storage can be unavailable, in which case the call returns null and the
                // internal cache is used.
                File dir = getApplication().getExternalCacheDir();
                if (dir == null) {
                    dir = getApplication().getCacheDir();
                }
                return dir;
            } catch (ArrayIndexOutOfBoundsException e) {
                // The same internal cache fallback covers ArrayIndexOutOfBoundsException thrown
                // from the external lookup.
                return getApplication().getCacheDir();
            }
        }

        @Override
        public File getTempDirectory() {
            // Only builds the path; the directory is not created here.
            return new File(getCacheDirectory(), "tmp");
        }

        @Override
        public void clearHttpCache() {
            HttpResponseCache installed = HttpResponseCache.getInstalled();
            if (installed != null) {
                try {
                    // HttpResponseCache.delete both uninstalls the cache and removes its files,
                    // which is why a fresh cache has to be installed afterwards.
                    installed.delete();
                } catch (IOException e) {
                    BCLog.http.logWarning(e, "failed to delete http response cache");
                }
            }
            // Runs even if deletion failed, so the app still ends with a cache installed at the
            // same location.
            reinstallHttpCache();
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            Context context = getApplication().getApplicationContext();

            PackageInfo packageInfo;
            try {
                // Any failure leaves packageInfo null, and the fields below fall back to version
                // code 0 and the name "unknown".
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                BCLog.system.logError(e, "Exception getting build info");
                packageInfo = null;
            }

            long appVersion = (packageInfo == null) ? 0 : packageInfo.versionCode;
            @SuppressWarnings("ConstantConditions")
            String appVersionName = (packageInfo == null) ? "unknown" : packageInfo.versionName;
            String userDevice;
            try {
                // The brand is shown in parentheses only when it differs from the manufacturer
                // ignoring case. For example, manufacturer "Acme", brand "Zed" and model "X1" give
                // "Acme (Zed) X1", while brand "acme" gives "Acme X1".
                if (android.os.Build.BRAND != null && !android.os.Build.BRAND.isEmpty() && !android.os.Build.BRAND.toLowerCase().equals(android.os.Build.MANUFACTURER.toLowerCase())) {
                    userDevice = android.os.Build.MANUFACTURER + " (" + android.os.Build.BRAND + ") " + android.os.Build.MODEL;
                } else {
                    userDevice = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
                }
            } catch (Exception e) {
                // Covers a null manufacturer too, since toLowerCase on it throws inside this try
                // block.
                BCLog.system.logError(e, "Exception getting device info");
                userDevice = "unknown";
            }
            String userOS = android.os.Build.VERSION.RELEASE;
            int userOSSDK = android.os.Build.VERSION.SDK_INT;

            // Pixel sizes come from the application context's current display metrics, so they can
            // differ with orientation.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            long deviceResX = displayMetrics.widthPixels;
            long deviceResY = displayMetrics.heightPixels;
            float deviceDensity = displayMetrics.density;

            return new DeviceInfo(appVersion, appVersionName, userDevice, userOS, userOSSDK, deviceResX, deviceResY, deviceDensity);
        }

        @Override
        public void sendAccessibilitySettings(boolean allow) {
            Context context = getApplication().getApplicationContext();
            if (context == null) { return; }

            // Defaults to 1.0, the normal text size, when the system has no font-scale setting.
            float scale = 1.0f;
            try {
                scale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
            } catch (Settings.SettingNotFoundException e) { }

            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Touch exploration being enabled is what the code passes on as the screen-reader
            // flag.
            boolean accessibility = accessibilityManager.isEnabled();
            boolean hasScreenReaderEnabled = accessibilityManager.isTouchExplorationEnabled();

            // The allow flag is passed through unchanged alongside the measured values.
            TrackerAPI.getInstance().trackAccessibilitySettings(allow, scale, accessibility, hasScreenReaderEnabled);
        }

        @Override
        public void addSessionObserver(Observer observer) {
            observable.subscribe(observer);
        }

        @Override
        public void sendSessionEvent(SessionEvent event) {
            BCLog.session.debug("sendSessionEvent", event.getClass().getSimpleName());
            // The event class's simple name is logged before observers are notified.
            observable.notifyObservers(event);
        }

        @Override
        public void addHeaderListener(HeaderListener observer) {
            listeners.add(observer);
        }

        @Override
        public void notifyHeadersSet(Map<String, List<String>> headers) {
            // Forwards the full header map to every registered listener.
            for (HeaderListener listener : listeners) {
                listener.headersSet(headers);
            }
        }

        @Override
        public void notifySetHeaders(http.HeaderMap headers) {
            // Gives every listener the same HeaderMap to add its own headers to.
            for (HeaderListener listener : listeners) {
                listener.setHeaders(headers);
            }
        }

        @Override
        public void setCrashUserId(String userID) {
            // Tags later crash reports with this user id.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(userID);
        }

        @Override
        public void recordException(Throwable throwable) {
            // Sends a non-fatal report to Crashlytics.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
        }

        @Override
        public void fetchMessagingToken(final TokenCallback callback) {
            // The token is requested only for logged-in users. Each path through this method ends
            // in exactly one call to onTokenSuccess or onTokenFailure.
            if (Login.getInstance().isLoggedIn()) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        // A failed task may carry no exception, so a RuntimeException stands in to
                        // keep onTokenFailure from receiving null.
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if (e == null) {
                                e = new RuntimeException("unknown error fetching messaging token");
                            }
                            BCLog.security.error(e);
                            callback.onTokenFailure(e);
                            return;
                        }

                        String token = task.getResult();
                        // A successful task with a null result is treated as a failure rather than
                        // passing null to onTokenSuccess.
                        if (token != null) {
                            BCLog.security.debug("returning messaging token");
                            callback.onTokenSuccess(token);
                        } else {
                            Exception e = new NullPointerException("null messaging token received");
                            BCLog.security.error(e);
                            callback.onTokenFailure(e);
                        }
                    }
                });
            } else {
                // Fails at once, without contacting the messaging service.
                callback.onTokenFailure(new NotLoggedInException());
            }
        }

        @Override
        public void deleteMessagingToken() {
            // Fire-and-forget: there is no callback, and a failure is only logged.
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Exception e = task.getException();
                        if (e == null) {
                            e = new RuntimeException("unknown error deleting messaging token");
                        }
                        BCLog.security.error(e);
                    }
                }
            });
        }
    }

    public static void installHttpCache() {
        try {
            // The cache size is capped at 40,000,000 bytes. Installing over an existing cache
            // replaces it, and an I/O failure only logs a warning.
            HttpResponseCache.install(Platform.getConfiguration().getCacheDirectory(), 40000000);
        } catch (IOException e) {
            BCLog.http.logWarning(e, "Failed to install HTTP response disk cache");
        }
    }

    /**
     * Shares the install path, so clearHttpCache restores the same directory and size.
     */
    public static void reinstallHttpCache() {
        installHttpCache();
    }

    public static Application getApplication() {
        return getCurrentApplication();
    }

    /**
     * Key-value store on private SharedPreferences. Its secure methods encrypt with an AES key
     * held in the Android keystore under a fixed alias, and fall back to cleartext when no key
     * could be set up.
     */
    public static class SecurePreferences implements platformapi.KeyValueStore {
        public final SharedPreferences prefs;
        public SecretKey secretKey;

        public SecurePreferences(Context context) {
            // MODE_PRIVATE limits the preferences file to this app.
            this.prefs = context.getSharedPreferences("bandcamp", Context.MODE_PRIVATE);
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The Android keystore takes no input stream or password, hence load(null).
                keyStore.load(null);

                // Reuses the key stored under the alias if present; otherwise, or if the entry is
                // not a secret key, a new key is generated.
                if (keyStore.containsAlias("bandcamp")) {
                    // Load existing key
                    KeyStore.Entry entry = keyStore.getEntry("bandcamp", null);
                    if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                        Log.e("bandcamp", "KeyStore entry for \"bandcamp\" was not a SecretKeyEntry; generating a new one");
                        this.secretKey = generateSecretKey();
                    } else {
                        Log.i("bandcamp", "Retrieved secret key for secure token storage from AndroidKeyStore");
                        this.secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                    }
                } else {
                    this.secretKey = generateSecretKey();
                }
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException | NoSuchProviderException | InvalidAlgorithmParameterException | ParcelFormatException e) {
                // Leaving secretKey null switches both getSecureString and putSecureString to
                // their cleartext branches for the life of this object.
                this.secretKey = null;
                Log.e("bandcamp", "Failed to initialize key store for secure prefs storage; oauth tokens will be stored in cleartext.", e);

            }
        }

        /**
         * KeyGenParameterSpec and the keystore AES generator need API 23, hence the target
         * annotation.
         */
        @TargetApi(23)
        public final SecretKey generateSecretKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
            Log.i("bandcamp", "Generating secret key for secure token storage");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // The key can only be used for AES/CBC with PKCS7 padding, which must match the cipher
            // string in getSecureString and putSecureString.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    "bandcamp",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();

            keyGenerator.init(keyGenParameterSpec);
            return keyGenerator.generateKey();
        }


        @Override
        public String getString(String key) {
            // Returns null when the key is absent.
            return prefs.getString(key, null);
        }

        @Override
        public void putString(String key, String value) {
            SharedPreferences.Editor edit = prefs.edit();
            // Writing null removes the key instead of storing a null value, so a later getString
            // returns null.
            if (value == null) {
                edit.remove(key);
            } else {
                edit.putString(key, value);
            }
            // apply updates the in-memory values at once and writes to disk in the background
            // without reporting errors.
            edit.apply();
        }

        @Override
        public void putLong(String key, long value) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, value);
            edit.apply();
        }

        @Override
        public void putBoolean(String key, boolean value) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.apply();
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return prefs.getLong(key, defaultValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return prefs.getBoolean(key, defaultValue);
        }

        @Override
        public String getSecureString(String key) {
            // The ciphertext and its IV live under two keys: the given key and the key with "_IV"
            // appended.
            String encString = getString(key);
            String ivString = getString(key + "_IV");

            // This branch returns the stored text as is, which is the plain value written by the
            // cleartext path of putSecureString.
            if (encString == null || ivString == null || secretKey == null) {
                // Missing the key, or no secret key; return what we have, even though it won't be decrypted or encrypted
                BCLog.security.warn("Reading secure key", key, "in cleartext");
                return encString;
            }

            // The flags must match the ones used when encoding in putSecureString or decoding
            // gives different bytes.
            byte[] enc = Base64.decode(encString, Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] iv = Base64.decode(ivString, Base64.NO_WRAP | Base64.NO_PADDING);

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

                byte[] decrypted = cipher.doFinal(enc);
                return new String(decrypted, Charset.forName("UTF-8"));
            } catch (NoSuchAlgorithmException | IllegalArgumentException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
                BCLog.security.error(e, "Error reading key:", key);
                // Any decryption failure, such as a different key or damaged data, yields null
                // instead of throwing.
                return null;
            }
        }

        @Override
        public void putSecureString(String key, String value) {
            // A null value goes through putString, which removes the main key. A missing secret
            // key stores the value unencrypted.
            if (value == null || secretKey == null) {
                BCLog.security.warn("Writing secure key", key, "in cleartext");
                putString(key, value);
                return;
            }

            byte[] iv;

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // No IV is supplied, so the cipher generates a random one. It is read back next
                // and stored so getSecureString can decrypt.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                iv = cipher.getIV();
                byte[] data = value.getBytes("UTF-8");
                byte[] enc = cipher.doFinal(data);

                // Ciphertext and IV are saved by two separate putString calls, each with its own
                // apply.
                putString(key, Base64.encodeToString(enc, Base64.NO_WRAP | Base64.NO_PADDING));
                putString(key + "_IV", Base64.encodeToString(iv, Base64.NO_WRAP | Base64.NO_PADDING));
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException e) {
                // On failure nothing is written, so any earlier value under the key stays in
                // place.
                BCLog.security.error(e, "Error writing key:", key);
            }
        }
    }

    /**
     * Posts work to the main looper through a new Handler on each call.
     */
    public static class MainThreadScheduler implements platformapi.Scheduler {
        @Override
        public void runOnMainThread(Runnable block) {
            new Handler(Looper.getMainLooper()).post(block);
        }

        @Override
        public void runDelayed(Runnable block, long delay) {
            // The delay is in milliseconds, measured by Handler from the time of posting.
            new Handler(Looper.getMainLooper()).postDelayed(block, delay);
        }

        @Override
        public int scheduleRepeating(String scheduleId, platformapi.Scheduler.RepeatingBlock action) {
            // Repeating blocks are not scheduled here.
            return 0;
        }

        @Override
        public void cancelScheduled(int tokenId) {

        }

        @Override
        public boolean isMainThread() {
            // Compares the main looper with the calling thread's looper, which is null on threads
            // without one, so such threads report false.
            return Looper.getMainLooper() == Looper.myLooper();
        }
    }

    public static class LocaleFormatter implements platformapi.Localizer {
        public static final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        static {
            numberFormat.setGroupingUsed(true);
        }

        @Override
        public String[] getPreferredLanguages() {
            // Always a single entry, the BCP 47 tag of the default locale, e.g. "en-US".
            return new String[] {
                    Locale.getDefault().toLanguageTag()
            };
        }

        @Override
        public String describeUploadError(UploadException exception) {
            if (exception instanceof UploadException.FileTooBig) {
                UploadException.FileTooBig e = (UploadException.FileTooBig)exception;
                // Byte counts are turned into decimal megabytes, e.g. 2,500,000 bytes gives 2.5,
                // and both values fill the string resource's format arguments.
                double size = (double) e.getSize() / 1000000.0;
                double limit = (double) e.getMaxSize() / 1000000.0;
                return getApplication().getString(resources.StringRes.upload_file_too_big, size, limit);
            } else if (exception instanceof UploadException.ImageDimensionsTooSmall) {
                UploadException.ImageDimensionsTooSmall e = (UploadException.ImageDimensionsTooSmall)exception;
                int x = e.getWidth();
                int y = e.getHeight();
                int minX = e.getMinWidth();
                int minY = e.getMinHeight();
                // Passes actual width, height, minimum width and minimum height in that order to
                // the format string.
                return getApplication().getString(resources.StringRes.upload_image_too_small, x, y, minX, minY);
            }
            // Any other upload error falls back to the exception's own localized message.
            return exception.getLocalizedMessage();
        }

        @Override
        public String getBestDateTimePattern(String skeleton) {
            // Lets the platform reorder the skeleton for the locale, e.g. "MMMd" becomes "MMM d"
            // for US English.
            return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        }
    }

    public static class BitmapHelper implements platformapi.ImageProcessor {

        /**
         * Reusable drawing objects. Canvas and Paint are not thread-safe, so each thread gets its
         * own instance through paintStates.
         */
        public static class PaintCache {
            public final PorterDuffXfermode srcMode    = new PorterDuffXfermode(PorterDuff.Mode.SRC);
            public final PorterDuffXfermode srcInMode  = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            public final PorterDuffXfermode srcAtopMode= new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

            public final Canvas canvas = new Canvas();
            public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            public final Rect bounds = new Rect();
            public final RectF boundsF = new RectF();
        }

        /**
         * initialValue creates a thread's PaintCache the first time that thread calls get.
         */
        public static ThreadLocal<PaintCache> paintStates = new ThreadLocal<PaintCache>() {
            @Override
            public PaintCache initialValue() {
                return new PaintCache();
            }
        };

        @Override
        public Float getScreenDensity() {
            Context context = getApplication().getApplicationContext();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            return displayMetrics.density;
        }

        @Override
        public Object scale(Object original, int maxDim, int minDim)
        {
            Bitmap image = (Bitmap) original;
            // The second argument becomes the output width and the third the output height, and
            // filtering is on for smoother scaling.
            return Bitmap.createScaledBitmap(image, maxDim, minDim, true);
        }

        @Override
        public Object decodeFile(File file) {
            String path = file.getAbsolutePath();
            // BitmapFactory returns null when the file cannot be decoded.
            return BitmapFactory.decodeFile(path);
        }

        @Override
        public Pair<Integer, Integer> getSize(Object original) {
            Bitmap image = (Bitmap) original;
            return Pair.create(image.getWidth(), image.getHeight());
        }

        @Override
        public List<palette.ColorCount> findColors(Object original, int threshold) {
            Bitmap image = (Bitmap) original;
            Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>();

            // The outer loop runs over x (width) and the inner over y (height), matching
            // getPixel's argument order despite the variable names.
            for (int h = 0; h < image.getWidth(); h++) {
                for (int w = 0; w < image.getHeight(); w++) {
                    int color = image.getPixel(h, w);
                    Integer counter = colorMap.get(color);
                    if (counter == null) {
                        colorMap.put(color, 1);
                    } else {
                        colorMap.put(color, counter + 1);
                    }
                }
            }

            List<palette.ColorCount> ret = new ArrayList<palette.ColorCount>();
            for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
                Integer color = entry.getKey();

                // Score packs the channels into one number, e.g. r=12, g=34, b=56 gives
                // 12,034,056. Alpha is ignored, so colors differing only in alpha score the same
                // but stay separate entries.
                double score = 1000000 * Color.red(color) + 1000 * Color.green(color) + Color.blue(color);
                palette.ColorCount swatch = new palette.ColorCount(score, entry.getValue());
                // A color is kept only if its pixel count is strictly above threshold and
                // ColorCount does not exclude it. The result follows HashMap order, which is
                // unspecified.
                if (entry.getValue() > threshold && !swatch.isExcluded()) {
                    ret.add(swatch);
                }
            }
            return ret;
        }
    }

    public static class ColorConverter implements platformapi.ColorSpace {

        @Override
        public float[] rgbToHsv(float red, float green, float blue) {
            float[] hsv = new float[3];
            // Inputs are expected in 0..1 and are scaled to 0..255, with the fraction cut off.
            Color.RGBToHSV((int) (red * 255), (int) (green * 255), (int) (blue * 255), hsv);
            // Hue comes back in degrees and is scaled to 0..1, e.g. pure green (0,1,0) gives
            // 120/360, about 0.333.
            hsv[0] = hsv[0] / 360;
            return hsv;
        }

        @Override
        public float[] hsvToRgb(float hue, float saturation, float value) {
            float[] hsv = new float[3];
            // Hue is taken in 0..1 and converted to degrees for the platform call.
            hsv[0] = hue * 360;
            hsv[1] = saturation;
            hsv[2] = value;
            int nativeColor = Color.HSVToColor(hsv);

            // Channels come back as 0..1 fractions, e.g. hue 0.5, saturation 1, value 1 is 180
            // degrees and gives {0, 1, 1}.
            return new float[] { (float) Color.red(nativeColor) / 255,
                    (float) Color.green(nativeColor) / 255,
                    (float) Color.blue(nativeColor) / 255
            };
        }
    }

    /**
     * Wraps SQLiteOpenHelper behind the shared SQL interfaces. Writes run through transaction and
     * reads through read, each giving the block a Database wrapper around the same helper.
     */
    public static class DatabaseHelper implements platformapi.SqlDatabase {
        public SQLiteOpenHelper helper;
        /**
         * Schema version passed to SQLiteOpenHelper. Raising it triggers onUpgrade, which does
         * nothing here.
         */
        public static int version = 1;

        /**
         * Adapts an Android Cursor to the shared ResultSet. Name-based getters resolve the column
         * index on every call.
         */
        public class CursorWrapper implements platformapi.SqlDatabase.ResultSet {

            public CursorWrapper(Cursor cursor) {
                this.cursor = cursor;
            }

            public Cursor cursor;

            @Override
            public void close() {
                cursor.close();
            }

            @Override
            public boolean next() {
                return cursor.moveToNext();
            }

            @Override
            public int getInt(String name) {
                // getColumnIndex returns -1 for an unknown column name.
                return cursor.getInt(getColumnIndex(name));
            }

            @Override
            public long getLong(String name) {
                return cursor.getLong(getColumnIndex(name));
            }

            @Override
            public float getFloat(String name) {
                return cursor.getFloat(getColumnIndex(name));
            }

            @Override
            public String getString(String name) {
                int idx = getColumnIndex(name);
                // Checks for SQL NULL first so the result is null rather than whatever the cursor
                // would give for a null cell.
                if (cursor.isNull(idx)) {
                    return null;
                }
                return cursor.getString(idx);
            }

            @Override
            public Object getValue(int idx) {
                // Integers come back as Long and floats as Float.
                switch (cursor.getType(idx)) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        return cursor.getFloat(idx);

                    case Cursor.FIELD_TYPE_INTEGER:
                        return cursor.getLong(idx);

                    case Cursor.FIELD_TYPE_STRING:
                        return cursor.getString(idx);

                    // BLOB and NULL cells both come back as null.
                    default:
                        return null;
                }
            }

            @Override
            public int getInt(int idx) {
                return cursor.getInt(idx);
            }

            @Override
            public long getLong(int idx) {
                return cursor.getLong(idx);
            }

            @Override
            public float getFloat(int idx) {
                return cursor.getFloat(idx);
            }

            @Override
            public String getString(int idx) {
                return cursor.getString(idx);
            }

            public boolean isNull(int idx) {
                return cursor.isNull(idx);
            }

            public boolean isColumnNull(String columnName) {
                return cursor.isNull(getColumnIndex(columnName));
            }

            @Override
            public int getColumnIndex(String columnName) {
                return cursor.getColumnIndex(columnName);
            }

            @Override
            public Long getLongOrNull(int idx) {
                // Checks for SQL NULL first because getLong on a null cell would not return null.
                return isNull(idx) ? null : getLong(idx);
            }

            @Override
            public Integer getIntOrNull(int idx){
                return isNull(idx) ? null : getInt(idx);
            }

            @Override
            public Long getLongOrNull(String columnName){
                return isColumnNull(columnName) ? null : getLong(columnName);
            }
        }

        public class Database implements platformapi.SqlDatabase.Connection {

            /**
             * Captured once when the wrapper is created, from the build type at that moment.
             */
            public final boolean logQueries = Platform.getConfiguration().getBuildType() == Configuration.BuildType.DEVELOPMENT;

            public SQLiteDatabase db;
            public SQLException lastError;

            public Database(SQLiteDatabase db) {
                this.db = db;
            }

            @Override
            public boolean updatePlain(String query) {
                return update(query);
            }

            @Override
            public platformapi.SqlDatabase.ResultSet queryPlain(String query) {
                return query(query);
            }

            @Override
            public platformapi.SqlDatabase.ResultSet query(String query, Object... args) {
                try {
                    // Both the build-type check and the flag must hold, so query logging happens
                    // only in development builds.
                    if (Platform.getConfiguration().getBuildType() == Configuration.BuildType.DEVELOPMENT && logQueries) {
                        BCLog.system.debug("SQL.Database query:", query, args);
                    }
                    // rawQuery binds the arguments as strings, which toArgStrings produces.
                    Cursor cursor = db.rawQuery(query, toArgStrings(args));
                    if (cursor != null) {
                        return new CursorWrapper(cursor);
                    }
                    // A null cursor is recorded as a generic SQLException. The method returns null
                    // in every failure case, so callers should check the result and lastError.
                    lastError = new SQLException();
                } catch (SQLException e) {
                    lastError = e;
                }
                return null;
            }

            @Override
            public boolean update(String query, Object... args) {
                try {
                    if (Platform.getConfiguration().getBuildType() == Configuration.BuildType.DEVELOPMENT && logQueries) {
                        BCLog.system.debug("SQL.Database update:", query, args);
                    }
                    // execSQL binds the Object arguments directly. It returns nothing, so success
                    // is reported as true.
                    db.execSQL(query, args);
                    return true;
                } catch (SQLException e) {
                    lastError = e;
                    return false;
                }
            }

            /**
             * Converts each argument with toString and keeps nulls, e.g. {5, "x", null} becomes
             * {"5", "x", null}. A null args array throws NullPointerException.
             */
            public String[] toArgStrings(Object[] args){
                String[] ret = new String[args.length];
                int idx = 0;
                for(Object anArg: args) {
                    ret[idx] = (anArg == null) ? null : anArg.toString();
                    idx += 1;
                }
                return ret;
            }
        }

        /**
         * Passed to the transaction block so it can ask for a rollback; the flag starts false.
         */
        public class TransactionState implements platformapi.SqlDatabase.TransactionControl {
            public boolean rollback = false;

            @Override
            public void setRollback(boolean rollback) {
                this.rollback = rollback;
            }
        }
        @Override
        public void transaction(platformapi.SqlDatabase.TransactionBlock transaction) {

            // Opening the writable database may create the file on first use, which calls the
            // empty onCreate.
            SQLiteDatabase db = helper.getWritableDatabase();

            db.beginTransaction();
            try {
                Database wrapper = new Database(db);
                TransactionState params = new TransactionState();
                transaction.run(wrapper, params);
                // The transaction commits only if the block returns normally without asking for a
                // rollback; endTransaction rolls back anything not marked successful.
                if (!params.rollback) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                // An SQLException is logged and not rethrown, and since the transaction was never
                // marked successful it is rolled back. Other exceptions still propagate after the
                // finally block.
                BCLog.system.warn("SQL.transaction error", e);
            } finally {
                // Always ends the transaction, even when the block throws, so the connection is
                // not left inside an open transaction.
                db.endTransaction();
            }
        }

        @Override
        public void read(platformapi.SqlDatabase.ReadBlock query) {

            // Reads run without a transaction. Each statement runs on its own, with no shared
            // snapshot across the block.
            SQLiteDatabase db = helper.getReadableDatabase();


            Database wrapper = new Database(db);
            try {
                query.run(wrapper);
            } catch (SQLException e) {
                // As in transaction, only SQLException is caught and logged.
                BCLog.system.warn("SQL.context error", e);
            }
        }

        public DatabaseHelper(Context context, String databaseName) {
            // The helper creates no tables and runs no migrations, so it only opens or creates the
            // database file.
            helper = new SQLiteOpenHelper(context, databaseName, null, version) {
                @Override
                public void onCreate(SQLiteDatabase database) {}

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }

        public SQLiteOpenHelper getHelper() {
            return helper;
        }
    }

    public static class NetworkMonitor implements platformapi.NetworkStatus, connectivity.ConnectivityMonitor.Listener {

        /**
         * Observers added here receive the State value from each change notification.
         */
        public final com.mivevex.shared.util.NamedObservable logger = new com.mivevex.shared.util.NamedObservable("NetworkStatus");

        public NetworkMonitor() {
            // Registers with the connectivity singleton at construction, which needs
            // getApplication to work already, so this must be built after initialize sets the
            // provider.
            connectivity.ConnectivityMonitor.getInstance().register(getApplication().getApplicationContext(), this);
            BCLog.net.debug("Network state at init", getState());
        }

        @Override
        public platformapi.NetworkStatus.State getState() {
            // Connected with Wi-Fi gives Wifi, connected otherwise gives Mobile, and not connected
            // gives Offline.
            if(connectivity.ConnectivityMonitor.getInstance().isConnected()) {
                if(connectivity.ConnectivityMonitor.getInstance().isWifi()) {
                    return platformapi.NetworkStatus.State.Wifi;
                } else {
                    return platformapi.NetworkStatus.State.Mobile;
                }
            } else {
                return platformapi.NetworkStatus.State.Offline;
            }
        }

        @Override
        public boolean isConnected() {
            return connectivity.ConnectivityMonitor.getInstance().isConnected();
        }

        @Override
        public boolean isWifi() {
            return connectivity.ConnectivityMonitor.getInstance().isWifi();
        }

        @Override
        public void addObserver(Observer notify) {
            logger.addObserver(notify);
        }

        @Override
        public void removeObserver(Observer notify) {
            logger.deleteObserver(notify);
        }

        @Override
        public void onNetworkStateChanged() {
            BCLog.net.warn("Network: new state", getState());
            // The state is read again after logging, and observers get that value.
            logger.notifyObservers(getState());
        }

        @Override
        public com.mivevex.shared.util.NamedObservable getObservable() {
            return logger;
        }
    }

    public static Application getCurrentApplication()
    {
        // Every Application lookup in this file ends here, through the provider stored by
        // initialize.
        return applicationProvider.provideApplication();
    }
}
