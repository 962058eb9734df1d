/*
 * Wraps the NotificationChannel constructor, which exists only from API 26, so callers must check
 * the SDK level first.
 */
package activity;

import android.app.NotificationChannel;

/**
 * Creates a NotificationChannel (API 26+).
 */
public final class NotificationChannelFactory {

    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

}
