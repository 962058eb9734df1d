// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry here serves (only ExoPlayer 2
// and media3 are): a small player on the platform's MediaExtractor, MediaCodec and AudioTrack.
// Reads file, content and http(s) URIs; http requests carry the user agent.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

public final class DefaultUriDataSource {

    private final Context context;
    private final TransferListener listener;
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent,
            boolean allowCrossProtocolRedirects) {
        this.context = context;
        this.listener = listener;
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /** Points the extractor at the URI; a failing http(s) source throws HttpDataSourceException. */
    public void open(MediaExtractor extractor, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        boolean http = "http".equals(scheme) || "https".equals(scheme);
        if (listener != null) listener.onTransferStart();
        try {
            if (http) {
                extractor.setDataSource(uri.toString(), Collections.singletonMap("User-Agent", userAgent));
            } else {
                extractor.setDataSource(context, uri, null);
            }
        } catch (IOException e) {
            if (http) throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + uri, e);
            throw e;
        } finally {
            if (listener != null) listener.onTransferEnd();
        }
    }
}
