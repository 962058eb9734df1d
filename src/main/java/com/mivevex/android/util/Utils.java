/*
 * Static helpers for an Android app that turn numbers into display text (durations, byte sizes,
 * and epoch-second timestamps as dates or relative phrases), join or concatenate collections, hash
 * strings, build image paths and gather device and storage figures for diagnostics. Almost all
 * time helpers take seconds since the epoch and multiply by 1000 before handing the value to
 * Calendar or Formatter. The only shared state is two date formatters: df is read under its own
 * lock by parseJSONDate, and defaultDateFormat backs the one-argument relativeDay.
 * systemInfoString composes DeviceInfo, storageAvailableForPath and formatSize into one report
 * string.
 */
package com.mivevex.android.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.mivevex.android.Constants;
import com.mivevex.shared.util.BCLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Utils {

    static final String DATE_FORMAT = "dd MMM yyyy kk:mm:ss zzz";
    /**
     * Fixed to Locale.US so that month abbreviations parse the same on every device; the pattern
     * reads text shaped like formatJSONDate's output, e.g. "05 Mar 2014 13:07:09 UTC".
     */
    static final DateFormat df = new SimpleDateFormat (DATE_FORMAT, Locale.US);

    /**
     * Uses the device's default locale and time zone; relativeDay falls back to it for anything
     * older than yesterday.
     */
    private static SimpleDateFormat defaultDateFormat = new SimpleDateFormat("d MMM, yyyy");

    /**
     * Raw API level numbers, compared against Build.VERSION.SDK_INT through apiAtLeast.
     */
    public static final int ICE_CREAM_SANDWICH = 14;
    public static final int ICE_CREAM_SANDWICH_MR1 = 15;
    public static final int JELLY_BEAN = 16;
    public static final int JELLY_BEAN_MR1 = 17;
    public static final int JELLY_BEAN_MR2 = 18;
    public static final int KITKAT = 19;
    public static final int LOLLIPOP = 21;

    public static boolean apiAtLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        // Each read may fill only part of the buffer, so only len bytes are written; -1 marks end
        // of stream. Neither stream is closed or flushed here.
        for(int len = is.read(bytes); len != -1; len = is.read(bytes))
            os.write(bytes, 0, len);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] concatArrays(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        // Arrays.copyOf keeps the runtime component type of first, so every element of rest must
        // be storable in it. Example: first of length 1 plus rest arrays of lengths 2 and 1 gives
        // a result of length 4, filled at offsets 1 and then 3.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Puts delim only between elements, so an empty iterable gives "" and a single element gives
     * just that element; null elements become "null" through StringBuilder.append(Object).
     */
    public static String join(Iterable iterable, String delim) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(Object o : iterable) {
            if(first) {
                first = false;
            } else {
                builder.append(delim);
            }
            builder.append(o);
        }
        return builder.toString();
    }

    public static String join(Object[] arry, String delim) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(Object o : arry) {
            if(first) {
                first = false;
            } else {
                builder.append(delim);
            }
            builder.append(o);
        }
        return builder.toString();
    }

    /**
     * Same joining rule as the object versions, for primitive longs, so no boxing is needed.
     */
    public static String join(long[] arry, String delim) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(int i = 0; i < arry.length; i++) {
            if(first) {
                first = false;
            } else {
                builder.append(delim);
            }
            builder.append(arry[i]);
        }
        return builder.toString();
    }

    public static String truncate(String str, int length) {
        // When length equals the string length, substring returns the whole string, so ">=" and
        // ">" behave the same.
        if(str.length() >= length) {
            return str.substring(0, length);
        }
        return str;
    }

    public static String formatDuration(Float time, boolean forceHours) {
        // Rounds to whole seconds; -1 is the only value that yields an empty string, so inputs
        // from -1.5 up to but not including -0.5 give "".
        long s = Math.round(time);
        if(s == -1) {
            return "";
        }
        String result;
        // Example: 3725.4 rounds to 3725 and gives "1:02:05"; 125 gives "02:05" unless forceHours
        // is set, which gives "0:02:05".
        if(forceHours || s >= 3600) {
            result = String.format("%d:%02d:%02d", s/3600, (s%3600)/60, (s%60));
        } else {
            result = String.format("%02d:%02d", s/60, (s%60));
        }
        return result;
    }

    public static String formatSize(double bytes) {
        final double KB = 1024.0;
        final double MB = 1048576.0;
        final double GB = 1073741824.0;
        final double TB = 1099511627776.0;

        String result;
        // The thresholds are strict, so exactly 1048576 bytes prints "1024.0 KB" rather than "1.0
        // MB". Zero is special-cased as MB; for example, 1536 gives "1.5 KB". String.format uses
        // the default locale, so the decimal separator can be a comma.
        if(bytes == 0.0) {
            result = "0.0 MB";
        } else if(bytes > TB) {
            result = String.format("%.1f", bytes/TB) + " TB";
        } else if(bytes > GB) {
            result = String.format("%.1f", bytes/GB) + " GB";
        } else if(bytes > MB) {
            result = String.format("%.1f", bytes/MB) + " MB";
        } else {
            result = String.format("%.1f", bytes/KB) + " KB";
        }

        return result;
    }

    public static String formatDate(long time) {
        // Seconds become milliseconds; the date is printed in the default time zone and locale,
        // unlike the UTC variants below.
        time = time * 1000;
        return String.format("%tB %te, %tY", time, time, time);
    }

    public static String formatUTCDate(long time, boolean showYear) {
        // Pinning the calendar to UTC makes the printed day the same on every device, whatever its
        // time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time * 1000);

        if(showYear) {
            return String.format("%tB %te, %tY", c, c, c);
        } else {
            return String.format("%tB %te", c, c);
        }
    }

    public static String formatUTCDate(long time) {
        return formatUTCDate(time, true);
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text could hash differently
            // under another default.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0..255, and the loop pads single
                // digits, e.g. 0x0A becomes "0a", so the result is 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            s = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // On failure the input string is returned unchanged rather than a hash.
            BCLog.DATA_LOG.errorException(e, "Could not make md5");
        }
        return s;
    }
    
    public static long parseJSONDate(String timestr) {
        if (timestr != null) {
            try {
                // DateFormat keeps mutable parse state, so concurrent callers must not share df
                // without this lock.
                synchronized (df) {
                    return (df.parse (timestr).getTime() / 1000);
                }
            } catch (ParseException e) {
            }
        }
        // Returns -1 for null or unparsable text; formatDuration treats that same value as "no
        // value".
        return -1;
    }
    
    public static String formatJSONDate(long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time * 1000);

        // Locale.US keeps the month abbreviation English, so parseJSONDate, which reads with a
        // US-locale formatter, can parse the result back.
        return String.format(Locale.US, "%td %tb %tY %tT UTC", c,c,c,c);
    }

    /**
     * Same as formatUTCDate but with abbreviated month names (%tb instead of %tB).
     */
    public static String formatUTCDateShort(long time, boolean showYear) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time * 1000);

        if(showYear) {
            return String.format("%tb %te, %tY", c, c, c);
        } else {
            return String.format("%tb %te", c, c);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long storageAvailableForPath(String path) {
        StatFs stat = new StatFs(path);
        // The long getters exist only from API 18. Below that, the int results are widened into
        // long locals before multiplying, so the product cannot overflow int.
        if(apiAtLeast(JELLY_BEAN_MR2)) {
            long blockSize, availBlocks;
            blockSize = stat.getBlockSizeLong();
            availBlocks = stat.getAvailableBlocksLong();
            return availBlocks * blockSize;
        } else {
            long blockSize, availBlocks;
            blockSize = stat.getBlockSize();
            availBlocks = stat.getAvailableBlocks();
            return availBlocks * blockSize;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long storageMaxForPath(String path) {
        StatFs stat = new StatFs(path);
        if(apiAtLeast(JELLY_BEAN_MR2)) {
            long blockSize, totalBlocks;
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        } else {
            long blockSize, totalBlocks;
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }
    }

    /**
     * Fields keep their "unknown" or 0 defaults when a lookup throws, so callers always get a
     * filled object.
     */
    public static class DeviceInfo {
        public long appLongVersion = 0;
        public String appShortVersion = "unknown";
        public String device = "unknown";
        public String osVersion = "unknown";
        public long screenWidth = 0, screenHeight = 0;
        public float screenDensity = 0;

        public DeviceInfo(Context context) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                this.appLongVersion = info.versionCode;
                this.appShortVersion = info.versionName;
            } catch (Exception e) {
                BCLog.DATA_LOG.debug("Exception getting build info() : e = " + e);
            }

            try {
                // The brand is shown only when it differs from the manufacturer ignoring case,
                // giving for example "Maker (Brand) Model"; otherwise "Maker Model".
                if(Build.BRAND != null && !Build.BRAND.isEmpty() &&
                        !Build.BRAND.toLowerCase().equals(Build.MANUFACTURER.toLowerCase())) {

                    this.device = Build.MANUFACTURER + " (" + Build.BRAND + ") " + Build.MODEL;
                } else {
                    this.device = Build.MANUFACTURER + " " + Build.MODEL;
                }
            } catch (Exception e) {
                BCLog.DATA_LOG.debug("Exception getting device info() : e = " + e);
            }

            // OS version and display metrics sit outside any try, so exceptions here reach the
            // caller.
            this.osVersion = Build.VERSION.RELEASE;

            DisplayMetrics m = context.getResources().getDisplayMetrics();
            this.screenWidth = m.widthPixels;
            this.screenHeight = m.heightPixels;
            this.screenDensity = m.density;
        }
    }

    /**
     * Writes numbered lines to the debug log only and returns nothing; the free-space figure is
     * rounded down to whole MB.
     */
    public static void dumpSystemInfo(Application app) {
        BCLog.DATA_LOG.debug("0. System info dump");
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        BCLog.DATA_LOG.debug("1. DisplayMetrics: " + m.toString());
        long bytesAvailable = Utils.storageAvailableForPath(app.getFilesDir().getPath());
        BCLog.DATA_LOG.debug("2. Bytes avail in files directory: " + bytesAvailable + ", MBs: " + (bytesAvailable/(1024*1024)));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        long heapSize = am.getMemoryClass();
        BCLog.DATA_LOG.debug("3. Heap size (MBs): " + heapSize);
    }

    public static String systemInfoString(Context c) {
        try {
            StringBuilder sb = new StringBuilder(20);
            sb.append("System Overview\n");
            // Any RuntimeException from here on, including from DeviceInfo, is caught below and
            // turns the whole report into "".
            Utils.DeviceInfo deviceInfo = new Utils.DeviceInfo(c);
            sb.append("* Application: ").append(deviceInfo.appShortVersion).append("-").append(deviceInfo.appLongVersion).append("\n");
            sb.append("* Device/OS: ").append(deviceInfo.device).append("/").append(deviceInfo.osVersion).append("\n");

            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            long heapSize = am.getMemoryClass();
            sb.append("* Max heap size MBs: ").append(heapSize).append("\n");
            DisplayMetrics m = c.getResources().getDisplayMetrics();
            sb.append("* Display: ").append(m.toString()).append("\n");

            long internalAvailableBytes, externalAvailableBytes;
            internalAvailableBytes = Utils.storageAvailableForPath(c.getFilesDir().getPath());
            sb.append("* Avail. for local files: ").append(Utils.formatSize(internalAvailableBytes)).append("\n");
            // Reports no external storage only when it is both unmounted and removable; otherwise
            // it tries the external cache dir, which can still be null.
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                sb.append("* No external files (e.g. SD card)");
            } else {
                File path = c.getExternalCacheDir();
                if(path != null) {
                    externalAvailableBytes = Utils.storageAvailableForPath(path.getPath());
                    sb.append("* Avail. for external files (e.g. SD card): ").append(Utils.formatSize(externalAvailableBytes));
                } else {
                    sb.append("* No external files (e.g. SD card)");
                }
            }
            sb.append("\n");
            return sb.toString();
        } catch (RuntimeException e) {
            BCLog.DATA_LOG.warnException(e, "Utils.systemInfoString failed, returning nothing");
            return "";
        }
    }

    public static String relativeDay(long secondsSinceEpoch) {
        return relativeDay(secondsSinceEpoch, defaultDateFormat);
    }

    public static String relativeDay(long secondsSinceEpoch, SimpleDateFormat format) {
        String when;
        // Counts whole 24-hour spans, not calendar days: something 23 hours ago is "today" even if
        // it fell on yesterday's date. Integer division truncates toward zero, so times up to one
        // day in the future also give 0.
        long daysAgo = ((System.currentTimeMillis() / 1000L) - secondsSinceEpoch) / 86400;

        switch ((int)daysAgo) {
            case 0: when = "today"; break;
            case 1: when = "yesterday"; break;

            default:
                Calendar then = Calendar.getInstance();
                then.setTimeInMillis(secondsSinceEpoch * 1000);
                // Everything two or more spans old, and anything more than one span in the future,
                // is printed through the given format in the default time zone.
                when = format.format(then.getTime());
                break;
        }
        return when;
    }

    public static String relativeTime(long secondsSinceEpoch) {
        String when = relativeDay(secondsSinceEpoch);

        // Reference comparison works because relativeDay returns the "today" literal itself, and
        // Java interns literals; a string built another way would not match.
        if(when == "today") {
            long now = System.currentTimeMillis() / 1000L;
            long diff = now - secondsSinceEpoch;  // seconds ago
            long minutes = diff/60;
            long hours = minutes/60;

            // Example: 7300 seconds ago gives 121 minutes and 2 hours, so "2 hours ago"; 30
            // seconds gives "30 seconds ago"; 15 or fewer gives "just now"; 5 or more hours stays
            // "today".
            if(hours > 4) {
                when = "today";
            } else if (hours > 0) {
                when = "" + hours + " hour" + (hours > 1 ? "s" : "") + " ago";
            } else if (minutes > 0) {
                when = "" + minutes + " minute" + (minutes > 1 ? "s" : "") + " ago";
            } else if (diff > 15) {
                when = "" + diff + " seconds ago";
            } else {
                when = "just now";
            }
        }
        return when;
    }

    public static String possessify(String s) {
        // Only a lowercase trailing "s" counts, so "James" becomes "James'" while "JAMES" becomes
        // "JAMES's".
        return s.endsWith("s") ? s + "'" : s + "'s";
    }

    public static int IMAGE_FORMAT_ART_THUMB = 2;
    public static int IMAGE_FORMAT_ART_THUMB_THUMB = 3;
    public static int IMAGE_FORMAT_ART_EMBEDDED_METADATA_LARGE = 5;
    public static int IMAGE_FORMAT_ART_EMBEDDED_PLAYER_LARGE = 7;
    public static int IMAGE_FORMAT_BIO_PHONE = 23;

    public static String buildImageURL(long artId, int size_id) {
        return buildImageURL(artId, size_id, false);
    }

    public static String buildArtURL(long artId, int size_id) {
        return buildImageURL(artId, size_id, true);
    }

    public static String buildImageURL(long artId, int size_id, boolean isArt) {
        // Art images get an "a" before the id; for example, artId 42 and size 2 end in
        // "a42_2.jpg", and without the prefix in "42_2.jpg".
        String prefix = isArt ? "a" : "";
        String baseURL = "http://f.mivevex.com/img/";
        StringBuffer sb = new StringBuffer();
        sb.append(baseURL).append(prefix).append(artId).append("_").append(size_id).append(".jpg");
        return sb.toString();
    }

    public static void crash() {
        // In development builds this logs and then spins forever, hanging the calling thread; in
        // other builds it only logs a warning when WARN is loggable.
        if(Constants.DEVELOPMENT) {
            BCLog.DATA_LOG.error("CRASH CRASH CRASH");
            int crash = 0;
            while(true) {
                ++crash;
            }
        } else {
            if(BCLog.DATA_LOG.isLoggable(BCLog.Level.WARN)) {
                BCLog.DATA_LOG.warn("ignoring 'crash' call in production build");
            }
        }
    }
}
