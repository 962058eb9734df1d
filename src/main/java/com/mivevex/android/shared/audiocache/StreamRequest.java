/*
 * Contract for one stream that a Streamer copies. It supplies an input, a count of leading bytes
 * to skip, the length, the type and the NanoHTTPD status. It also holds the output streams to
 * write to and has key-based identity.
 */
package com.mivevex.android.shared.audiocache;

import android.support.annotation.Nullable;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface StreamRequest {

    /**
     * This should be a unique identifier for this request.
     */
    @Nullable
    public String getKey();

    public int getInputStreamOffsetBytes();

    public InputStream getInputStream() throws IOException;

    public int getContentLength();

    public String getContentType();

    public void setOutputStreams(OutputStream... out);

    public OutputStream[] getOutputStreams();

    public NanoHTTPD.Response.IStatus getResponseStatus();

    public void cleanUp();

    public int hashCode();

    public boolean equals(Object o);

    Map<String, String> getExtras();
}
