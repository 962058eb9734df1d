// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
// Plays decoded PCM through a streaming android.media.AudioTrack without blocking the playback thread.
package com.google.android.exoplayer.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public final class AudioTrack {

    public static final class InitializationException extends Exception {
        public final int audioTrackState;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize) {
            super("AudioTrack init failed: " + audioTrackState + ", Config(" + sampleRate + ", " + channelConfig
                    + ", " + bufferSize + ")");
            this.audioTrackState = audioTrackState;
        }
    }

    public static final class WriteException extends Exception {
        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }

    private android.media.AudioTrack track;
    private int sampleRate;
    private int channelConfig;
    private int frameSize;
    private long framesWritten;
    private float volume = 1f;
    private boolean playing;

    public void configure(MediaFormat format) {
        release();
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        frameSize = 2 * channelCount;
    }

    public boolean isConfigured() {
        return sampleRate != 0;
    }

    public boolean isInitialized() {
        return track != null;
    }

    public void initialize() throws InitializationException {
        int bufferSize = 4 * android.media.AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        android.media.AudioTrack created = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, android.media.AudioTrack.MODE_STREAM);
        if (created.getState() != android.media.AudioTrack.STATE_INITIALIZED) {
            int state = created.getState();
            created.release();
            throw new InitializationException(state, sampleRate, channelConfig, bufferSize);
        }
        track = created;
        framesWritten = 0;
        track.setVolume(volume);
        if (playing) track.play();
    }

    /** Writes what the track takes now of size bytes from the buffer; returns the bytes written. */
    public int write(ByteBuffer buffer, int size) throws WriteException {
        int written = track.write(buffer, size, android.media.AudioTrack.WRITE_NON_BLOCKING);
        if (written < 0) throw new WriteException(written);
        framesWritten += written / frameSize;
        return written;
    }

    public long getPositionUs() {
        if (track == null) return 0;
        return (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) * 1000000L / sampleRate;
    }

    public boolean hasPendingData() {
        return track != null && framesWritten > (track.getPlaybackHeadPosition() & 0xFFFFFFFFL);
    }

    public void play() {
        playing = true;
        if (track != null) track.play();
    }

    public void pause() {
        playing = false;
        if (track != null) track.pause();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (track != null) track.setVolume(volume);
    }

    /** Drops what was written, as after a seek. */
    public void reset() {
        if (track != null) {
            track.pause();
            track.flush();
            track.release();
            track = null;
        }
    }

    public void release() {
        reset();
        sampleRate = 0;
    }
}
