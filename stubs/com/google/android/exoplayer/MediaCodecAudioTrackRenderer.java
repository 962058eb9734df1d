// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;

import java.nio.ByteBuffer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    private final EventListener eventListener;
    private final AudioTrack audioTrack = new AudioTrack();
    private long basePositionUs;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            Handler eventHandler, EventListener eventListener) {
        super(source, mediaCodecSelector, eventHandler, eventListener);
        this.eventListener = eventListener;
    }

    @Override
    protected void onOutputFormatChanged(MediaCodec codec, MediaFormat outputFormat) {
        audioTrack.configure(outputFormat);
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
            ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
            throws ExoPlaybackException {
        if (shouldSkip || bufferInfo.size == 0) return true;
        if (!audioTrack.isInitialized()) {
            try {
                audioTrack.initialize();
            } catch (final AudioTrack.InitializationException e) {
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onAudioTrackInitializationError(e);
                        }
                    });
                }
                throw new ExoPlaybackException(e);
            }
        }
        buffer.limit(bufferInfo.offset + bufferInfo.size);
        buffer.position(bufferInfo.offset);
        int written;
        try {
            written = audioTrack.write(buffer, bufferInfo.size);
        } catch (final AudioTrack.WriteException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onAudioTrackWriteError(e);
                    }
                });
            }
            throw new ExoPlaybackException(e);
        }
        bufferInfo.offset += written;
        bufferInfo.size -= written;
        return bufferInfo.size == 0;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            audioTrack.setVolume((Float) message);
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Override
    protected void onStarted() {
        audioTrack.play();
    }

    @Override
    protected void onStopped() {
        audioTrack.pause();
    }

    @Override
    protected void seekTo(long positionUs) throws ExoPlaybackException {
        super.seekTo(positionUs);
        audioTrack.reset();
        basePositionUs = positionUs;
    }

    @Override
    protected void onReleased() {
        audioTrack.release();
        super.onReleased();
    }

    @Override
    protected boolean isEnded() {
        return isOutputEnded() && !audioTrack.hasPendingData();
    }

    @Override
    protected long getPositionUs() {
        return basePositionUs + audioTrack.getPositionUs();
    }
}
