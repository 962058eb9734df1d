package activity;

/**
 * No-op hook called before each notification channel is created.
 */
public final class ChannelCompat {

    /**
     * Empty. It runs once for each channel actually created, just before that channel is built.
     */
    public static void initPlatformChannels() { }

}
