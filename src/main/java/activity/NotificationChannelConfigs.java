/*
 * Describes the app's notification channels as ChannelSpec records and creates them on API 26 or
 * newer. The static id, name, importance and badge fields feed two lists: fallbackChannels holds
 * only the fallback channel, and allChannels holds all four. createChannels walks a list and
 * creates only the channels whose id the NotificationManager does not yet know, so calling it
 * again adds nothing already present.
 */
package activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.mivevex.shared.util.BCLog;

import java.util.Arrays;
import java.util.List;

/**
 * Notification channel settings and their creation.
 */
public class NotificationChannelConfigs {

    /**
     * Plain value holder for one channel; createChannels copies its fields into a platform
     * channel.
     */
    public static class ChannelSpec {
        public String id;
        public String name;
        public int importance;
        public boolean showBadge;

        public ChannelSpec(String id, String name, int importance, boolean showBadge) {
            this.id = id;
            this.name = name;
            this.importance = importance;
            this.showBadge = showBadge;
        }
    }

    public static String fallbackChannelId     = "fcm_fallback_notification_channel";
    public static String fallbackChannelName   = "Miscellaneous";
    public static int    fallbackImportance    = NotificationManager.IMPORTANCE_HIGH;
    public static boolean fallbackShowBadge    = true;

    public static String playbackChannelId     = "com.mivevex.tellato.channel.playback";
    public static String playbackChannelName   = "Playback";
    public static int    playbackImportance    = NotificationManager.IMPORTANCE_LOW;
    public static boolean playbackShowBadge    = false;

    public static String audioCacheChannelId   = "com.mivevex.tellato.channel.audiocache";
    public static String audioCacheChannelName = "Audio Cache";
    public static int    audioCacheImportance  = NotificationManager.IMPORTANCE_LOW;
    public static boolean audioCacheShowBadge  = false;

    public static String syncChannelId         = "com.mivevex.tellato.channel.syncing";
    public static String syncChannelName       = "Collection Syncing";
    public static int    syncImportance        = NotificationManager.IMPORTANCE_LOW;
    public static boolean syncShowBadge        = false;

    /**
     * Both lists are built during class initialization from the fields above. Changing those
     * fields later does not change the specs already in the lists.
     */
    public static List<ChannelSpec> fallbackChannels = Arrays.asList(
            new ChannelSpec(fallbackChannelId, fallbackChannelName, fallbackImportance, fallbackShowBadge)
    );

    /**
     * Also includes the fallback spec; if fallbackChannels was created earlier, that entry is
     * skipped here as existing.
     */
    public static List<ChannelSpec> allChannels = Arrays.asList(
            new ChannelSpec(fallbackChannelId, fallbackChannelName, fallbackImportance, fallbackShowBadge),
            new ChannelSpec(playbackChannelId, playbackChannelName, playbackImportance, playbackShowBadge),
            new ChannelSpec(audioCacheChannelId, audioCacheChannelName, audioCacheImportance, audioCacheShowBadge),
            new ChannelSpec(syncChannelId, syncChannelName, syncImportance, syncShowBadge)
    );

    public static void createAllChannels(Context appContext) {
        createChannels(appContext, allChannels);
    }

    public static void createChannels(Context appContext, List<ChannelSpec> channels) {
        // Below API 26 this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    appContext.getSystemService(NotificationManager.class);
            if (manager == null) {
                BCLog.DATA_LOG.debug("BCNotifications: NotificationManager not found");
            } else {
                for (ChannelSpec spec : channels) {
                    // Existing channels are left untouched, so a changed name or importance in a
                    // spec never reaches a channel that is already installed.
                    if (manager.getNotificationChannel(spec.id) == null) {
                    	// Empty hook run before each new channel is created.
                    	ChannelCompat.initPlatformChannels();
                        NotificationChannel channel = NotificationChannelFactory.createChannel(spec.id, spec.name, spec.importance);
                        channel.setShowBadge(spec.showBadge);
                        manager.createNotificationChannel(channel);
                        BCLog.DATA_LOG.debug("BCNotifications: created notification channel", spec.id, spec.name, spec.importance);
                    } else {
                        BCLog.DATA_LOG.debug("BCNotifications: skipping already-created notification channel", spec.id, spec.name, spec.importance);
                    }
                }
            }
        }
    }
}
