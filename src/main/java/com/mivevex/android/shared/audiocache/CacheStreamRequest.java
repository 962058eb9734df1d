/*
 * Serves a stream request from an entry that is already cached. The input comes from the entry's
 * stream. When a byte range is given, its start is the offset to skip, the length is counted from
 * that start, and the status is partial content instead of OK. The content type is always
 * audio/mpeg. Identity is by key alone.
 */
package com.mivevex.android.shared.audiocache;

import android.support.annotation.Nullable;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class CacheStreamRequest implements StreamRequest {
    private final String mKey;
    private final AudioCache.Entry mEntry;
    private OutputStream[] mOutputStreams;
    private final Map<String, String> mExtrasMap;
    private final AudioCacheServer.ByteRange mStreamFrom;

    public CacheStreamRequest(String key, AudioCache.Entry entry,
                              @Nullable AudioCacheServer.ByteRange streamFrom,
                              Map<String, String> extras) {
        mKey = key;
        mEntry = entry;
        mStreamFrom = streamFrom;
        mExtrasMap = extras;
    }

    public AudioCache.Entry getCacheEntry() {
        return mEntry;
    }

    @Override
    public void cleanUp() {}

    @Override
    public int getInputStreamOffsetBytes() { return mStreamFrom != null ? mStreamFrom.start : 0; }

    @Override
    public InputStream getInputStream() throws IOException {
        return mEntry.getInputStream();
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
        // Bytes left after the range start. For example, an entry of 1,000,000 bytes with a range
        // starting at 400,000 gives 600,000.
        return mStreamFrom != null ?
                (int)(mEntry.getLength() - mStreamFrom.start) :
                (int)mEntry.getLength();
    }

    @Override
    public String getContentType() {
        return "audio/mpeg";
    }

    @Override
    public void setOutputStreams( OutputStream... outputStreams) {
        mOutputStreams = outputStreams;
    }

    @Override
    public OutputStream[] getOutputStreams() {
        return mOutputStreams;
    }

    @Override
    public NanoHTTPD.Response.IStatus getResponseStatus() {
        return mStreamFrom != null ? NanoHTTPD.Response.Status.PARTIAL_CONTENT : NanoHTTPD.Response.Status.OK;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CacheStreamRequest) {
            // Compares only keys, which matches hashCode, so two requests for the same key are
            // equal.
            return ((CacheStreamRequest) o).getKey().equals(mKey);
        }

        // Objects of any other type fall back to identity equality.
        return super.equals(o);
    }
}
