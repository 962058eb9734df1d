/*
 * Formats a request as a POST whose body is the params object serialized to UTF-8 JSON with the
 * shared Gson instance. The URL is left unchanged.
 */
package com.mivevex.shared.network;

import com.mivevex.shared.util.BCGson;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

class PostGsonParams implements HttpRequest.ParamsFormatter {
  private final Object mParams;

  PostGsonParams(Object params) {
    mParams = params;
  }

  @Override
  public String method() {
    return "POST";
  }

  @Override
  public URL modifyURL(URL url) {
    return url;
  }

  @Override
  public void postBody(HttpURLConnection connection) throws IOException {
    // The header and setDoOutput must come before getOutputStream, which connects.
    // HttpURLConnection rejects both changes once the connection is made, and refuses
    // getOutputStream without setDoOutput(true).
    connection.setRequestProperty("Content-Type", "application/json");

    connection.setDoOutput(true);
    OutputStream outputStream = connection.getOutputStream();
    Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("utf-8")));

    Gson gson = BCGson.getDefaultGson();
    gson.toJson(mParams, writer);
    // Flushing pushes the buffered JSON into the stream before it is closed.
    writer.flush();
    writer.close();
  }

  @Override
  public String toString() {
    Gson gson = BCGson.getDefaultGson();
    // Uses the same serialization as the body, so the text shows exactly what is posted.
    return gson.toJson(mParams);
  }
}
