/*
 * Collects parameters as ordered string pairs and offers two ways to send them. PostFormParams
 * writes them as a form-encoded POST body, and GetParams appends them to the URL as a query. The
 * typed put overloads convert values to strings first, and the same key may be added more than
 * once.
 */
package com.mivevex.shared.network.data;

import android.util.Pair;

import com.mivevex.shared.util.BCLog;

import app.download.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

public abstract class QueryParams implements Params {
    /**
     * A list rather than a map, so insertion order is kept and every duplicate key is sent.
     */
    protected final List<Pair<String, String>> params = new LinkedList<Pair<String, String>>();

    @Override
    public void put(String key, String value) {
        params.add(new Pair<>(key, value));
    }

    @Override
    public String toString() {
        return HttpRequest.formatQueryString(params);
    }

    @Override
    public void put(String key, boolean value) {
        // true becomes "1" and false an empty string, so a false value is still sent, only with no
        // content.
        put(key, (value) ? "1" : "");
    }

    @Override
    public void put(String key, double value) {
        put(key, Double.toString(value));
    }

    @Override
    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    @Override
    public void put(String key, long value) {
        put(key, Long.toString(value));
    }

    @Override
    public void put(String key, char value) {
        put(key, String.valueOf(value));
    }

    public static class PostFormParams extends QueryParams implements ParamsFormatter {
        public byte[] getBody() {
            return HttpRequest.formatQueryString(params).getBytes(Charset.forName("utf-8"));
        }

        public String method() { return "POST"; }

        public void postBody(HttpURLConnection conn) throws IOException {
            try {
                // Encoding the body first gives its exact byte length, which fixed-length
                // streaming needs before the stream is opened.
                byte[] postData = HttpRequest.formatQueryString(params).getBytes("utf-8");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(postData.length);
                OutputStream out = conn.getOutputStream();
                out.write(postData);
                out.flush();
                out.close();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        public URL modifyURL(URL url) {
            return url;
        }
    }

    public static class GetParams extends QueryParams implements ParamsFormatter {
        public GetParams() {
        }

        public byte[] getBody() {
            return new byte[0];
        }

        public String method() {
            return "GET";
        }

        public void postBody(HttpURLConnection conn) {
        }

        public URL modifyURL(URL url) {
            // With no params the URL is returned unchanged; otherwise an existing query is
            // rejected, so parameters are never split between the URL and the list.
            if (params.isEmpty()) {
                return url;
            } else if (url.getQuery() != null && !url.getQuery().isEmpty()) {
                throw new RuntimeException("GET request cannot have both a query in the URL and params");
            }
            try {
                return new URL(url.getProtocol(), url.getHost(), url.getPort(),
                        url.getPath() + "?" + HttpRequest.formatQueryString(params));
            } catch (MalformedURLException e) {
                BCLog.HTTP_LOG.errorException(e);
                throw new RuntimeException(e);
            }
        }
    }
}
