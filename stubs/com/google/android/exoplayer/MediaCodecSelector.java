// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
package com.google.android.exoplayer;

import android.media.MediaCodec;

import java.io.IOException;

public interface MediaCodecSelector {

    /** Picks the platform's decoder for the MIME type. */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
        @Override
        public MediaCodec createDecoder(String mimeType) throws IOException {
            return MediaCodec.createDecoderByType(mimeType);
        }
    };

    MediaCodec createDecoder(String mimeType) throws IOException;
}
