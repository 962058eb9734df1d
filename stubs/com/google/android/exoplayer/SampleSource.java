// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
package com.google.android.exoplayer;

import android.media.MediaExtractor;

import java.io.IOException;

public interface SampleSource {

    /** Opens an extractor positioned on the source's first audio track. */
    MediaExtractor openExtractor() throws IOException;

    /** How many bytes the source may hold ahead of the playback position. */
    int getBufferSize();
}
