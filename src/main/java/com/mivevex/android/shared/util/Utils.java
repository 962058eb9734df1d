package com.mivevex.android.shared.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;

import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;
import com.mivevex.android.R;
import java.io.File;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: clamping, joining and text with inline images.
 */
public final class Utils {

    /** A {name} token in a string resource, replaced by the image of that name. */
    /** An HTML link, as in <a href="...">. */
    private static final Pattern HTML_ANCHOR = Pattern.compile("<a\\s+[^>]*href", Pattern.CASE_INSENSITIVE);

    private static final Pattern IMAGE_TOKEN = Pattern.compile("\\{([a-z_]+)\\}");

    private Utils() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static String join(int[] values, String delim) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(delim);
                }
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    public static String join(long[] values, String delim) {
        return values == null ? "" : com.mivevex.android.util.Utils.join(values, delim);
    }

    /**
     * Replaces each {name} token of the text by the drawable that images maps to that name, drawn
     * square at the paired size in px. Tokens without an image stay as they are; a null map leaves
     * the text unchanged.
     */
    public static CharSequence formatText(String text, Map<String, Pair<Drawable, Integer>> images) {
        return formatWithImages(text, images);
    }

    public static CharSequence formatWithImages(String text, Map<String, Pair<Drawable, Integer>> images) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (images == null || images.isEmpty()) {
            return builder;
        }
        Matcher matcher = IMAGE_TOKEN.matcher(text);
        while (matcher.find()) {
            Pair<Drawable, Integer> image = images.get(matcher.group(1));
            if (image == null || image.first == null) {
                continue;
            }
            Drawable drawable = image.first.mutate();
            int size = image.second != null ? image.second : drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, size, size);
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Text shown as a link: the part between [[ and ]] (the markers are dropped), or the whole text
     * when it has no markers, takes the link colour. Image tokens are replaced as in
     * formatWithImages.
     */
    public static CharSequence formatLinkText(String text, Map<String, Pair<Drawable, Integer>> images, int linkColor) {
        int start = text.indexOf("[[");
        int end = text.indexOf("]]");
        if (start < 0 || end < start) {
            start = 0;
            end = text.length();
        } else {
            text = text.substring(0, start) + text.substring(start + 2, end) + text.substring(end + 2);
            end -= 2;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(formatWithImages(text, images));
        builder.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Text with a link in it: the part between [[ and ]] (the markers are dropped), or the whole
     * text when it has no markers, calls the listener when tapped. Image tokens are replaced as in
     * formatWithImages. The text view needs a LinkMovementMethod for the taps to arrive.
     */
    public static CharSequence styledWithLinks(String text, Map<String, Pair<Drawable, Integer>> images, final View.OnClickListener listener) {
        int start = text.indexOf("[[");
        int end = text.indexOf("]]");
        if (start < 0 || end < start) {
            start = 0;
            end = text.length();
        } else {
            text = text.substring(0, start) + text.substring(start + 2, end) + text.substring(end + 2);
            end -= 2;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(formatWithImages(text, images));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * @return a plain-text report of the app version, the device and the system, one item a line
     */
    public static String getStatusReport(Context context) {
        StringBuilder report = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report.append("App: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        } catch (Exception e) {
            report.append("App: unknown\n");
        }
        report.append("Package: ").append(context.getPackageName()).append('\n');
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        report.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("Locale: ").append(java.util.Locale.getDefault().toLanguageTag()).append('\n');
        return report.toString();
    }

    /**
     * @return the text, or an empty string for null
     */
    public static CharSequence safeText(CharSequence text) {
        return text != null ? text : "";
    }

    /**
     * A name as shown in running text: trimmed, with each run of whitespace (line breaks included)
     * made one space. Null gives an empty string.
     */
    public static String formatDisplayName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }

    /**
     * @return the free bytes that this app may use on the file system of the path
     */
    public static long getPathSize(String path) {
        return new File(path).getUsableSpace();
    }

    /**
     * HTML from the server (or a string resource) as styled text; null gives an empty text.
     */
    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * @return whether the text holds an HTML anchor or a web address
     */
    public static boolean hasLinks(String text) {
        return text != null && (HTML_ANCHOR.matcher(text).find() || Patterns.WEB_URL.matcher(text).find());
    }

    /**
     * Text written on the site (about, credits) with its web and email addresses made into links.
     * With asSingleLine, line breaks become spaces.
     */
    public static Spanned formatMarkup(String text, boolean asSingleLine) {
        String plain = text == null ? "" : text;
        if (asSingleLine) {
            plain = plain.replaceAll("\\s*\\n\\s*", " ");
        }
        SpannableString result = new SpannableString(plain);
        Linkify.addLinks(result, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return result;
    }

    /**
     * A fan's comment, which the server sends as HTML, as text to show.
     */
    public static CharSequence formatForDisplay(String text) {
        return fromHtml(text == null ? null : text.trim());
    }

    /**
     * The possessive form of an artist's name: "Name's", or "Names'" for a name ending in s.
     */
    public static String formatArtistName(String name) {
        if (name == null) {
            return "";
        }
        return name.endsWith("s") ? name + "'" : name + "'s";
    }

    /**
     * A date given in seconds since the epoch, in UTC, e.g. "January 5, 2020".
     */
    public static String formatDate(long seconds) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    /**
     * A date given in seconds since the epoch, relative to now: "3 hours ago" within the last four
     * hours, then "today", "yesterday", or the date, e.g. "5 Jan, 2020".
     */
    public static String formatDate(Resources res, long seconds) {
        return formatDate(res, seconds, true);
    }

    /**
     * As formatDate(res, seconds, withTime), with the application's resources.
     */
    public static String formatDate(long seconds, boolean withTime) {
        return formatDate(com.mivevex.android.TellaTo.getInstance().getResources(), seconds, withTime);
    }

    /**
     * As formatDate(res, seconds); without withTime, a time of today is just "today", so two
     * times of one day give the same text. Days are whole 86400-second spans back from now.
     */
    public static String formatDate(Resources res, long seconds, boolean withTime) {
        long diff = System.currentTimeMillis() / 1000L - seconds;
        long daysAgo = diff / 86400;
        if (daysAgo == 1) {
            return res.getString(R.string.utils_date_yesterday);
        } else if (daysAgo != 0) {
            return new SimpleDateFormat("d MMM, yyyy", Locale.getDefault()).format(new Date(seconds * 1000));
        }
        long minutes = diff / 60;
        long hours = minutes / 60;
        if (!withTime || hours > 4) {
            return res.getString(R.string.utils_date_today);
        } else if (hours > 0) {
            return res.getQuantityString(R.plurals.utils_date_hours_ago, (int) hours, (int) hours);
        } else if (minutes > 0) {
            return res.getQuantityString(R.plurals.utils_date_minutes_ago, (int) minutes, (int) minutes);
        } else if (diff > 15) {
            return res.getQuantityString(R.plurals.utils_date_seconds_ago, (int) diff, (int) diff);
        }
        return res.getString(R.string.utils_date_just_now);
    }

    /**
     * A release date given in seconds since the epoch, in UTC; abbreviated gives "Jan 5, 2020".
     * A null date gives "".
     */
    public static String formatReleaseDate(Long seconds, boolean abbreviated) {
        if (seconds == null) {
            return "";
        }
        DateFormat format = DateFormat.getDateInstance(abbreviated ? DateFormat.MEDIUM : DateFormat.LONG,
                Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(float seconds) {
        return formatDuration(seconds, false);
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from an hour on or when forceHours is set.
     */
    public static String formatDuration(float seconds, boolean forceHours) {
        long s = Math.max(0, Math.round(seconds));
        if (forceHours || s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * @return the date in seconds since the epoch, or 0 for a null date
     */
    public static long toUnixSeconds(Date date) {
        return date == null ? 0 : date.getTime() / 1000;
    }

    /**
     * The text with its tokens replaced as in replaceTokens, all of it in the given colour.
     */
    public static Spanned formatSpanned(String text, Map<String, ?> parts, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(replaceTokens(text, parts));
        builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Replaces each {name} token of the text by what parts maps to that name: text takes the
     * token's place, a drawable paired with its size in px is drawn there, and any other object is
     * set as a span over the token (a DrawableSpan, for one). Tokens without a part stay as they
     * are.
     */
    public static Spanned replaceTokens(String text, Map<String, ?> parts) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (parts == null || parts.isEmpty()) {
            return builder;
        }
        Matcher matcher = IMAGE_TOKEN.matcher(text);
        // right to left, so replacing a token keeps the offsets of those before it
        List<int[]> tokens = new ArrayList<>();
        while (matcher.find()) {
            tokens.add(new int[] {matcher.start(), matcher.end()});
        }
        for (int i = tokens.size() - 1; i >= 0; i--) {
            int start = tokens.get(i)[0];
            int end = tokens.get(i)[1];
            Object part = parts.get(text.substring(start + 1, end - 1));
            if (part == null) {
                continue;
            }
            if (part instanceof CharSequence) {
                builder.replace(start, end, (CharSequence) part);
            } else if (part instanceof Pair && ((Pair<?, ?>) part).first instanceof Drawable) {
                Pair<?, ?> image = (Pair<?, ?>) part;
                Drawable drawable = ((Drawable) image.first).mutate();
                int size = image.second instanceof Integer ? (Integer) image.second : drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, size, size);
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.setSpan(part, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
