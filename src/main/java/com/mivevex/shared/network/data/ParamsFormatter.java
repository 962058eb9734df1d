/*
 * Defines how a request's parameters become its HTTP method, URL query and body.
 */
package com.mivevex.shared.network.data;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ParamsFormatter {
    byte[] getBody() throws IOException;
    String method();
    URL modifyURL(URL url);
    void postBody(HttpURLConnection connection) throws IOException;
}
