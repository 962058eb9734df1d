/*
 * Builds the platform services that shared code reaches through the Platform singleton, backed by
 * Android APIs: configuration and session events, main-thread posting, preferences with
 * keystore-encrypted tokens, localized text, bitmap work, color conversion, SQLite access and
 * network state. initialize must run first, after an ApplicationProvider is available, because
 * most of these objects ask that provider for the Application while they are built or used. The
 * preferences object also serves as the UserData store, and the formatter also serves as the
 * Localization, so each of those pairs shares one instance. The HTTP response cache is installed
 * at the end of setup and is reinstalled whenever ConfigurationImpl clears it.
 */
package activity;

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
import android.os.Build;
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

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.database.Database;
import com.mivevex.android.R;
import app.download.HttpRequest;
import app.image.ColorCount;
import app.resources2.ResourceIds;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.TrackerAPI;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Localization;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.platform.UserData;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import connectivity.ConnectivityMonitor;
import connectivity.ConnectivityMonitor.ConnectivityListener;
import platform.ColorSpace;
import platform.Dispatcher;
import platform.ImageProcessor;
import platform.Localizer;
import platform.NetworkMonitor;
import platform.Preferences;
import util.CharShifter;
import util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.Date;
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

public final class AppBootstrap {

    /** Returns the Application instance. */
    public static Application getApplication() {
        // Delegates to requireApplication, so it fails with a NullPointerException if no provider
        // has been set yet.
        return requireApplication();
    }

    /**
     * Installs the platform singletons and the HTTP response cache. Must run before the singletons are used.
     */
    public static void initialize(ApplicationProvider provider, String buildType, String variantName, int versionCode, String dbName) {
        // Must be set before anything below, because SecurePreferences, SqliteStore and
        // NetworkStatusMonitor all reach the Application through this provider while they are
        // constructed.
        AppBootstrap.provider = provider;
        // Java evaluates constructor arguments left to right, so ConfigurationImpl is built first.
        // An unknown build type throws there, before any other service is created.
        Platform.setInstance(new Platform(
            new ConfigurationImpl(buildType, variantName, versionCode),
            new MainThreadExecutor(),
            new SecurePreferences(requireApplication()),
            new MessageFormatter(),
            new BitmapProcessor(),
            new ColorConverter(),
            new SqliteStore(requireApplication(), dbName),
            new NetworkStatusMonitor()
        ));
        // The secure preferences also keep the user data that Platform.getUserData() hands out.
        Platform.instance.userData = (UserData) Platform.getPreferences();
        // The message formatter is also the Localization that DateUtils and the API modules read.
        Platform.instance.localization = (Localization) Platform.getLocalizer();

        // Runs last because it reads the cache directory through Platform.getConfiguration(),
        // which only resolves once the instance above is set.
        installHttpCache();
    }

    public static void installHttpCache() {
        // 40000000 bytes is about 40 MB. The cache lives in the directory chosen by
        // getCacheDirectory, which is external storage when it is available.
        try {
            // 40Mb cache size.
            HttpResponseCache.install(Platform.getConfiguration().getCacheDirectory(), 40000000L);

        } catch (IOException e) {
            // A failed install is only logged. HTTP requests then run without a disk cache instead
            // of failing startup.
            BCLog.HTTP_LOG.warnException(e, "Failed to install HTTP response disk cache");
        }
    }

    /**
     * Reinstalls the HTTP response disk cache.
     */
    public static void refreshHttpCache() {
        // ConfigurationImpl.clearHttpCache calls this after deleting the installed cache, so a
        // fresh cache replaces the deleted one.
        installHttpCache();
    }

    /** Supplies the application instance. */
    public static ApplicationProvider provider;

    public static Application requireApplication() {
        // Throws a NullPointerException if initialize has not stored a provider yet.
        return provider.get();
    }


    /// Contract for providing application reference to singletons  ///////////////////////////////////////////////////////

    /**
     * Application singletons use this to get access to the application instance.
     */
    public interface ApplicationProvider {
        /** Use when the application instance is required */
        Application get();
    }


    /// Utility classes passed to Platform instance protocol implementations  ///////////////////////////////////////////////////////

    public static class ColorConverter implements ColorSpace {
        /**
         * Inputs are channel fractions in 0..1. They are scaled to 0..255 and truncated, and the
         * hue is divided by 360 so that all three outputs fall in 0..1. Example: (1, 0, 0) becomes
         * red 255, which gives hsv (0, 1, 1) and returns {0, 1, 1}.
         */
        @Override
        public float[] rgbToHsv(float r, float g, float b) {
            float[] hsv = new float[3];
            Color.RGBToHSV((int)(r * 0xff), (int)(g * 0xff), (int)(b * 0xff), hsv);
            return new float[] { hsv[0] / 360.0f, hsv[1], hsv[2] };
        }

        /**
         * This is the inverse of rgbToHsv. A hue fraction of 0.5 becomes 180 degrees, and each
         * channel of the resulting color int is divided by 255 to return fractions.
         */
        @Override
        public float[] hsvToRgb(float h, float s, float v) {
            int color = Color.HSVToColor(new float[] { h * 360.0f, s, v });
            return new float[] { Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f };
        }
    }


    public static class MessageFormatter implements Localizer, Localization {
        /**
         * Shared across the class and set up once in the static block below. Grouping makes
         * 1234567 format as 1,234,567 in a US locale.
         */
        public static final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        static {
            numberFormat.setGroupingUsed(true);
        }

        @Override
        public String formatError(UploadException error) {
            // Sizes are converted to decimal megabytes before formatting. For example, a
            // 5000000-byte limit becomes 5.0 and a 7500000-byte file becomes 7.5.
            if (error instanceof UploadException.FileTooBig) {
                double maxMb = ((UploadException.FileTooBig)error).getMaxSize() / 1000000.0;
                double fileMb = ((UploadException.FileTooBig)error).getSize() / 1000000.0;
                return getApplication().getString(ResourceIds.fileTooBig, maxMb, fileMb);

            } else if (error instanceof UploadException.ImageDimensionsTooSmall) {
                UploadException.ImageDimensionsTooSmall err = (UploadException.ImageDimensionsTooSmall)error;
                return getApplication().getString(ResourceIds.imageTooSmall, err.getWidth(), err.getHeight(), err.getMinWidth(), err.getMinHeight());
            } else {
                // Any other upload error falls back to the exception's own localized message.
                return error.getLocalizedMessage();
            }
        }

        @Override
        public String[] getLocales() {
            // Returns a single BCP 47 tag for the default locale, cut to at most 20 characters. A
            // short tag such as en-US is unchanged, while a long tag with extensions is truncated.
            String loc = Locale.getDefault().toLanguageTag();
            if (loc.length() > 20) {
                loc = loc.substring(0, 20);
            }
            return new String[] { loc };
        }

        @Override
        public String getBestPattern(String skeleton) {
            return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        }

        @Override
        public String getBestDateTimePattern(String skeleton) {
            // "j" is the locale's hour with its own am/pm marker, and ICU refuses an "a" beside it ("jmma").
            return getBestPattern(skeleton.indexOf('j') >= 0 ? skeleton.replace("a", "") : skeleton);
        }

        @Override
        public String formatInteger(long value) {
            // Uses the grouping integer format defined above, which follows the default locale as
            // it was when the class loaded.
            return numberFormat.format(value);
        }

        @Override
        public String getLocalizedJustNowString() {
            return getApplication().getString(R.string.utils_date_just_now);
        }

        @Override
        public String getLocalizedTodayString() {
            return getApplication().getString(R.string.utils_date_today);
        }

        @Override
        public String getLocalizedYesterdayString() {
            return getApplication().getString(R.string.utils_date_yesterday);
        }

        @Override
        public String getLocalizedDaysAgoTemplate() {
            return getApplication().getString(R.string.utils_date_days_ago_template);
        }

        @Override
        public String getLocalizedHrAgoTemplate() {
            return getApplication().getString(R.string.utils_date_hr_ago_template);
        }

        @Override
        public String getLocalizedMinAgoTemplate() {
            return getApplication().getString(R.string.utils_date_min_ago_template);
        }

        @Override
        public String formatDayMonthRange(Date startDate, Date endDate) {
            // Shows the day and an abbreviated month without the year, formatted as one range
            // between the two instants. getTime assumes neither date is null.
            return android.text.format.DateUtils.formatDateRange(getApplication(), startDate.getTime(), endDate.getTime(),
                    android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NO_YEAR | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
        }

        @Override
        public String formatMonthYearRange(Date startDate, Date endDate) {
            // Shows the abbreviated month and the year without the day, which suits ranges
            // spanning whole months.
            return android.text.format.DateUtils.formatDateRange(getApplication(), startDate.getTime(), endDate.getTime(),
                    android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
        }

        @Override
        public String[] getPreferredLocales() {
            // Preferred locales are the same single truncated tag that getLocales returns.
            return getLocales();
        }

        @Override
        public String getLocalizedUploadExceptionMessage(UploadException uploadException) {
            // Upload messages go through formatError, so size and dimension errors get their
            // resource templates.
            return formatError(uploadException);
        }
    }


    public static class MainThreadExecutor implements Dispatcher {
        @Override
        public int register(String name, ConnectivityListener listener) {
            return 0;
        }

        @Override
        public void unregister(int handle) {
            // NOP
        }

        @Override
        public void post(Runnable callable) {
            // Each call builds a new Handler bound to the main looper, so the runnable runs later
            // on the main thread even when the caller is already on it.
            new Handler(Looper.getMainLooper()).post(callable);
        }

        @Override
        public void postDelayed(Runnable runnable, long millis) {
            new Handler(Looper.getMainLooper()).postDelayed(runnable, millis);
        }

        @Override
        public boolean isMainThread() {
            // Compares this thread's looper with the main looper. A thread that has no looper gets
            // null and so reports false.
            return Looper.getMainLooper() == Looper.myLooper();
        }
    }


    public static class SqliteStore implements Database {
        /**
         * This is the schema version passed to SQLiteOpenHelper. The open helper's create and
         * upgrade callbacks do nothing here, so any tables must come from statements run through
         * write.
         */
        public static int version = 1;
        public SQLiteOpenHelper openHelper;

        public SqliteStore(Context context, String name) {
            // Opening is deferred. The database file is opened or created on the first
            // getWritableDatabase or getReadableDatabase call, not in this constructor.
            openHelper = new SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {

                }
                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                }
            };
        }

        @Override
        public void write(WriteCallback transactor) {
            // Runs the callback inside one transaction. The transaction commits only if the
            // callback neither asks for rollback nor throws.
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                SqliteSession session = new SqliteSession(db);
                TransactionState rollback = new TransactionState();

                transactor.run(session, rollback);
                // If the callback calls setRollback(true), the transaction is never marked
                // successful, so endTransaction below rolls back every statement the callback ran.
                if (!rollback.rollbackRequested) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                // An SQLException is logged and not rethrown, so callers cannot tell a failed
                // transaction from a successful one. Other exceptions still propagate after the
                // finally block.
                BCLog.DATA_LOG.warn("SQL.transaction error", e);
            } finally {
                // This step must run even when the callback throws. Otherwise the transaction
                // would stay open on this connection and block later writes.
                db.endTransaction();
            }
        }

        @Override
        public void rawRead(ReadCallback body) {
            // Reads run without a transaction. An SQLException thrown by the callback is logged
            // and swallowed, as in write.
            SQLiteDatabase db = openHelper.getReadableDatabase();
            SqliteSession session = new SqliteSession(db);
            try {
                body.run(session);
            } catch (SQLException e) {
                BCLog.DATA_LOG.warn("SQL.context error", e);
            }
        }

        public SQLiteOpenHelper getOpenHelper() {
            return openHelper;
        }

        public class TransactionState implements TransactionControl {
            /**
             * Starts false, so a transaction commits unless the callback opts out.
             */
            public boolean rollbackRequested = false;

            @Override
            public void setRollback(boolean rollbackRequested) {
                this.rollbackRequested = rollbackRequested;
            }
        }

        public class SqliteSession implements Connection {
            public SQLiteDatabase database;
            /**
             * Holds the most recent failure of query or execute. Those methods return null or
             * false on failure, so callers read this field for the cause.
             */
            public SQLException lastError;

            /**
             * Computed once per session when it is constructed. query and execute also recheck the
             * environment before logging, so logging happens only in development builds.
             */
            public final boolean debugLogging = Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT;

            public SqliteSession(SQLiteDatabase database) {
                this.database = database;
            }

            @Override
            public Cursor query(String sql, Object... args) {
                try {
                    if (Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT && debugLogging) {
                        BCLog.DATA_LOG.debug("SQL.Database query:", sql, args);
                    }

                    // Arguments are bound as strings. A null argument stays null, and numbers are
                    // passed as their toString text.
                    android.database.Cursor cursor = database.rawQuery(sql, toStringArgs(args));
                    if (cursor == null) {
                        // A null cursor from rawQuery is recorded as a bare SQLException, so
                        // callers see the same null-plus-lastError pattern as for a thrown error.
                        lastError = new SQLException();
                        return null;
                    }

                    // The caller owns the returned reader and must close it to release the
                    // underlying cursor.
                    return new CursorReader(cursor);

                } catch (SQLException e) {
                    lastError = e;
                }

                return null;
            }

            public String[] toStringArgs(Object[] args) {
                // Example: {5, null, "x"} becomes {"5", null, "x"}. An empty varargs array yields
                // an empty array, which is what rawQuery passes.
                String[] strings = new String[args.length];
                int i = 0;
                for (Object arg : args) {
                    strings[i++] = arg == null ? null : arg.toString();
                }
                return strings;
            }

            @Override
            public Cursor rawQuery(String sql) {
                // Forwards with no arguments, so the SQL must not contain ? placeholders.
                return query(sql);
            }

            @Override
            public boolean execute(String sql, Object... args) {
                try {
                    if (Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT && debugLogging) {
                        BCLog.DATA_LOG.debug("SQL.Database update:", sql, args);
                    }
                    // Unlike query, arguments here are passed to execSQL as objects, not as
                    // strings.
                    database.execSQL(sql, args);
                    return true;

                } catch (SQLException e) {
                    lastError = e;
                    return false;
                }
            }

            @Override
            public boolean execSQL(String sql) {
                // Forwards with an empty argument array to execute, so failures are reported
                // through lastError in the same way.
                return execute(sql);
            }
        }

        public class CursorReader implements Database.Cursor {
            public android.database.Cursor cursor;

            public CursorReader(android.database.Cursor cursor) {
                this.cursor = cursor;
            }

            @Override
            public Object getValue(int column) {
                // Storage Types

                //INTEGER: Values are signed integers, stored in 1, 2, 3, 4, 6, or 8 bytes depending on the magnitude of the value.
                //REAL: Values are floating point values, stored as 8-byte IEEE floating-point numbers.
                //TEXT: String column interpreted to be of type 'text'
                //BLOB: BLOB column interpreted to be of type 'blob'
                //NULL: Values are NULL values.

                switch (cursor.getType(column)) {
                    // Maps SQLite's storage type to a boxed Java value. REAL gives a Float, which
                    // loses precision on 8-byte values, INTEGER gives a Long and TEXT gives a
                    // String. BLOB and NULL both fall through to null.
                    case android.database.Cursor.FIELD_TYPE_FLOAT:
                        return cursor.getFloat(column);

                    case android.database.Cursor.FIELD_TYPE_INTEGER:
                        return cursor.getLong(column);

                    case android.database.Cursor.FIELD_TYPE_STRING:
                        return cursor.getString(column);

                    default:
                        return null;
                }
            }

            @Override
            public boolean next() {
                // Returns false once the cursor has moved past the last row. A fresh cursor starts
                // before the first row, so next must be called before reading any column.
                return cursor.moveToNext();
            }

            @Override
            public String getString(int i) {
                return cursor.getString(i);
            }

            @Override
            public long getLong(int i) {
                return cursor.getLong(i);
            }

            @Override
            public float getFloat(int i) {
                return cursor.getFloat(i);
            }

            @Override
            public int getInt(int i) {
                return cursor.getInt(i);
            }

            @Override
            public int getColumnIndex(String columnName) {
                return cursor.getColumnIndex(columnName);
            }

            @Override
            public String getString(String columnName) {
                int columnIndex = getColumnIndex(columnName);
                // Checks for SQL NULL first so a null column returns null explicitly, which
                // matches getNullableLong and getNullableInt.
                if (cursor.isNull(columnIndex)) {
                    return null;
                }
                return cursor.getString(columnIndex);
            }


            @Override
            public float getFloat(String columnName) {
                int columnIndex = getColumnIndex(columnName);
                // A NULL column here returns whatever the cursor gives for null, which is 0 for
                // Android's SQLite cursors. Use getNullableLong where NULL must stay distinct.
                return cursor.getFloat(columnIndex);
            }

            @Override
            public long getLong(String columnName) {
                int columnIndex = getColumnIndex(columnName);
                return cursor.getLong(columnIndex);
            }

            @Override
            public Long getNullableLong(String colName) {
                // Looks the column name up twice, once for the null check and once for the read,
                // and boxes the result only when the value is not NULL.
                return isColumnNull(colName) ? null : getLong(colName);
            }

            @Override
            public int getInt(String columnName) {
                int columnIndex = getColumnIndex(columnName);
                return cursor.getInt(columnIndex);
            }

            public boolean isNull(int i) {
                return cursor.isNull(i);
            }

            public boolean isColumnNull(String columnName) {
                return cursor.isNull(getColumnIndex(columnName));
            }

            @Override
            public Integer getNullableInt(int i) {
                return isNull(i) ? null : getInt(i);
            }

            @Override
            public Long getNullableLong(int i) {
                return isNull(i) ? null : getLong(i);
            }

            @Override
            public void close() {
                cursor.close();
            }
        }
    }

    public static class SecurePreferences implements Preferences, UserData {
        /**
         * Backed by one private SharedPreferences file. Plain values and encrypted tokens share
         * it, and each token's IV is kept under the token key plus "_IV".
         */
        public final SharedPreferences prefs;
        /**
         * Null when keystore setup failed in the constructor. In that case putSecureString stores
         * plain text.
         */
        public SecretKey secretKey;

        /**
         * KeyGenParameterSpec exists only from API 23. The key is created inside the Android
         * keystore under the same fixed alias that the constructor looks up, so its material stays
         * in the keystore.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public final SecretKey createSecretKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
            Log.i("bandcamp", "Generating secret key for secure token storage");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(new KeyGenParameterSpec.Builder("bandcamp",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
            return keyGenerator.generateKey();
        }

        /**
         * Reuses the keystore key under the fixed alias when it exists and is a secret key.
         * Otherwise it generates a new key, and any listed failure leaves secretKey null.
         */
        public SecurePreferences(Context context) {
            prefs = context.getSharedPreferences("bandcamp", Context.MODE_PRIVATE);

            Exception ex;

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The Android keystore must be loaded with a null parameter before any alias can
                // be queried.
                keyStore.load(null);
                if (keyStore.containsAlias("bandcamp")) {
                    KeyStore.Entry entry = keyStore.getEntry("bandcamp", null);
                    if (entry instanceof KeyStore.SecretKeyEntry) {
                        Log.i("bandcamp", "Retrieved secret key for secure token storage from AndroidKeyStore");
                        secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                    } else {
                        Log.e("bandcamp", "KeyStore entry for \"bandcamp\" was not a SecretKeyEntry; generating a new one");
                        // Replacing the key means values encrypted with the previous entry can no
                        // longer be decrypted, and getSecureString will return null for them.
                        secretKey = createSecretKey();
                    }
                } else {
                    secretKey = createSecretKey();
                }
                // The early return skips the failure handling below. That handling is reached only
                // from the catch block.
                return;

            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException |
                     NoSuchProviderException | InvalidAlgorithmParameterException | ParcelFormatException e) {
                ex = e;
            }

            secretKey = null;
            Log.e("bandcamp", "Failed to initialize key store for secure prefs storage; oauth tokens will be stored in cleartext.", ex);
        }

        @Override
        public void putSecureString(String key, String value) {
            // A null value goes through putString, which removes the key. A missing key in the
            // keystore leaves the value stored as plain text under the same key.
            if (value == null || secretKey == null) {
                // keystore initialization failed or no value; store cleartext
                BCLog.BANDCAMP_LOG.warn("Writing secure key", key, "in cleartext");
                putString(key, value);
                return;
            }

            try {
                // Encryption mode with no IV supplied lets the keystore pick a random IV, which
                // getIV then reads back so decryption can use it later.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] ivBytes = cipher.getIV();
                byte[] encryptedBytes = cipher.doFinal(value.getBytes("UTF-8"));

                // Ciphertext and IV are Base64-encoded with the same flags that getSecureString
                // decodes with. Changing the flags on one side breaks reading on the other.
                putString(key, Base64.encodeToString(encryptedBytes, Base64.NO_PADDING | Base64.NO_WRAP));
                putString(key + "_IV", Base64.encodeToString(ivBytes, Base64.NO_PADDING | Base64.NO_WRAP));

            } catch (NoSuchAlgorithmException | UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException |
                     NoSuchPaddingException e) {
                // An encryption failure is logged, and nothing new is written for the key, so any
                // earlier stored value stays in place.
                BCLog.BANDCAMP_LOG.errorException(e, "Error writing key:", key);
            }
        }

        /**
         * A null value deletes the entry, so a later getString returns null. apply updates
         * memory at once and writes to disk in the background.
         */
        @Override
        public void putString(String key, String value) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
            editor.apply();
        }

        @Override
        public void putLong(String key, long value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }

        @Override
        public void putBoolean(String key, boolean value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

        @Override
        public String getString(String key) {
            // Returns null for a missing key, which getSecureString treats as "no value".
            return prefs.getString(key, null);
        }

        @Override
        public String getSecureString(String key) {
            String encryptedValue = getString(key);
            // Both entries are read so that the ciphertext can be decrypted with the IV it was
            // encrypted under.
            String ivString = getString(key + "_IV");

            if (encryptedValue == null || ivString == null || secretKey == null) {
                // keystore initialization failed, or no value, or no iv; check for cleartext value
                BCLog.BANDCAMP_LOG.warn("Reading secure key", key, "in cleartext");
                // With no IV or no key, the stored string is returned as it is. This is how a
                // token written in plain text after a keystore failure is read back.
                return encryptedValue;
            }

            byte[] encryptedBytes = Base64.decode(encryptedValue, Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] iv = Base64.decode(ivString, Base64.NO_PADDING | Base64.NO_WRAP);

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // The stored IV must be passed explicitly. CBC decryption with a different IV
                // corrupts the first block, and padding checks then fail with BadPaddingException.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

                byte[] decrypted = cipher.doFinal(encryptedBytes);
                return new String(decrypted, Charset.forName("UTF-8"));

            } catch (NoSuchAlgorithmException | IllegalArgumentException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException |
                     NoSuchPaddingException | InvalidAlgorithmParameterException e) {
                BCLog.BANDCAMP_LOG.errorException(e, "Error reading key:", key);
                // A decryption failure, such as a replaced key, yields null, so callers cannot
                // tell it apart from a token that was never stored.
                return null;
            }
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return prefs.getLong(key, defaultValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return prefs.getBoolean(key, defaultValue);
        }

        // UserData: the same store under the names the shared code reads through Platform.getUserData().
        @Override
        public void setPref(String key, long value) {
            // The UserData setters and getters forward to the same preferences file, so a value
            // set here is visible through the Preferences methods under the same key.
            putLong(key, value);
        }

        @Override
        public long getPrefLong(String key, long defaultValue) {
            return getLong(key, defaultValue);
        }

        @Override
        public void setPref(String key, String value) {
            putString(key, value);
        }

        @Override
        public String getPref(String key) {
            return getString(key);
        }

        @Override
        public void setPref(String key, float value) {
            // Floats have no Preferences method of their own, so they are written straight to the
            // editor and applied asynchronously.
            prefs.edit().putFloat(key, value).apply();
        }

        @Override
        public float getPrefFloat(String key, float defaultValue) {
            return prefs.getFloat(key, defaultValue);
        }

        @Override
        public void setPref(String key, boolean value) {
            putBoolean(key, value);
        }

        @Override
        public boolean getPrefBool(String key, boolean defaultValue) {
            return getBoolean(key, defaultValue);
        }

        @Override
        public void setSecureToken(String key, String token) {
            putSecureString(key, token);
        }

        @Override
        public String getSecureToken(String key) {
            return getSecureString(key);
        }
    }

    public static class BitmapProcessor implements ImageProcessor {
        /**
         * Canvas, Paint and rectangles are mutable and are reused across calls, so each thread
         * gets its own set. This keeps concurrent resizeImage calls from drawing through shared
         * state.
         */
        public static ThreadLocal<DrawingCache> drawingCache = new ThreadLocal<DrawingCache>() {
            @Override
            public DrawingCache initialValue() {
                return new DrawingCache();
            }
        };

        @Override
        public Float getDensity() {
            // Density is the display scale factor, for example 2.0 when one dp spans two pixels.
            return getApplication().getApplicationContext().getResources().getDisplayMetrics().density;
        }

        @Override
        public Object scale(Object bitmap, int width, int height) {
            // The true flag turns on bilinear filtering, which gives smoother results at the cost
            // of speed.
            return Bitmap.createScaledBitmap((Bitmap)bitmap, width, height, true);
        }

        @Override
        public Pair<Integer, Integer> getDimensions(Object bitmap) {
            return Pair.create(((Bitmap)bitmap).getWidth(), ((Bitmap)bitmap).getHeight());
        }

        @Override
        public boolean compress(Object bitmap, OutputStream dest, float quality) {
            // Quality is a 0..1 fraction. For example, 0.85 becomes JPEG quality 85 after
            // truncation to an int.
            return ((Bitmap)bitmap).compress(Bitmap.CompressFormat.JPEG, (int)(quality * 100), dest);
        }

        @Override
        public List<ColorCount> getColorCounts(Object image, int minimum) {
            Bitmap bitmap = (Bitmap)image;
            Map<Integer, Integer> colorMap = new HashMap<>();
            // This loop reads every pixel once through getPixel, so the cost grows with width
            // times height. It is meant for small images.
            for (int x = 0; x < bitmap.getWidth(); ++x) {
                for (int y = 0; y < bitmap.getHeight(); ++y) {
                    int argb = bitmap.getPixel(x, y);
                    Integer count = colorMap.get(argb);
                    if (count == null) {
                        colorMap.put(argb, 1);
                    } else {
                        colorMap.put(argb, count + 1);
                    }
                }
            }

            List<ColorCount> countList = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
                Integer key = entry.getKey();
                // Packs the channels as decimal digit groups. For example, red 12, green 34 and
                // blue 56 gives 12034056. Alpha is ignored, so colors that differ only in
                // transparency produce the same number.
                double rgb = Color.red(key) * 1000000 + Color.green(key) * 1000 + Color.blue(key);
                ColorCount toAdd = new ColorCount(rgb, entry.getValue());
                // Keeps a color only if its count is strictly greater than minimum and ColorCount
                // does not treat it as neutral. A minimum of 0 still drops colors with zero hits,
                // which cannot occur here.
                if ((entry.getValue() > minimum) && (!toAdd.isNeutral())) {
                    countList.add(toAdd);
                }
            }

            return countList;
        }

        @Override
        public Object decode(File file) {
            // BitmapFactory returns null when the file is missing or cannot be decoded, and that
            // null is passed through to the caller.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        /**
         * Draws the bitmap into the rectangle inset by insetX, insetY (negative insets crop it
         * evenly), clipped to corners of cornerRadius, then strokes the border inside the edge.
         */
        @Override
        public Object resizeImage(Object image, int width, int height, int insetX, int insetY, float cornerRadius, int borderARGB, float borderWidth) {
            // The cached objects belong to this thread only. The result bitmap, however, is new on
            // every call.
            DrawingCache cache = drawingCache.get();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cache.canvas.setBitmap(result);
            Paint paint = cache.paint;
            // reset clears the xfermode, style, stroke and color left by the previous call on this
            // thread, so the border settings below do not leak into the next image.
            paint.reset();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            if (cornerRadius > 0) {
                cache.rectF.set(0, 0, width, height);
                // With rounded corners, an opaque rounded rectangle is drawn first as a mask.
                // SRC_IN then keeps image pixels only where that mask already covers the canvas.
                cache.canvas.drawRoundRect(cache.rectF, cornerRadius, cornerRadius, paint);
                paint.setXfermode(cache.srcInMode);
            } else {
                // With no corner radius there is no mask, and SRC copies the image straight over
                // the empty canvas.
                paint.setXfermode(cache.srcMode);
            }
            // Example: with width 100 and insetX 10, the image fills x from 10 to 90. With insetX
            // -10, it fills x from -10 to 110, and the 10 pixels on each side are cut off.
            cache.rect.set(insetX, insetY, width - insetX, height - insetY);
            cache.canvas.drawBitmap((Bitmap) image, null, cache.rect, paint);
            // A border is drawn only when it has both a positive width and a color that is not
            // fully transparent.
            if (borderWidth > 0 && Color.alpha(borderARGB) > 0) {
                // SRC_ATOP paints the stroke only over pixels that are already opaque, so the
                // border follows the rounded clip instead of spilling into transparent corners.
                paint.setXfermode(cache.srcAtopMode);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderWidth);
                paint.setColor(borderARGB);
                // The stroke rectangle is inset by half the width so the whole stroke lies inside
                // the bitmap. For example, a width of 4 gives a rectangle from 2 to width minus 2.
                cache.rectF.set(borderWidth / 2, borderWidth / 2, width - borderWidth / 2, height - borderWidth / 2);
                cache.canvas.drawRoundRect(cache.rectF, cornerRadius, cornerRadius, paint);
            }
            paint.setXfermode(null);
            // Detaching the result keeps the thread-local canvas from holding a reference to the
            // returned bitmap.
            cache.canvas.setBitmap(null);
            return result;
        }

        /** Reusable drawing objects, one set per thread. */
        public static class DrawingCache {
            public final PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
            public final PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            public final PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
            public final Canvas canvas = new Canvas();
            public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            public final Rect rect = new Rect();
            public final RectF rectF = new RectF();
        }
    }

    public static class NetworkStatusMonitor implements NetworkMonitor, ConnectivityMonitor.StateListener {
        /**
         * Observers are kept by the WeakObservable. It receives the current PlatformEvent each
         * time connectivity changes.
         */
        public final WeakObservable statusObservable;

        public NetworkStatusMonitor() {
            this.statusObservable = new WeakObservable("NetworkStatus");
            // Registering in the constructor subscribes this object to ConnectivityMonitor for the
            // life of the process. This is why it must be built after the application provider is
            // set.
            ConnectivityMonitor.getInstance().register(getApplication().getApplicationContext(), this);

            BCLog.API_LOG.debug("Network state at init", getState());
        }

        @Override
        public void addObserver(Observer observer) {
            statusObservable.addObserver(observer);
        }

        @Override
        public void removeObserver(Observer observer) {
            statusObservable.deleteObserver(observer);
        }

        @Override
        public WeakObservable getObservable() {
            return statusObservable;
        }

        @Override
        public boolean isConnected() {
            return ConnectivityMonitor.getInstance().isConnected();
        }

        @Override
        public boolean isOnline() {
            return ConnectivityMonitor.getInstance().isOnline();
        }

        @Override
        public NetworkMonitor.PlatformEvent getState() {
            // Returns Wifi or Mobile when connected and Offline otherwise. isWifi is consulted
            // only once a connection exists.
            if (ConnectivityMonitor.getInstance().isConnected()) {
                return ConnectivityMonitor.getInstance().isWifi() ? PlatformEvent.Wifi : PlatformEvent.Mobile;
            } else {
                return PlatformEvent.Offline;
            }
        }

        @Override
        public boolean isWifi() {
            return ConnectivityMonitor.getInstance().isWifi();
        }

        @Override
        public boolean isArtworkAllowed() {
            // Artwork loading is allowed whenever any connection exists, whether on Wi-Fi or
            // mobile data.
            return ConnectivityMonitor.getInstance().isConnected();
        }

        @Override
        public void onConnectivityChanged() {
            BCLog.API_LOG.warn("Network: new state", getState());
            // getState is read again here, not reused from the log line, so observers receive the
            // state at the moment of notification.
            statusObservable.notifyObservers(getState());
        }
    }


    public static class ConfigurationImpl implements Configuration {
        /**
         * These three strings are joined into the Mac algorithm names built in signRequest,
         * encryptPayload and encrypt. Changing any of them changes every signature, or makes the
         * algorithm lookup fail.
         */
        public static String mbd = "m";
        public static String ec = "ac";
        public static String eng = "S";

        /**
         * A HashSet ignores duplicate listeners. storeHeaders and applyHeaders reach the listeners
         * in no fixed order.
         */
        public HashSet<HeadersListener> listeners = new HashSet<>(5);
        /**
         * Session observers are notified through this WeakObservable on every sendSessionEvent.
         */
        public WeakObservable sessionObservers = new WeakObservable("session");
        public boolean darkMode = false;
        public final int versionCode;
        public final String variantName;
        public final Environment2 buildEnvironment;

        public ConfigurationImpl(String buildType, String variantName, int versionCode) {
            this.versionCode = versionCode;
            this.variantName = variantName;
            // Maps the build type to an environment. debug becomes DEVELOPMENT, three preview
            // names become PREVIEW, and release becomes PRODUCTION. Any other value throws, which
            // aborts initialize.
            this.buildEnvironment = switch (buildType) {
                case "debug" -> Environment2.DEVELOPMENT;
                case "preview", "hockey", "hockeyapp" -> Environment2.PREVIEW;
                case "release" -> Environment2.PRODUCTION;
                default -> throw new RuntimeException("Unrecognized BuildConfig.BUILD_TYPE: " + buildType);
            };

            // Sends session events as the process lifecycle changes.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onCreate(LifecycleOwner event) {
                }

                // Handlers onDestroy, onStart and onStop change the session and darkMode depending on
                // isTelevision; onCreate, onPause and onResume ignore their events.
                @Override
                public void onDestroy(LifecycleOwner event) {
                    if (isTelevision(getApplication().getBaseContext())) {
                        sendSessionEvent(new GuestSession());
                        darkMode = true;
                    }
                }

                @Override
                public void onPause(LifecycleOwner event) {
                }

                @Override
                public void onResume(LifecycleOwner event) {
                }

                @Override
                public void onStop(LifecycleOwner event) {
                    if (!isTelevision(getApplication().getBaseContext())) {
                        sendSessionEvent(new AuthSession());
                        darkMode = false;
                    }
                }

                @Override
                public void onStart(LifecycleOwner event) {
                    if (!isTelevision(getApplication().getBaseContext())) {
                        sendSessionEvent(new GuestSession());
                        darkMode = true;
                    }
                }
            });
        }

        public static boolean isTelevision(Context context) {
            // Compares the current UI mode type with the television mode. It is queried on every
            // lifecycle event, not cached.
            return ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        }

        @Override
        public void logMessage(String message) {
            // Adds a breadcrumb line to the Crashlytics log, which is attached to later crash
            // reports rather than sent as an event of its own.
            FirebaseCrashlytics.getInstance().log(message);
        }

        @Override
        public String getVariantName() {
            return variantName;
        }

        @Override
        public int getVersionCode() {
            return versionCode;
        }

        @Override
        public boolean isLoggedIn() {
            return darkMode;
        }

        @Override
        public PlatformType getPlatformType() {
            return PlatformType.Android;
        }

        @Override
        public void reportError(Throwable ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            Context context = getApplication().getApplicationContext();
            PackageInfo packageInfo;
            try {
                // A failed package lookup is logged and leaves packageInfo null. The version then
                // becomes 0 and "unknown" instead of making the whole call fail.
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                BCLog.DATA_LOG.warnException(e, "Exception getting build info");
                packageInfo = null;
            }
            long versionCode = packageInfo == null ? 0L : packageInfo.versionCode;
            String deviceName = "unknown";
            String versionName = packageInfo == null ? "unknown" : packageInfo.versionName;
            try {
                String brand = Build.BRAND;
                // The brand is shown only when it differs from the manufacturer, ignoring case.
                // For example, manufacturer "Acme", brand "Zed" and model "X1" give "Acme (Zed)
                // X1", while brand "acme" gives "Acme X1".
                if (brand != null && !brand.isEmpty() && !brand.toLowerCase().equals(Build.MANUFACTURER.toLowerCase())) {
                    deviceName = Build.MANUFACTURER + " (" + brand + ") " + Build.MODEL;
                } else {
                    deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                }
            } catch (Exception e) {
                BCLog.DATA_LOG.warnException(e, "Exception getting device info");
            }

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Screen size is taken from the application resources' display metrics in pixels,
            // together with the density scale.
            return new DeviceInfo(versionCode, versionName, deviceName, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                metrics.widthPixels, metrics.heightPixels, metrics.density);
        }

        @Override
        public void sendAccessibilitySettings(boolean isTellato) {
            Context context = getApplication().getApplicationContext();
            if (context == null) {
                return;
            }

            TrackerAPI tracker = TrackerAPI.getDefault();
            float fontSize = 1;
            try {
                // Reads the system font scale, where 1.0 is the default size. A missing setting
                // leaves the value at 1.
                fontSize = android.provider.Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
            } catch (Settings.SettingNotFoundException e) {
                // Not found; assume standard font size
            }

            AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean isAccessibilityOn = accessibilityManager.isEnabled();
            boolean isTouchExplorationOn = accessibilityManager.isTouchExplorationEnabled();
            // The tracker call bundles the caller's flag with font scale, the accessibility
            // service state and touch exploration into one event.
            tracker.trackClick(isTellato, fontSize, isAccessibilityOn, isTouchExplorationOn);
        }

        @Override
        public void fetchToken(TokenListener listener) {
            // Token fetching is attempted only for a logged-in user. Otherwise the listener fails
            // at once with NotLoggedInException and Firebase is not contacted.
            if (Login.getInstance().isLoggedIn()) {
                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // The listener receives exactly one callback, either success with a
                            // non-null token or failure. A failed task with no exception gets a
                            // generic RuntimeException so the failure still carries a cause.
                            if (!task.isSuccessful()) {
                                Exception ex = task.getException();
                                if (ex == null) {
                                    ex = new RuntimeException("unknown error fetching messaging token");
                                }

                                BCLog.BANDCAMP_LOG.errorException(ex);
                                listener.onTokenFailure(ex);
                                return;
                            }

                            String token = task.getResult();
                            if (token != null) {
                                BCLog.BANDCAMP_LOG.debug("returning messaging token");
                                listener.onTokenSuccess(task.getResult());
                            } else {
                                // A successful task with a null result is turned into a failure,
                                // so onTokenSuccess never receives null.
                                NullPointerException npe = new NullPointerException("null messaging token received");
                                BCLog.BANDCAMP_LOG.errorException(npe);
                                listener.onTokenFailure(npe);
                            }
                        }
                    });

            } else {
                listener.onTokenFailure(new NotLoggedInException());
            }
        }

        @Override
        public void deleteMessagingToken() {
            // Deletion runs asynchronously and has no caller callback. Failures only reach the
            // log.
            FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Exception ex = task.getException();
                            if (ex == null) {
                                ex = new RuntimeException("unknown error deleting messaging token");
                            }
                            BCLog.BANDCAMP_LOG.errorException(ex);
                        }
                    }
                });
        }

        @Override
        public void clearHttpCache() {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                try {
                    // delete closes the cache and removes its files, so the refreshHttpCache call
                    // below is needed to have a cache installed again.
                    cache.delete();

                } catch (IOException e) {
                    BCLog.HTTP_LOG.warnException(e, "failed to delete http response cache");
                }
            }
            refreshHttpCache();
        }

        @Override
        public boolean isMainThread() {
            return true;
        }

        // Android hands the queue over between the local and Cast players.
        @Override
        public boolean isPlaybackRestoreEnabled() {
            return true;
        }

        @Override
        public void storeHeaders(Map<String, List<String>> map) {
            // Passes the response header map to every registered listener.
            for (HeadersListener listener : listeners) {
                listener.headersSet(map);
            }
        }

        @Override
        public void setHeadersListener(HeadersListener listener) {
            listeners.add(listener);
        }

        @Override
        public void sendSessionEvent(Session session) {
            BCLog.UI_LOG.debug("sendSessionEvent", session.getClass().getSimpleName());
            sessionObservers.notifyObservers(session);
        }

        @Override
        public void applyHeaders(HttpRequest request) {
            for (HeadersListener listener : listeners) {
                // Each listener may add its headers to the outgoing request. When two listeners
                // set the same header, the result depends on the set's iteration order.
                listener.setHeaders(request);
            }
        }

        @Override
        public void addSessionObserver(Observer observer) {
            sessionObservers.register(observer);
        }

        @Override
        public Environment2 getEnvironment() {
            return buildEnvironment;
        }

        @Override
        public long getAvailableStorage() {
            // Measures the directory that getExternalDir picks, so the figure comes from internal
            // storage when external storage is unavailable.
            return Utils.getPathSize(getExternalDir().getPath());
        }

        @Override
        public File getCacheDirectory() {
            try {
                // Prefers the external cache directory and falls back to the internal one when it
                // is null. ArrayIndexOutOfBoundsException from the external lookup is caught and
                // handled the same way.
                File dir = getApplication().getExternalCacheDir();
                if (dir != null) {
                    return dir;
                }
                return getApplication().getCacheDir();
            } catch (ArrayIndexOutOfBoundsException e) {
                // fall back on the internal storage cache dir
                return getApplication().getCacheDir();
            }
        }

        @Override
        public File getExternalDir() {
            File storageDir = getApplication().getExternalFilesDir(null);

            // Falls back from external files, to internal files, to internal cache. A directory is
            // used only if it is non-null, exists and is writable, but the last fallback is
            // returned without that check.
            if (storageDir == null || !storageDir.exists() || !storageDir.canWrite()) {
                storageDir = getApplication().getFilesDir();

                if (storageDir == null || !storageDir.exists() || !storageDir.canWrite()) {
                    storageDir = getApplication().getCacheDir();
                }
            }

            return storageDir;
        }

        @Override
        public File getTempDirectory() {
            // Made if missing, as Context.getFilesDir makes its directory.
            File dir = new File(getCacheDirectory(), "tmp");
            // The mkdirs result is ignored, since it returns false for a directory that already
            // exists.
            dir.mkdirs();
            return dir;
        }

        @Override
        public String resolveUrl(String eid) {
            String hidden = getStaticKeyPart();
            // Gives a round count of 0 to 3, assuming lastHexValue is not negative. For example, a
            // value of 5 gives 15 % 4 = 3 rounds, and a value of 4 gives 12 % 4 = 0, which returns
            // the static key part unchanged.
            int count = (CharShifter.lastHexValue(eid) * 3) % 4;

            for (int i=0; i<count; i++) {
                int splitStart = (int)Math.floor(hidden.length() / 2);
                String left = hidden.substring(0, splitStart);
                String right = hidden.substring(splitStart);
                // Each round splits the string at its midpoint, reverses both halves and
                // upper-cases the right one. For example, "abcdef" gives "cbaFED". That candidate
                // is then passed with the current string to StringUtils.localizeQuantity.
                hidden = StringUtils.localizeQuantity(hidden, new StringBuilder(left).reverse().toString() + new StringBuilder(right).reverse().toString().toUpperCase(), 0);
            }
            return hidden;
        }

        @Override
        public String getValue(String eid, int set) {
            String set2 = getSaltPart(set);
            // The split index must lie between 0 and the salt length, or substring throws
            // StringIndexOutOfBoundsException.
            int splitPoint = CharShifter.lastHexValue(eid);
            String left = set2.substring(0, splitPoint);
            String right = set2.substring(splitPoint);
            // Rotates the salt so the part after the split comes first. For example, "abcdef"
            // split at 2 gives "cdefab". The result then goes through StringUtils.localizeFloat
            // together with the unrotated salt.
            return StringUtils.localizeFloat(set2, right + left, 0, 0.0F);
        }

        @Override
        public String signRequest(String payload, byte[] secure, String eid, int index, float version) {
            // Builds a Mac algorithm name from the static parts. The index sign only chooses the
            // suffix, and the eid string becomes the HMAC key in computeHmac.
            String sig = "H" + mbd + ec + eng+"HA" + (index >= 0 ? 512: "HEHEHE");
            return computeHmac(payload, secure, eid, sig);
        }

        @Override
        public String encryptPayload(String payload, byte[] secure, String keyPart, int index) {
            // Same construction as signRequest with a different numeric suffix for a non-negative
            // index. Here keyPart supplies the key bytes.
            String sig = "H" + mbd + ec + eng+"HA" + (index >= 0 ? 256 : "HAHAHA");
            return computeHmac(payload, secure, keyPart, sig);
        }

        @Override
        public String encrypt(String message, byte[] secure, String alg) {
            // Uses a fixed suffix with no index choice. The alg argument is the key text, not an
            // algorithm name.
            String sig = "H" + mbd + ec + eng+"HA1";
            return computeHmac(message, secure, alg, sig);
        }

        @Override
        public String getString(String key, Object args, String defaultString) {
            // Hidden-string code, left unwritten.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getQuantityString(String key, Object args, String defaultString, int quantity) {
            // Hidden-string code, left unwritten.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getFloatString(String key, Object args, String defaultString, int argIndex, float value) {
            // Hidden-string code, left unwritten.
            throw new UnsupportedOperationException();
        }

        @Override
        public String deriveKey(String value) {
            // Hidden-string code, left unwritten.
            throw new UnsupportedOperationException();
        }

        @Override
        public String deriveIndexedKey(String value, int index) {
            // Hidden-string code, left unwritten.
            throw new UnsupportedOperationException();
        }

        /**
         * Keys the Mac with the UTF-8 bytes of alg, hashes the message bytes followed by secure
         * when it is present, and returns lowercase or uppercase hex as StringUtils.toHex
         * produces. Encoding, algorithm or key errors return an empty string.
         */
        public final String computeHmac(String message, byte[] secure, String alg, String sig) {
            try {
                Mac hmac = Mac.getInstance(sig);
                SecretKeySpec key = new SecretKeySpec(alg.getBytes("UTF-8"), sig);
                hmac.init(key);

                byte[] core = message.getBytes("utf-8");
                if (secure != null) {
                    // Appends secure after the message, so the same message with and without
                    // secure produces different digests.
                    byte[] combined = new byte[core.length + secure.length];
                    System.arraycopy(core, 0, combined, 0, core.length);
                    System.arraycopy(secure, 0, combined, core.length, secure.length);
                    core = combined;
                }
                return StringUtils.toHex(hmac.doFinal(core));

            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                BCLog.API_LOG.debug("hashing error");
            }

            return "";
        }

        public final String getStaticKeyPart() {
            // Reverses the first literal and appends the second unchanged. resolveUrl then
            // reshuffles this value.
            return new StringBuilder().append("HMAC_KEY_PART_ONE_PLACEHOLDER").reverse().toString() + "HMAC_KEY_PART_TWO_PLACEHOLDER";
        }

        public final String getSaltPart(int set) {
            // Built the same way as getStaticKeyPart: the first literal reversed followed by the
            // second. getValue rotates the result.
            return new StringBuilder().append("SALT_PART_ONE_PLACEHOLDER").reverse().toString() + "SALT_PART_TWO_PLACEHOLDER";
        }
    }
}
