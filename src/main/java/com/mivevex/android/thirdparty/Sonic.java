package com.mivevex.android.thirdparty;

/**
 * Changes the speed of 16-bit little-endian PCM without changing its pitch, by overlap-adding
 * Hann-windowed frames of 40 ms: frames are read from the input every speed * 20 ms and written
 * to the output every 20 ms. Bytes written in come out, time-stretched, as they are read.
 */
public class Sonic {

    private final int numChannels;
    private final int frameLength;
    private final int hop;
    private final float[] window;

    private float speed = 1.0f;
    private short[] input = new short[0];
    private int inputFrames;
    private double inputPosition;
    private final float[] overlap;
    private short[] output = new short[0];
    private int outputFrames;

    public Sonic(int sampleRate, int numChannels) {
        this.numChannels = numChannels;
        frameLength = Math.max(2, sampleRate / 25) & ~1;
        hop = frameLength / 2;
        window = new float[frameLength];
        for (int i = 0; i < frameLength; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frameLength));
        }
        overlap = new float[frameLength * numChannels];
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void writeBytesToStream(byte[] inBuffer, int numBytes) {
        int frames = numBytes / (2 * numChannels);
        input = ensure(input, (inputFrames + frames) * numChannels);
        for (int i = 0; i < frames * numChannels; i++) {
            input[inputFrames * numChannels + i] = (short) ((inBuffer[2 * i] & 0xff) | (inBuffer[2 * i + 1] << 8));
        }
        inputFrames += frames;
        process();
    }

    public int readBytesFromStream(byte[] outBuffer, int maxBytes) {
        int frames = Math.min(outputFrames, maxBytes / (2 * numChannels));
        for (int i = 0; i < frames * numChannels; i++) {
            outBuffer[2 * i] = (byte) output[i];
            outBuffer[2 * i + 1] = (byte) (output[i] >> 8);
        }
        outputFrames -= frames;
        System.arraycopy(output, frames * numChannels, output, 0, outputFrames * numChannels);
        return frames * 2 * numChannels;
    }

    private void process() {
        if (speed == 1.0f && inputPosition == 0) {
            append(input, 0, inputFrames);
            inputFrames = 0;
            return;
        }
        while ((int) inputPosition + frameLength <= inputFrames) {
            int start = (int) inputPosition * numChannels;
            for (int i = 0; i < frameLength; i++) {
                for (int c = 0; c < numChannels; c++) {
                    overlap[i * numChannels + c] += window[i] * input[start + i * numChannels + c];
                }
            }
            // With 50% overlap the Hann windows sum to one, so the first hop is now complete.
            short[] done = new short[hop * numChannels];
            for (int i = 0; i < done.length; i++) {
                done[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(overlap[i])));
            }
            append(done, 0, hop);
            System.arraycopy(overlap, hop * numChannels, overlap, 0, (frameLength - hop) * numChannels);
            java.util.Arrays.fill(overlap, (frameLength - hop) * numChannels, overlap.length, 0f);
            inputPosition += speed * hop;
        }
        int consumed = Math.min((int) inputPosition, inputFrames);
        System.arraycopy(input, consumed * numChannels, input, 0, (inputFrames - consumed) * numChannels);
        inputFrames -= consumed;
        inputPosition -= consumed;
    }

    private void append(short[] samples, int fromFrame, int frames) {
        output = ensure(output, (outputFrames + frames) * numChannels);
        System.arraycopy(samples, fromFrame * numChannels, output, outputFrames * numChannels, frames * numChannels);
        outputFrames += frames;
    }

    private static short[] ensure(short[] buffer, int length) {
        if (buffer.length >= length) return buffer;
        short[] grown = new short[Math.max(length, buffer.length * 2)];
        System.arraycopy(buffer, 0, grown, 0, buffer.length);
        return grown;
    }
}
