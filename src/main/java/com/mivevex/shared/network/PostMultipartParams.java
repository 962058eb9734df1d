/*
 * Collects form parameters, held by QueryParams as key/value pairs, plus file parts added with
 * put, and writes them all as one multipart/form-data POST body. postBody works in two passes.
 * First it encodes every part into byte chunks and sums their lengths. Then it fixes the
 * connection's streaming length to that sum and writes the chunks in order. modifyURL returns the
 * URL unchanged, so all data travels in the body. A file part is sent only if put was called
 * before postBody runs.
 */
package com.mivevex.shared.network;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a URLConnection to POST multipart form parts.
 */

class PostMultipartParams extends QueryParams implements HttpRequest.UploadParams, HttpRequest.ParamsFormatter {
    /**
     * CRLF ends every header line, the blank line before each part's content, and each part's
     * content.
     */
    private static final String LINE_ENDING = "\r\n";
    /**
     * Boundary token declared in the Content-Type header. It is written before every part, and the
     * closing line adds DELIMITER after it.
     */
    private static final String MULTIPART_BOUNDARY = "hey_everybody_im_going_to_bandamp_k29zn3g8w56hs3ma";
    private static final String DELIMITER = "--";

    /**
     * File parts, kept in the order put was called.
     */
    private List<FileSpec> mFiles = new ArrayList<FileSpec>(1);

    private static class FileSpec {
        String mKey;
        String mFilename;
        String mMimetype;
        byte[] mData;

        private FileSpec(String key, String filename, String mimetype, byte[] data) {
            mKey = key;
            mFilename = filename;
            mMimetype = mimetype;
            mData = data;
        }
    }

    @Override
    public String method() {
        return "POST";
    }

    @Override
    public URL modifyURL(URL url) {
        // no change
        return url;
    }

    @Override
    public void put(String key, String filename, String mimetype, byte[] data) {
        // The byte array reference is stored as given. Its contents when postBody runs are what
        // gets sent.
        mFiles.add(new FileSpec(key, filename, mimetype, data));
    }

    @Override
    public void postBody(HttpURLConnection connection) throws IOException {
        try {
            // The header and output mode must be set before getOutputStream is called.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);
            connection.setDoOutput(true);
            long totalSize = 0;
            // Ordered chunks to write. Each parameter adds one entry, each file adds three
            // (header, raw data, CRLF), and the tail adds one.
            List<Object> data = new ArrayList<Object>(params.size() + mFiles.size() * 2 + 1);
            for (Pair<String, String> p : params) {
                HttpRequest.log.d("multipart post body adding parameter:", p.first, p.second);
                // For example, ("name", "Foo") becomes "--" + boundary + CRLF + the
                // Content-Disposition line with name="name" + CRLF + CRLF + "Foo" + CRLF.
                String part = DELIMITER + MULTIPART_BOUNDARY + LINE_ENDING
                    + "Content-Disposition: form-data; name=\"" + p.first + "\"" + LINE_ENDING
                    + LINE_ENDING
                    + p.second + LINE_ENDING;
                // Sizes are counted from the UTF-8 bytes, not String.length, so non-ASCII values
                // are measured correctly.
                byte[] bytes = part.getBytes("UTF-8");
                totalSize += bytes.length;
                data.add(bytes);
            }
            for (FileSpec f : mFiles) {
                HttpRequest.log.d("multipart post body adding file:", f.mFilename, f.mMimetype);
                // The file header carries the filename and Content-Type, then a blank line. The
                // raw bytes follow as their own chunk and are never turned into a String.
                String part = DELIMITER + MULTIPART_BOUNDARY + LINE_ENDING
                    + "Content-Disposition: form-data; name=\"" + f.mKey
                    + "\"; filename=\"" + f.mFilename + "\"" + LINE_ENDING
                    + "Content-Type: " + f.mMimetype + LINE_ENDING
                    + LINE_ENDING;
                byte[] bytes = part.getBytes("UTF-8");
                totalSize += bytes.length;
                data.add(bytes);
                totalSize += f.mData.length;
                data.add(f.mData);
                // This CRLF closes the file data before the next boundary line.
                bytes = LINE_ENDING.getBytes("UTF-8");
                totalSize += bytes.length;
                data.add(bytes);
            }
            {
                // The closing boundary ends with an extra "--".
                String tail = DELIMITER + MULTIPART_BOUNDARY + DELIMITER + LINE_ENDING;
                byte[] bytes = tail.getBytes("UTF-8");
                totalSize += bytes.length;
                data.add(bytes);
            }

            // Every chunk added to data also added its length to totalSize, so the bytes written
            // match the declared length exactly. For example, parameter 80 + file header 120 +
            // file 1000 + CRLF 2 + tail gives the Content-Length.
            connection.setFixedLengthStreamingMode((int)totalSize);

            OutputStream connectionStream = connection.getOutputStream();
            // Chunks are written in the order they were built: parameters, then files, then the
            // tail.
            for (Object o : data) {
                if (o instanceof byte[]) {
                    connectionStream.write((byte[])o);
                }
                else if (o instanceof File) {
                    throw new RuntimeException("unfinished: file streaming support for uploads (2)");
                }
            }
            connectionStream.flush();
            connectionStream.close();
        }
        catch (UnsupportedEncodingException e) {
            HttpRequest.log.w("multipart post body exception", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Each file appends "&file:" and its filename. For example, a.jpg and b.png add
        // "&file:a.jpg&file:b.png".
        String result = super.toString();
        for (FileSpec f : mFiles) {
            result += "&file:" + f.mFilename;
        }
        return result;
    }

}
