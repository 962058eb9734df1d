package app.text2;

/**
 * Receives a call when playback starts and another when it stops.
 */
public interface TextStateListener {

    void onDehydrate();
    void onPlaybackStopped();
}
