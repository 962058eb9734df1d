// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
// A renderer is prepared, then driven by the player's playback thread through doSomeWork.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** Opens the source; returns false while it is not ready yet. */
    protected abstract boolean doPrepare(long positionUs) throws ExoPlaybackException;

    protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    protected abstract void seekTo(long positionUs) throws ExoPlaybackException;

    protected abstract void onStarted() throws ExoPlaybackException;

    protected abstract void onStopped() throws ExoPlaybackException;

    protected abstract void onReleased();

    protected abstract boolean isReady();

    protected abstract boolean isEnded();

    protected abstract long getDurationUs();

    protected abstract long getPositionUs();

    protected abstract long getBufferedPositionUs();

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
