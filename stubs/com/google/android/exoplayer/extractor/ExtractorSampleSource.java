// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
package com.google.android.exoplayer.extractor;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DefaultUriDataSource dataSource;
    private final Allocator allocator;
    private final int requestedBufferSize;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
        this.requestedBufferSize = requestedBufferSize;
    }

    @Override
    public MediaExtractor openExtractor() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        dataSource.open(extractor, uri);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                return extractor;
            }
        }
        extractor.release();
        throw new IOException("No audio track in " + uri);
    }

    @Override
    public int getBufferSize() {
        return requestedBufferSize;
    }
}
