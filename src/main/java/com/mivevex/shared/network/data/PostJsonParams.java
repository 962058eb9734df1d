/*
 * Sends an org.json object as a JSON POST body, encoded in UTF-8 from the object's toString, and
 * leaves the URL unchanged.
 */
package com.mivevex.shared.network.data;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class PostJsonParams implements ParamsFormatter {
    private final JSONObject mParams;

    public PostJsonParams(JSONObject params) {
        this.mParams = params;
    }

    @Override
    public byte[] getBody() {
        return mParams.toString().getBytes(Charset.forName("utf-8"));
    }

    @Override
    public String method() {
        return "POST";
    }

    @Override
    public void postBody(HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        final OutputStream outputStream = conn.getOutputStream();
        PrintWriter wr = new PrintWriter(new OutputStreamWriter(outputStream,
                Charset.forName("utf-8")));
        // Closing the writer also closes the connection's output stream.
        wr.print(mParams.toString());
        wr.flush();
        wr.close();
    }

    @Override
    public URL modifyURL(URL url) {
        return url;
    }
}
