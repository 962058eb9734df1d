/*
 * Builds a multipart/form-data POST body from the text fields inherited from QueryParams and the
 * files added through put. postBody first assembles every part as byte arrays and sums their
 * lengths to set fixed-length streaming. It then writes the text fields, then each file with its
 * header and trailing line break, then the closing boundary. The boundary is a fixed string, so no
 * field value or file may contain it.
 */
package com.mivevex.shared.network.data;

import android.util.Pair;

import com.mivevex.shared.util.BCLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PostMultipartParams extends QueryParams implements UploadParams, ParamsFormatter {
    private static final String DELIMITER = "--";
    private static final String LINE_ENDING = "\r\n";
    private static final String MULTIPART_BOUNDARY = "hey_everybody_im_going_to_bandamp_k29zn3g8w56hs3ma";
    /**
     * Files in the order they were added; each file's whole content is held in memory.
     */
    private List<FileSpec> mFiles = new ArrayList<>(1);

    public PostMultipartParams() {
    }

    public byte[] getBody() {
        throw new UnsupportedOperationException("PostMultipartParams doesn't yet support getBody()");
    }

    public String method() { return "POST"; }

    public void postBody(HttpURLConnection conn) throws IOException {
        try {
            // The boundary in this header must match the one written between parts, or the server
            // cannot split the body.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+MULTIPART_BOUNDARY);
            conn.setDoOutput(true);

            List<Object> dataToSend = new ArrayList<>(1 + (2*mFiles.size()) + params.size());

            for (Pair<String,String> p : params) {
                BCLog.HTTP_LOG.debug("multipart post body adding parameter:", p.first, p.second);
                // Each text part is a boundary line, a Content-Disposition line with the key, a
                // blank line, then the value and CRLF; key "title" with value "x" gives "--" +
                // boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nx\r\n".
                dataToSend.add(
                        (DELIMITER + MULTIPART_BOUNDARY + LINE_ENDING +
                                "Content-Disposition: form-data; name=\"" + p.first + "\"" + LINE_ENDING +
                                LINE_ENDING + p.second + LINE_ENDING).getBytes("UTF-8"));
            }

            for (FileSpec f : mFiles) {
                BCLog.HTTP_LOG.debug("multipart post body adding file:", f.mFilename, f.mMimetype);
                dataToSend.add(
                        (DELIMITER + MULTIPART_BOUNDARY + LINE_ENDING +
                                "Content-Disposition: form-data; name=\"" + f.mKey + "\"; filename=\"" + f.mFilename + "\"" + LINE_ENDING +
                                "Content-Type: " + f.mMimetype + LINE_ENDING +
                                LINE_ENDING).getBytes("UTF-8"));
                dataToSend.add(f.mData);
                dataToSend.add((LINE_ENDING).getBytes("UTF-8"));
            }
            // The last boundary ends with two extra dashes, which marks the end of the body.
            dataToSend.add((DELIMITER + MULTIPART_BOUNDARY + DELIMITER + LINE_ENDING).getBytes("UTF-8"));

            // The total must equal the bytes written below, because fixed-length streaming rejects
            // a body of any other size.
            long totalBytes = 0;
            for (Object o : dataToSend) {
                if (o instanceof byte[]) {
                    totalBytes += ((byte[])o).length;
                } else if (o instanceof File) {
                    throw new RuntimeException("unfinished: file streaming support for uploads (1)");
                }
            }

            conn.setFixedLengthStreamingMode((int)totalBytes);

            OutputStream out = conn.getOutputStream();

            for (Object o : dataToSend) {
                if (o instanceof byte[]) {
                    out.write((byte[])o);
                } else if (o instanceof File) {
                    throw new RuntimeException("unfinished: file streaming support for uploads (2)");
                }
            }

            out.flush();
            out.close();
        } catch (UnsupportedEncodingException e) {
            BCLog.HTTP_LOG.warn("multipart post body exception", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * key names the form field, name becomes the filename in the part header, and file is sent
     * as-is.
     */
    public void put(String key, final String name, String mimetype, byte[] file) {
        mFiles.add(new FileSpec(key, name, mimetype, file));
    }

    /**
     * Appends "&file:" and each filename after the inherited text form of the fields.
     */
    public String toString() {
        String ret = super.toString();
        for (FileSpec f : mFiles) {
            ret += "&file:"+f.mFilename;
        }
        return ret;
    }

    public URL modifyURL(URL url) {
        return url;
    }

    public static class FileSpec  {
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
}
