package util;

import com.mivevex.shared.platform.Platform;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * Several formatters to convert between Date and a String
 *
 */
public final class DateUtils2 {
    public static final SimpleDateFormat localDateFormat;
    public static final SimpleDateFormat gmtDateFormat;
    public static final SimpleDateFormat timeFormat;
    public static final SimpleDateFormat mediumDateFormat;
    public static final SimpleDateFormat shortDateFormat;
    public static final ThreadLocal<DateFormat> utcParser;

    static {
        // Each pattern is picked for the current locale from a skeleton, so field order and
        // separators vary by device.
        String longDatePattern = Platform.getLocalizer().getBestPattern("dMMMMyyyy");
        localDateFormat = new SimpleDateFormat(longDatePattern, Locale.getDefault());
        gmtDateFormat = new SimpleDateFormat(longDatePattern, Locale.getDefault());
        // Same pattern as localDateFormat but always rendered in GMT.
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String timePattern = Platform.getLocalizer().getBestPattern("hmma");
        timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());

        String mediumDatePattern = Platform.getLocalizer().getBestPattern("dMMMyyyy");
        mediumDateFormat = new SimpleDateFormat(mediumDatePattern, Locale.getDefault());

        String shortDatePattern = Platform.getLocalizer().getBestPattern("dMyy");
        shortDateFormat = new SimpleDateFormat(shortDatePattern, Locale.getDefault());

        // SimpleDateFormat keeps mutable parse state, so each thread gets its own parser instance.
        utcParser = new ThreadLocal<DateFormat>() {
            @Override
            public DateFormat initialValue() {
                // Locale.US keeps month names parseable whatever the device locale is; kk is the
                // hour as 1-24.
                DateFormat res = new SimpleDateFormat("dd MMM yyyy kk:mm:ss zzz", Locale.US);
                res.setTimeZone( TimeZone.getTimeZone("UTC") );
                return res;
            }
        };
    }

    public static String formatGmtDate(Date date){
        synchronized (gmtDateFormat) {
            return gmtDateFormat.format(date);
        }
    }


    /**
     * Converts a timestamp of the form "dd MMM yyyy kk:mm:ss zzz" into a unix timestamp.
     *
     * @param timestamp the timestamp string
     * @return timestamp in seconds, or -1 if it can't be parsed
     */
    public static long parseTimestamp(String timestamp) {
        if (timestamp == null) {
            return -1;
        }
        try {
            DateFormat formatter = utcParser.get();
            if (formatter == null) {
                return -1;
            }
            // Input must match the pattern above, including a zone name, or ParseException gives
            // -1.
            Date date = formatter.parse(timestamp);

            if (date == null) return -1;
            // Integer division drops the milliseconds, e.g. 1500 ms becomes 1.
            return date.getTime() / 1000;
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * get the difference in time between two dates, in millis
     * @param d1 first date
     * @param d2 second date
     * @return d2 minus d1, in millis
     */
    public static long diffMillis(Date d1, Date d2) {
        return d2.getTime() - d1.getTime();
    }

    /**
     * Inverse of parseTimestamp: seconds in, e.g. 1 becomes 1000 ms; negative input gives null.
     */
    public static String formatTimestamp(long timestamp) {
        if (timestamp < 0) {
            return null;
        }
        DateFormat formatter = utcParser.get();
        if (formatter == null) {
            return null;
        }
        return formatter.format(new Date(timestamp*1000));
    }
}
