package format;

import android.content.Context;

import com.mivevex.android.R;

import java.util.Locale;

/**
 * Formats counts and durations for list subtitles, e.g. "12 tracks" or "12 tracks, 48 minutes".
 */
public class TextFormatter {

    private static final TextFormatter INSTANCE = new TextFormatter();

    public static TextFormatter getInstance() {
        return INSTANCE;
    }

    public String formatTrackCount(Context context, int trackCount) {
        return context.getResources().getQuantityString(R.plurals.track_count, trackCount, trackCount);
    }

    /**
     * @param duration   total length in seconds
     * @param abbreviate true for the short form of the duration ("1:05:00"), false for words
     *                   ("65 minutes")
     */
    public String formatTrackCountAndDuration(Context context, int trackCount, float duration, boolean abbreviate) {
        long seconds = Math.round(duration);
        String length;
        if (abbreviate) {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            length = hours > 0
                    ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                    : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
        } else {
            int minutes = (int) Math.max(1, Math.round(seconds / 60.0));
            length = context.getResources().getQuantityString(R.plurals.minute_count, minutes, minutes);
        }
        return context.getString(R.string.track_count_and_duration, formatTrackCount(context, trackCount), length);
    }
}
