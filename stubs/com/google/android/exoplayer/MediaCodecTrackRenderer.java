// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
// Reads samples with a MediaExtractor, decodes them with MediaCodec and hands each output buffer to
// processOutputBuffer until it is consumed; a buffer not consumed is offered again with the same index.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public final String mimeType;

        public DecoderInitializationException(String mimeType, Throwable cause) {
            super("Decoder init failed: " + mimeType, cause);
            this.mimeType = mimeType;
        }
    }

    protected final Handler eventHandler;
    private final EventListener eventListener;
    private final SampleSource source;
    private final MediaCodecSelector mediaCodecSelector;
    private final MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

    private MediaExtractor extractor;
    private MediaCodec codec;
    private long durationUs = ExoPlayer.UNKNOWN_TIME;
    private boolean inputEnded;
    private boolean outputEnded;
    private boolean hasOutput;
    private int pendingOutputIndex = -1;

    public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector, Handler eventHandler,
            EventListener eventListener) {
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    protected abstract boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
            ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
            throws ExoPlaybackException;

    protected void onOutputFormatChanged(MediaCodec codec, MediaFormat outputFormat) {
    }

    @Override
    protected boolean doPrepare(long positionUs) throws ExoPlaybackException {
        try {
            extractor = source.openExtractor();
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
        MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        if (format.containsKey(MediaFormat.KEY_DURATION)) durationUs = format.getLong(MediaFormat.KEY_DURATION);
        final String mime = format.getString(MediaFormat.KEY_MIME);
        final long start = SystemClock.elapsedRealtime();
        try {
            codec = mediaCodecSelector.createDecoder(mime);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            final DecoderInitializationException error = new DecoderInitializationException(mime, e);
            notify(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDecoderInitializationError(error);
                }
            });
            throw new ExoPlaybackException(error);
        }
        final long end = SystemClock.elapsedRealtime();
        final String name = codec.getName();
        notify(new Runnable() {
            @Override
            public void run() {
                eventListener.onDecoderInitialized(name, end, end - start);
            }
        });
        if (positionUs > 0) seekTo(positionUs);
        return true;
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        try {
            while (feedInput()) {
                // feed until the decoder takes no more
            }
            while (drainOutput(positionUs, elapsedRealtimeUs)) {
                // drain until a buffer is left pending or none is ready
            }
        } catch (MediaCodec.CryptoException e) {
            final MediaCodec.CryptoException error = e;
            notify(new Runnable() {
                @Override
                public void run() {
                    eventListener.onCryptoError(error);
                }
            });
            throw new ExoPlaybackException(e);
        }
    }

    private boolean feedInput() {
        if (inputEnded) return false;
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) return false;
        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
        if (size < 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
            return false;
        }
        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return true;
    }

    private boolean drainOutput(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (outputEnded) return false;
        if (pendingOutputIndex < 0) {
            int index = codec.dequeueOutputBuffer(outputInfo, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onOutputFormatChanged(codec, codec.getOutputFormat());
                return true;
            }
            if (index < 0) return index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
            pendingOutputIndex = index;
            hasOutput = true;
        }
        boolean endOfStream = (outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (outputInfo.size == 0 || processOutputBuffer(positionUs, elapsedRealtimeUs, codec,
                codec.getOutputBuffer(pendingOutputIndex), outputInfo, pendingOutputIndex, false)) {
            codec.releaseOutputBuffer(pendingOutputIndex, false);
            pendingOutputIndex = -1;
            outputEnded = endOfStream;
            return !endOfStream;
        }
        return false;
    }

    @Override
    protected void seekTo(long positionUs) throws ExoPlaybackException {
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        codec.flush();
        pendingOutputIndex = -1;
        inputEnded = false;
        outputEnded = false;
        hasOutput = false;
    }

    @Override
    protected void onReleased() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    @Override
    protected boolean isReady() {
        return codec != null && (hasOutput || outputEnded);
    }

    protected boolean isOutputEnded() {
        return outputEnded;
    }

    @Override
    protected long getDurationUs() {
        return durationUs;
    }

    @Override
    protected long getBufferedPositionUs() {
        if (inputEnded) return durationUs == ExoPlayer.UNKNOWN_TIME ? getPositionUs() : durationUs;
        long cachedUs = extractor == null ? -1 : extractor.getCachedDuration();
        return cachedUs < 0 ? getPositionUs() : getPositionUs() + cachedUs;
    }

    private void notify(Runnable event) {
        if (eventHandler != null && eventListener != null) eventHandler.post(event);
    }
}
