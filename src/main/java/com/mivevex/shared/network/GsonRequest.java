/*
 * An HTTP request that decodes the response body as UTF-8 JSON into the TypeToken's type, calls
 * postProcess when the response supports it, and throws when the decoded response reports an
 * error. Gson failures become MalformedResponseException unless they wrap an I/O failure, which is
 * rethrown as IOException.
 */
package com.mivevex.shared.network;

import com.mivevex.shared.network.data.PostProcessableResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;
import app.download.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import util.StringUtils;

/** Http request that parses json response using Gson deserialize. */
public class GsonRequest<T extends ErrorResponse> extends HttpRequest<T> {
    public final TypeToken<T> typeToken;

    public GsonRequest(URL url, TypeToken<T> typeToken) {
        super(url);
        this.typeToken = typeToken;
    }

    @Override
    public T parseResponse(HttpURLConnection connection) throws MalformedResponseException, IOException {
        InputStream responseStream = connection.getInputStream();
        Reader responseReader = new InputStreamReader(responseStream, Charset.forName("utf-8"));
        try {
            // When verbose logging is on, the body is read fully into a string for the log and
            // then parsed from that string, because the stream can be read only once.
            if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
                String responseString = StringUtils.readStreamToString(responseStream);
                LOG.verbose(this, "parsing response:", responseString);
                responseReader = new StringReader(responseString);
            }
            T response = BCGson.getCustomGson().fromJson(responseReader, typeToken.getType());
            // Gson returns null for an empty body, which is treated here as a parse error.
            if (response == null) {
                throw new JsonParseException("empty response body");
            }
            if (response instanceof PostProcessableResponse) {
                ((PostProcessableResponse)response).postProcess();
            }
            // An error response is checked only after decoding and post-processing, so the
            // exception carries the fully prepared response.
            if (response.isError()) {
                throw new GsonErrorResponseException(this, response);
            }
            return response;
        } catch (JsonParseException e) {
            // Gson wraps read failures in a JsonParseException. Unwrapping them lets a dropped
            // connection surface as an IOException rather than a malformed response.
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException)cause;
            } else {
                throw new MalformedResponseException(this, e);
            }
        } finally {
            responseReader.close();
        }
    }
}
