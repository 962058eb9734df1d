/*
 * Serves a stream request straight from an HttpURLConnection. Status, length, type and input are
 * all read from the connection, so the response status repeats the remote server's code and
 * message. It carries an optional cache Editor, which getCacheEditor returns as given. Identity is
 * by key alone.
 */
package com.mivevex.android.shared.audiocache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class HttpStreamRequest implements StreamRequest {
    /**
     * Adapts the remote status code and message to NanoHTTPD's status type; the description reads,
     * for example, "206 Partial Content".
     */
    private static class ResponseStatus implements NanoHTTPD.Response.IStatus {
        private final int mCode;
        private final String mMessage;

        public ResponseStatus(int code, String message) {
            mCode = code;
            mMessage = message;
        }

        @Override
        public String getDescription() {
            return toString();
        }

        @Override
        public int getRequestStatus() {
            return mCode;
        }

        @Override
        public String toString() {
            return String.format("%d %s", mCode, mMessage);
        }
    }

    private final String mKey;
    private final HttpURLConnection mConnection;
    private OutputStream[] mOutputStreams;
    private final AudioCache.Editor mCacheEditor;
    private final Map<String, String> mExtrasMap;

    public HttpStreamRequest(@NonNull String key,
                             @NonNull HttpURLConnection conn,
                             @Nullable AudioCache.Editor cacheEditor,
                             Map<String, String> extras) {
        mKey = key;
        mConnection = conn;
        mCacheEditor = cacheEditor;
        mExtrasMap = extras;
    }

    @Override
    public NanoHTTPD.Response.IStatus getResponseStatus() {
        try {
            // Reading the response code makes the connection send the request if it has not
            // already done so. An IOException there becomes unchecked.
            return new ResponseStatus(mConnection.getResponseCode(), mConnection.getResponseMessage());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public HttpURLConnection getConnection() { return mConnection; }

    @Override
    public void cleanUp() {}

    /**
     * Nothing is skipped; the bytes are passed on from the start of the connection's stream.
     */
    @Override
    public int getInputStreamOffsetBytes() { return 0; }

    @Override
    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public Map<String, String> getExtras() {
        return mExtrasMap;
    }

    @Override
    public int getContentLength() {
        // HttpURLConnection gives -1 when the response has no usable Content-Length header.
        return mConnection.getContentLength();
    }

    @Override
    public String getContentType() {
        // Null when the response has no Content-Type header.
        return mConnection.getContentType();
    }

    @Override
    public void setOutputStreams(OutputStream... outputStreams) {
        mOutputStreams = outputStreams;
    }

    @Override
    public OutputStream[] getOutputStreams() {
        return mOutputStreams;
    }

    @Nullable
    public AudioCache.Editor getCacheEditor() {
        return mCacheEditor;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HttpStreamRequest) {
            // Compares only keys, consistent with hashCode.
            return ((HttpStreamRequest) o).getKey().equals(mKey);
        }

        return super.equals(o);
    }
}
