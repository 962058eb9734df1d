/*
 * Audio renderer that routes each decoded PCM buffer through Sonic to change playback speed before
 * the parent renderer plays it. onOutputFormatChanged sizes the buffers and creates Sonic from the
 * sample rate and channel count, then applies the stored speed. processOutputBuffer copies the
 * codec output into Sonic and substitutes Sonic's output. The buffer-index tracking lets a buffer
 * the parent did not finish be retried without feeding it through Sonic again.
 */
package com.mivevex.android.shared.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.mivevex.android.thirdparty.Sonic;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.util.Util;

import java.nio.ByteBuffer;

@TargetApi(16)
public class VariableSpeedMediaCodecAudioTrackRenderer extends MediaCodecAudioTrackRenderer {

	private byte[] sonicInputBuffer;
	private byte[] sonicOutputBuffer;

	private Sonic sonic;
	/**
	 * Wraps sonicOutputBuffer, so setting its limit exposes exactly the bytes Sonic just produced.
	 */
	private ByteBuffer lastInternalBuffer;
	/**
	 * Index of the codec buffer already run through Sonic but not yet fully consumed by super; -1
	 * means none.
	 */
	private int lastSeenBufferIndex = -1;
	private float narrationSpeed;

    private MediaFormat mOutputFormat;
    private MediaCodec mCodec;

	public VariableSpeedMediaCodecAudioTrackRenderer(SampleSource source, @NonNull MediaCodecSelector mediaCodecSelector, Handler eventHandler, EventListener eventListener, float narrationSpeed) {
		super(source, mediaCodecSelector, eventHandler, eventListener);
		this.narrationSpeed = narrationSpeed;
	}

	@Override protected boolean processOutputBuffer(
			long positionUs,
			long elapsedRealtimeUs,
			MediaCodec codec,
			ByteBuffer buffer,
			MediaCodec.BufferInfo bufferInfo,
			int bufferIndex,
			boolean shouldSkip) throws ExoPlaybackException {
		// Super returned false last time for this index, so the same output is retried; writing
		// the raw bytes to Sonic again would duplicate audio.
		if (bufferIndex == lastSeenBufferIndex) {
			// Already seen this buffer, so we can just pass it right to super
			boolean processed = super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, lastInternalBuffer, bufferInfo, bufferIndex, shouldSkip);
			if (processed) lastSeenBufferIndex = -1;
			return processed;
		} else {
			lastSeenBufferIndex = bufferIndex;

			int bytesToRead;

			// Before Lollipop the code rewinds the buffer and reads bufferInfo.size bytes; from
			// Lollipop on it reads the bytes between position and limit.
			if (Util.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				buffer.position(0);
				bytesToRead = bufferInfo.size;
			} else {
				bytesToRead = buffer.remaining();
			}

			buffer.get(sonicInputBuffer, 0, bytesToRead); // Move raw bytes out of input buffer and into Sonic input buffer
			sonic.writeBytesToStream(sonicInputBuffer, bytesToRead);
			// Sonic may return fewer or more bytes than were written, depending on speed; that
			// count becomes the size super sees.
			int readThisTime = sonic.readBytesFromStream(sonicOutputBuffer, sonicOutputBuffer.length);
			// bufferInfo is rewritten to describe the substituted buffer: offset 0 and
			// readThisTime bytes.
			bufferInfo.offset = 0;
			lastInternalBuffer.position(0);
			bufferInfo.size = readThisTime;
			lastInternalBuffer.limit(readThisTime);
			boolean processed = super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, lastInternalBuffer, bufferInfo, bufferIndex, shouldSkip);
			if (processed) lastSeenBufferIndex = -1;
			return processed;
		}
	}

	/**
	 * Resetting the index after a seek keeps a reused buffer index from being mistaken for a
	 * pending retry.
	 */
	@Override protected void seekTo(long positionUs) throws ExoPlaybackException {
		super.seekTo(positionUs);
		lastSeenBufferIndex = -1;
	}

    @Override protected void onOutputFormatChanged(MediaCodec mCodec, MediaFormat format) {
        // With no format or codec yet, nothing is set up and Sonic stays null.
        if (format == null || mCodec == null) return;
        super.onOutputFormatChanged(mCodec, format);
        mOutputFormat = format;
        this.mCodec = mCodec;

        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int bufferSizeBytes;
        // Example: 44100 Hz stereo gives 4 * 2 * 44100 = 352800 bytes for each of the two Sonic
        // buffers.
        bufferSizeBytes = 4 * channelCount * sampleRate;
        sonicInputBuffer = new byte[bufferSizeBytes];
        sonicOutputBuffer = new byte[bufferSizeBytes];

        sonic = new Sonic(sampleRate, channelCount);
        // Starts with a zero limit, so nothing is exposed until processOutputBuffer sets one.
        lastInternalBuffer = ByteBuffer.wrap(sonicOutputBuffer, 0, 0);

        // Reapplies the stored speed, so a speed set before the format was known takes effect once
        // Sonic exists.
        setSpeedInternal(narrationSpeed);
    }

	/**
	 * If the format has not arrived yet, the call to onOutputFormatChanged returns early and the
	 * speed is only stored.
	 */
	public void setSpeed(float narrationSpeed) {
		if (sonic == null) {
			// Remember the requested speed so it is applied once Sonic is created
			this.narrationSpeed = narrationSpeed;
			onOutputFormatChanged(mCodec, mOutputFormat);
		}
		else setSpeedInternal(narrationSpeed);
	}

	private synchronized void setSpeedInternal(float narrationSpeed) {
		this.narrationSpeed = narrationSpeed;
		sonic.setSpeed(narrationSpeed);
	}

}
