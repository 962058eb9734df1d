/*
 * Sends any object as a JSON POST body, serialized by the shared Gson instance in UTF-8. getBody
 * builds the bytes in memory, postBody streams them straight to the connection, and the URL is
 * left unchanged.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.util.BCGson;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class PostGsonParams implements ParamsFormatter {
    private final Object mParams;

    public PostGsonParams(Object params) {
        this.mParams = params;
    }

    @Override
    public byte[] getBody() throws IOException {
        // Try-with-resources closes the writer and the byte stream; the explicit flush pushes
        // buffered characters out before toByteArray reads the stream.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             Writer wr = new BufferedWriter(new OutputStreamWriter(
             outputStream, Charset.forName("utf-8")))) {
            BCGson.getDefaultGson().toJson(mParams, wr);
            wr.flush();
            return outputStream.toByteArray();
        }
    }

    @Override
    public String method() {
        return "POST";
    }

    @Override
    public void postBody(HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Content-Type", "application/json");
        // setDoOutput must come before getOutputStream; no fixed length is set, so the connection
        // chooses how to send the body.
        conn.setDoOutput(true);
        final OutputStream outputStream = conn.getOutputStream();
        Writer wr = new BufferedWriter(new OutputStreamWriter(
                outputStream, Charset.forName("utf-8")));
        BCGson.getDefaultGson().toJson(mParams, wr);
        wr.flush();
        wr.close();
    }

    @Override
    public String toString() {
        return BCGson.getDefaultGson().toJson(mParams);
    }

    @Override
    public URL modifyURL(URL url) {
        return url;
    }
}
