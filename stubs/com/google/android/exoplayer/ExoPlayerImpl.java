// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
// The renderer runs on a playback thread; listeners hear state changes on the thread that made the player.
// The player is ready once the renderer has output and minBufferMs (minRebufferMs after a stall) is buffered.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private static final long WORK_INTERVAL_MS = 10;

    private final Handler eventHandler;
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final long minBufferUs;
    private final long minRebufferUs;

    private TrackRenderer renderer;
    private boolean hasBeenReady;
    private volatile boolean playWhenReady;
    private volatile int playbackState = STATE_IDLE;
    private volatile long durationUs = UNKNOWN_TIME;
    private volatile long positionUs;
    private volatile long bufferedPositionUs = UNKNOWN_TIME;

    private final Runnable doSomeWork = new Runnable() {
        @Override
        public void run() {
            if (renderer == null) return;
            try {
                renderer.doSomeWork(positionUs, SystemClock.elapsedRealtime() * 1000);
                positionUs = renderer.getPositionUs();
                bufferedPositionUs = renderer.getBufferedPositionUs();
                if (renderer.isEnded()) {
                    setState(STATE_ENDED);
                    return;
                }
                long needUs = hasBeenReady ? minRebufferUs : minBufferUs;
                boolean buffered = durationUs != UNKNOWN_TIME && bufferedPositionUs >= durationUs
                        || bufferedPositionUs - positionUs >= needUs;
                if (renderer.isReady() && buffered) {
                    hasBeenReady = true;
                    setState(STATE_READY);
                } else if (playbackState == STATE_READY) {
                    setState(STATE_BUFFERING);
                }
                playbackHandler.postDelayed(this, WORK_INTERVAL_MS);
            } catch (ExoPlaybackException e) {
                fail(e);
            }
        }
    };

    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        this.minBufferUs = minBufferMs * 1000L;
        this.minRebufferUs = minRebufferMs * 1000L;
        playbackThread = new HandlerThread("ExoPlayerImpl:Handler", android.os.Process.THREAD_PRIORITY_AUDIO);
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseRenderer();
                renderer = renderers[0];
                hasBeenReady = false;
                positionUs = 0;
                setState(STATE_PREPARING);
                try {
                    renderer.doPrepare(0);
                    durationUs = renderer.getDurationUs();
                    setState(STATE_BUFFERING);
                    if (playWhenReady) renderer.onStarted();
                    playbackHandler.post(doSomeWork);
                } catch (ExoPlaybackException e) {
                    fail(e);
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (renderer != null && playbackState != STATE_PREPARING) {
                        if (playWhenReady) renderer.onStarted(); else renderer.onStopped();
                    }
                } catch (ExoPlaybackException e) {
                    fail(e);
                }
                final int state = playbackState;
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onPlayerStateChanged(playWhenReady, state);
                            listener.onPlayWhenReadyCommitted();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(final long positionMs) {
        positionUs = positionMs * 1000;
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (renderer == null || playbackState == STATE_IDLE) return;
                try {
                    renderer.seekTo(positionMs * 1000);
                    if (playWhenReady) renderer.onStarted();
                    if (playbackState == STATE_ENDED || playbackState == STATE_READY) {
                        setState(STATE_BUFFERING);
                    }
                    playbackHandler.removeCallbacks(doSomeWork);
                    playbackHandler.post(doSomeWork);
                } catch (ExoPlaybackException e) {
                    fail(e);
                }
            }
        });
    }

    @Override
    public void stop() {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseRenderer();
                setState(STATE_IDLE);
            }
        });
    }

    @Override
    public void release() {
        stop();
        playbackThread.quitSafely();
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    target.handleMessage(messageType, message);
                } catch (ExoPlaybackException e) {
                    fail(e);
                }
            }
        });
    }

    @Override
    public long getDuration() {
        return durationUs == UNKNOWN_TIME ? UNKNOWN_TIME : durationUs / 1000;
    }

    @Override
    public long getCurrentPosition() {
        return positionUs / 1000;
    }

    @Override
    public long getBufferedPosition() {
        return bufferedPositionUs == UNKNOWN_TIME ? UNKNOWN_TIME : bufferedPositionUs / 1000;
    }

    @Override
    public int getBufferedPercentage() {
        long duration = getDuration();
        long buffered = getBufferedPosition();
        if (duration == UNKNOWN_TIME || duration == 0 || buffered == UNKNOWN_TIME) return 0;
        return (int) Math.min(100, buffered * 100 / duration);
    }

    private void releaseRenderer() {
        playbackHandler.removeCallbacks(doSomeWork);
        if (renderer != null) {
            renderer.onReleased();
            renderer = null;
        }
    }

    private void fail(final ExoPlaybackException error) {
        releaseRenderer();
        setState(STATE_IDLE);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) listener.onPlayerError(error);
            }
        });
    }

    private void setState(final int state) {
        if (playbackState == state) return;
        playbackState = state;
        final boolean play = playWhenReady;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) listener.onPlayerStateChanged(play, state);
            }
        });
    }
}
