/*
 * Builds versioned, authenticated JSON requests under a base path and sends tracker events without
 * waiting for them. Callers build a TrackerRequestData, and sendEvent turns it into a POST to the
 * record_oauth endpoint through buildEventRequest. It then runs the call on the shared thread pool
 * and only logs a failure at debug level. The OAuth flag is read from the login state when each
 * request is built, not when it runs.
 */
package com.mivevex.shared.network;

import com.mivevex.shared.network.data.TrackerEventType;
import com.mivevex.shared.network.data.TrackerRequestData;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;
import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Locale;

public class TrackerAPI {
    /**
     * Shared instance returned by getDefault; the field is public and not final, so reassigning it
     * changes what getDefault returns.
     */
    public static TrackerAPI DEFAULT = new TrackerAPI("/api/tracker");

    public static TrackerAPI getDefault() {
        return DEFAULT;
    }

    public final String basePath;

    public TrackerAPI(String _basePath) {
        basePath = _basePath;
    }


    public int getVersion() {
        return 1;
    }

    /**
     * Puts the API version between the two parts, so baseUrl "/api/tracker" and endpoint
     * "record_oauth" give "/api/tracker/1/record_oauth"; the slash checks keep doubled slashes
     * out, and Locale.ENGLISH keeps the version digits ASCII.
     */
    public String buildUrl(String baseUrl, String endpoint) {
        if (baseUrl.endsWith("/")) {
            throw new IllegalArgumentException("baseUrl must not end with a slash");
        }
        if (endpoint.startsWith("/")) {
            throw new IllegalArgumentException("urlEndpoint must not start with a slash");
        }
        return String.format(Locale.ENGLISH, "%s/%d/%s", baseUrl, getVersion(), endpoint);
    }

    public <T extends ErrorResponse> GsonRequest<T> createRequest(String endpoint, Class<T> clazz) {
        return createRequestFrom(basePath, endpoint, clazz);
    }

    /**
     * A request built while logged out goes without OAuth, even if the user logs in before it
     * runs.
     */
    public <T extends ErrorResponse> GsonRequest<T> createRequestFrom(String baseUrl, String endpoint, Class<T> clazz) {
        String path = buildUrl(baseUrl, endpoint);
        GsonRequest<T> result = API.getInstance().newRequest(path, TypeToken.get(clazz));
        result.setHeader("X-Requested-With", Platform.getConfiguration().getVariantName());
        result.setUseOAuth(Login.getInstance().isLoggedIn());
        return result;
    }

    public void trackClick(boolean isTellato, float fontScale, boolean isTalkBackOn, boolean isScreenReaderEnabled) {
        TrackerRequestData requestData = new TrackerRequestData.Builder().
                isTellato(isTellato).
                androidAccessibilityProps(fontScale, isTalkBackOn, isScreenReaderEnabled).
                build(TrackerEventType.CLICK);
        sendEvent(requestData);
    }

    /**
     * Returns at once; any error the task stores in mThrowable is only logged in onPostExecute, so
     * callers never learn whether the event was recorded.
     */
    public final void sendEvent(TrackerRequestData request) {
        final GsonRequest<EmptyResponse> eventRequest = buildEventRequest(request);
        new AsyncRequestTask<EmptyResponse>() {
            @Override
            public EmptyResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return eventRequest.call();
            }

            @Override
            public void onPostExecute(EmptyResponse _result) {
                if (mThrowable != null) {
                    BCLog.BANDCAMP_LOG.debug("TrackerAPI: sendTrackerEvent error", mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public GsonRequest<EmptyResponse> buildEventRequest(TrackerRequestData request) {
        GsonRequest<EmptyResponse> result = createRequest("record_oauth", EmptyResponse.class);
        result.usePostGsonParams(request.getParams());
        result.setHeader("X-Requested-With", Platform.getConfiguration().getVariantName());
        result.setUseOAuth(Login.getInstance().isLoggedIn());
        return result;
    }

    public static class EmptyResponse extends ErrorResponse {}
}
