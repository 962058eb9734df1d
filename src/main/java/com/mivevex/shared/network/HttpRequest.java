/*
 * Runs one configurable HTTP call on a worker thread and turns the response into a value through
 * the subclass's parseResponse. Callers configure the request while its state is READY: method and
 * body through one parameter formatter, Basic or bearer auth, headers, timeouts and retry delays.
 * They then invoke call(), which logs, records timings and the final state, and delegates to
 * callAttempt. callAttempt builds and sends one connection. On socket errors, read failures or a
 * rejected access token it calls itself again, and both retry paths share one incremented attempt
 * counter. Only status 200 reaches parseResponse, and cookies persist across requests through a
 * static CookieManager installed as the process default.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.mivevex.shared.platform.Concurrency;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Utility base class for HTTP/HTTPS requests (GET, POST with params)
 *
 * Derived classes should implement {@link #parseResponse(java.net.HttpURLConnection)}
 *
 * Login session state (cookies) will be automatically maintained across requests
 *
 * @param <V> data type returned by parseResponse
 */

public abstract class HttpRequest<V> implements Callable<V>, Concurrency.ExpirationCallback {
    /**
     * Wait before each network retry, indexed by attempt: attempt 0 waits 5 s, attempt 1 waits 10
     * s, attempt 2 waits 15 s, and attempt 3 gives up, so there are at most four tries.
     */
    private static final int[] DEFAULT_RETRY_DELAYS = new int[]{5000, 10000, 15000};

    /**
     * Receives parameters by key; the formatter chosen by a send*Params method implements it, so
     * each put lands in the query string or body that formatter produces.
     */
    public interface Params {
        void put(String key, char value);

        void put(String key, double value);

        void put(String key, int value);

        void put(String key, long value);

        void put(String key, String value);

        void put(String key, boolean value);
    }

    /**
     * Adds a file part with its path, MIME type and raw bytes, for the formatter returned by
     * sendFileParams.
     */
    public interface UploadParams extends Params {
        void put(String key, String filePath, String mimeType, byte[] fileBytes);
    }

    /**
     * Decides how parameters are sent: method() supplies the verb reported by getMethod, modifyURL
     * may rewrite the URL before connecting, and postBody writes to the connection after all
     * headers are set.
     */
    interface ParamsFormatter {
        String method();
        URL modifyURL(URL inputURL);
        void postBody(HttpURLConnection conn) throws IOException;
    }

    /**
     * A request moves READY, PREPARING, then WRITING only when params exist, then READING, and
     * ends at COMPLETE or FAILED; each retry goes back to PREPARING.
     */
    public enum State {
        READY,
        PREPARING,
        WRITING,
        READING,
        COMPLETE,
        FAILED
    }

    /**
     * Base of the checked failures call() declares; the message-only constructor is protected, so
     * only nested and derived types create instances without a cause.
     */
    public static class HttpRequestException extends Exception {
        protected HttpRequestException(String msg) {
            super(msg);
        }

        public HttpRequestException(String msg, Throwable e) {
            super(msg, e);
        }
    }

    /**
     * Carries a non-200 status and, when the error body was JSON, its parsed content.
     */
    public static class ResponseCodeException extends HttpRequestException {
        private final int mResponseCode;
        @Nullable
        private final GsonRequest.GsonResponse mResponseGson;

        protected ResponseCodeException(@NonNull HttpRequest req, int responseCode,
                @Nullable GsonRequest.GsonResponse responseGson) {
            // Detailed message, e.g. "Network error for <url> (GET): 404 <error> - <error
            // message>", with the suffix dropped when there is no parsed body.
            super("Network error for " + req.url + " (" + req.getMethod() + "): " +
                    responseCode + " " + (responseGson == null ? "" :
                            responseGson.getError() + " - " + responseGson.getErrorMessage())
            );
            mResponseCode = responseCode;
            mResponseGson = responseGson;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        @Nullable
        public GsonRequest.GsonResponse getResponseGson() {
            return mResponseGson;
        }

        /**
         * Shorter text than getMessage, holding only the status plus the server's error message,
         * e.g. "Network error 500 Server down".
         */
        @Override
        public String getLocalizedMessage() {
            return "Network error " + mResponseCode +
                    (mResponseGson == null ? "" : " " + mResponseGson.getErrorMessage());
        }
    }

    /**
     * Thrown when a body cannot be turned into a result; it keeps the request so toString can name
     * it.
     */
    public static class MalformedResponseException extends HttpRequestException {
        private final HttpRequest mRequest;

        public MalformedResponseException(HttpRequest req) {
            this(req, "Malformed response");
        }

        public MalformedResponseException(HttpRequest req, String msg) {
            super(msg);
            mRequest = req;
        }

        protected MalformedResponseException(HttpRequest req, Throwable cause) {
            super("Malformed response", cause);
            mRequest = req;
        }

        public HttpRequest getRequest() {
            return mRequest;
        }

        /**
         * Appends the request's short toString, so logs show which sequence number and path
         * produced the bad body.
         */
        @Override
        public String toString() {
            return this.getClass().getName() + ": " + this.getMessage() + "; request: " + mRequest.toString();
        }
    }

    /**
     * This exception indicates that a request which required OAuth, but
     * the user was not logged in at the time
     */
    private static class NotLoggedInException extends HttpRequestException {
        /**
         * Raised before any bytes are sent when OAuth is required and no access token is
         * available; being private, outside code can only catch it as HttpRequestException.
         */
        protected NotLoggedInException() {
            super("Request requires OAuth but user is not logged in");
        }
    }

    /**
     * Process-wide counter; each instance takes the next value, so log lines of concurrent
     * requests can be told apart.
     */
    private static final AtomicInteger sSequenceNumber = new AtomicInteger(0);

    /**
     * Group 1 captures the quoted error parameter of a Bearer challenge, wherever it stands after
     * "Bearer "; a challenge without one does not match. lookingAt only requires the start of the
     * header to match.
     */
    private static final Pattern WWW_AUTH_BEARER_REGEX =
            Pattern.compile("^Bearer .*?error=\"([^\"]+)\"");

    protected static final BCLog log = BCLog.httpLog;

    /**
     * Shared by every request; as the default CookieHandler it receives cookies from
     * HttpURLConnection responses and supplies them on later requests, and parseResponseWebapp
     * reads it.
     */
    public final static CookieManager cookieManager;

    /**
     * Base URL; the formatter may derive a different URL per attempt, but cookie lookup always
     * uses this one.
     */
    private final URL url;
    /**
     * Holds at most one formatter, because assertNoParams rejects a second send*Params call.
     */
    private ParamsFormatter params;
    /**
     * Volatile so that threads polling getState see the worker thread's progress.
     */
    private volatile State state = State.READY;
    private final int sequenceNumber = sSequenceNumber.incrementAndGet();

    private boolean requiresOAuth = false;

    /**
     * Pre-encoded "username:password" for HTTP Basic Auth.
     * Needs to be non-null in order for an HTTP Authorization header to be set.
     */
    private String basicAuthBase64 = null;

    private boolean hideParams = false;
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Set only for POST while call() runs, so the background-task expiry callback can interrupt
     * the worker.
     */
    private volatile Thread callThread;

    /**
     * Milliseconds, applied to the connection on every attempt.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 30000;

    //Do we want to retry a request after a timeout exception occurs?
    private boolean retryOnTimeout = false;

    //How long in millis to wait before retries.
    private int[] retryDelays = DEFAULT_RETRY_DELAYS;

    /**
     * Written by the worker thread; it stays 0 until a status is read, and checkResponseCode
     * treats -1 as an invalid response.
     */
    protected volatile int responseCode = 0;

    /**
     * Extra sleep per attempt outside production builds.
     */
    private static int sDebugDelayMilliseconds = 0;
    private static final String DEBUG_DELAY_PREF_KEY = "HttpRequest.debug_delay";

    // The shared cookie manager is installed as the process-wide default cookie handler.
    static {
        // Read once when the class loads; later changes go through setDebugDelayMilliseconds,
        // which updates both the field and the preference.
        sDebugDelayMilliseconds = (int)Platform.getUserData().getPrefLong(DEBUG_DELAY_PREF_KEY, 0L);
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
    }

    public HttpRequest(URL url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * The verbose form shows the full URL and the short form only path and query, e.g.
     * "#<JsonRequest 0042 /api/items?x=1 GET>".
     */
    public String toString(boolean verbose) {
        return String.format("#<%s %04d %s %s>",
                getClass().getSimpleName(),
                sequenceNumber,
                verbose ? url.toString() : url.getFile(),
                getMethod());
    }

    public State getState() {
        return state;
    }

    /**
     * Params decide the verb; without them an OAuth request is POST and any other is GET, so this
     * choice also decides whether call() holds a background task.
     */
    public String getMethod() {
        return params != null ? params.method() :
                requiresOAuth ? "POST" : "GET";
    }

    public boolean requiresOAuth() {
        return requiresOAuth;
    }

    public void setRequiresOAuth(boolean requiresOAuth) {
        assertReady();
        this.requiresOAuth = requiresOAuth;
    }

    /**
     * Each send*Params method must run before call() and only once, and it fixes how the request
     * is encoded.
     */
    @NonNull
    public Params sendGetParams() {
        assertReady();
        assertNoParams();
        params = new QueryParams.GetParams();
        return (Params) params;
    }

    public void sendGsonParams(Object gson) {
        assertReady();
        assertNoParams();
        params = new PostGsonParams(gson);
    }

    public void sendJsonParams(JSONObject json) {
        assertReady();
        assertNoParams();
        params = new PostJsonParams(json);
    }

    @NonNull
    public Params sendFormParams() {
        assertReady();
        assertNoParams();
        params = new QueryParams.PostFormParams();
        return (Params) params;
    }

    @NonNull
    public UploadParams sendFileParams() {
        assertReady();
        assertNoParams();
        params = new PostMultipartParams();
        return (UploadParams) params;
    }

    public boolean getHideParams() {
        return hideParams;
    }

    public void setHideParams(boolean hideParams) {
        this.hideParams = hideParams;
    }

    /**
     * NO_WRAP keeps the Base64 text on one line so it forms a valid header value; the charset name
     * is always supported, so the RuntimeException path covers only unexpected failures.
     */
    public void setBasicAuth(String username, String password) {
        assertReady();
        try {
            String usernameAndPassword = username + ":" + password;
            basicAuthBase64 = Base64.encodeToString(usernameAndPassword.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("Failed to set basic auth header", e);
        }
    }

    /**
     * Applied after the auth headers, so a custom Authorization header set here replaces them.
     */
    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        assertReady();
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        assertReady();
        this.readTimeout = readTimeout;
    }

    public boolean retryOnTimeout() {
        return retryOnTimeout;
    }

    public void setRetryOnTimeout(boolean retryOnTimeout) {
        this.retryOnTimeout = retryOnTimeout;
    }

    public int[] getRetryDelays() {
        return retryDelays;
    }

    /**
     * Disabling swaps in an empty array, which makes handleNetworkRetry rethrow on the first
     * failure and limits the token-refresh retry to the first attempt.
     */
    public void setRetryEnabled(boolean enable) {
        retryDelays = enable ? DEFAULT_RETRY_DELAYS : new int[0];
    }

    public int getResponseCode() {
        return responseCode;
    }

    private boolean infoLevelLogging = true;

    /**
     * Configure whether request/response lifecycle events log at info level or debug level.
     */
    public void setInfoLevelLogging(boolean infoLevelLogging) {
        this.infoLevelLogging = infoLevelLogging;
    }

    /**
     * Set at construction but reset at the start of every attempt, so logged durations cover only
     * the last attempt.
     */
    private volatile Date startTime = new Date();
    private volatile Date sendEndTime;
    private volatile Date endTime;

    public Date getStartTime() {
        return startTime;
    }

    public Date getSendEndTime() {
        return sendEndTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Parameters are logged through their toString unless hideParams is set, which keeps their
     * values out of logs.
     */
    private void logStart() {
        if (infoLevelLogging) {
            log.i(toString(true), "starting", hideParams ? "(params hidden)" : (params == null ? "" : params));
        } else if (log.on(BCLog.Level.DEBUG)) {
            log.d(toString(true), "starting", hideParams ? "(params hidden)" : (params == null ? "" : params));
        }
    }

    /**
     * Backend name taken from cookies after the status is read, and appended to completion and
     * failure log lines.
     */
    private String responseWebapp;

    private void logEnd() {
        if (infoLevelLogging) {
            log.i(this, String.format("finished in %.3fs status %d%s",
                    0.001 * (endTime.getTime() - startTime.getTime()),
                    responseCode,
                    responseWebapp == null ? "" : " by " + responseWebapp));
        } else if (log.on(BCLog.Level.DEBUG)) {
            log.d(this, String.format("finished in %.3fs status %d%s",
                    0.001 * (endTime.getTime() - startTime.getTime()),
                    responseCode,
                    responseWebapp == null ? "" : " by " + responseWebapp));
        }
    }

    /*
     * Only POST requests hold a background task. When that task expires,
     * the running call is interrupted and the task is ended.
     */

    @Override
    public void onBackgroundTaskExpiring(int backgroundTaskIdentifier) {
        // Sets the worker's interrupt flag, which the checks in callAttempt turn into
        // InterruptedException, after which call() records FAILED.
        if (callThread != null) {
            callThread.interrupt();
        }
        Concurrency concurrency = Platform.getConcurrency();
        concurrency.endBackgroundTask(backgroundTaskIdentifier);
    }

    /**
     * Only POST requests register a background task, with this object as its expiry callback; the
     * finally block clears callThread and ends the task whatever the outcome.
     */
    @Override
    @WorkerThread
    public V call() throws IOException, InterruptedException, HttpRequestException {
        int backgroundTaskIdentifier = -1;
        if (getMethod().equalsIgnoreCase("POST")) {
            callThread = Thread.currentThread();
            backgroundTaskIdentifier = Platform.getConcurrency().beginBackgroundTask(toString(), this);
        }
        try {
            logStart();
            V result = callAttempt(0);
            state = State.COMPLETE;
            endTime = new Date();
            logEnd();
            return result;
        } catch (Throwable e) {
            state = State.FAILED;
            endTime = new Date();
            // Interruptions log at info or debug rather than as warnings; a SocketTimeoutException
            // is also an InterruptedIOException, so a timeout that is not retried is logged here
            // as an interruption.
            boolean interrupted = e instanceof InterruptedException || e instanceof InterruptedIOException;
            if (interrupted) {
                if (infoLevelLogging) {
                    log.i(this, String.format("interrupted after %.3fs", 0.001 * (endTime.getTime() - startTime.getTime())));
                } else if (log.on(BCLog.Level.DEBUG)) {
                    log.d(this, String.format("interrupted after %.3fs", 0.001 * (endTime.getTime() - startTime.getTime())));
                }
            } else {
                log.w(this, String.format("failed in %.3fs%s with %s",
                        0.001 * (endTime.getTime() - startTime.getTime()),
                        responseWebapp == null ? "" : " by " + responseWebapp,
                        e.toString()));
            }
            throw e;
        } finally {
            callThread = null;
            if (backgroundTaskIdentifier != -1) {
                Platform.getConcurrency().endBackgroundTask(backgroundTaskIdentifier);
            }
        }
    }

    /**
     * attempt counts from 0 and each recursive retry adds one, so network and OAuth retries
     * consume the same budget.
     */
    private V callAttempt(int attempt) throws IOException, InterruptedException, HttpRequestException {
        // Thread.interrupted() also clears the flag, so one interrupt ends this attempt and is not
        // seen again by later checks.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        state = State.PREPARING;

        URL reqUrl = url;
        // The formatter may add query parameters to the URL; this is recomputed from the base URL
        // on every attempt.
        if (params != null) {
            reqUrl = params.modifyURL(url);
        }

        // For example, with the three default delays the second try logs "attempt 2/4".
        if (attempt > 0) {
            log.d(this, "attempt", (attempt + 1) + "/" + (retryDelays.length + 1));
        }
        startTime = new Date();
        // openConnection does not connect yet, so everything set below takes effect before any
        // network traffic.
        HttpURLConnection conn = (HttpURLConnection) reqUrl.openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            conn.setRequestMethod(getMethod());
            conn.setUseCaches(true);

            // The HTTPS check runs before the header is set or a connection made, so the
            // credential never goes out over plain HTTP; this exception is not retried.
            if (basicAuthBase64 != null) {
                // Refuse to send basic auth unless the request is HTTPS
                if (!reqUrl.getProtocol().equalsIgnoreCase("https")) {
                    throw new HttpRequestException("Refused to send basic auth credential over HTTP");
                }
                conn.setRequestProperty("Authorization", "Basic " + basicAuthBase64);
            }

            String accessToken = null;
            // The token is read fresh on each attempt, which lets a retry after
            // serverRejectedAccessToken use a refreshed token.
            if (requiresOAuth) {
                accessToken = Login.getInstance().getAccessToken();
                if (accessToken == null) {
                    throw new NotLoggedInException();
                }
                String authHeaderValue = "Bearer " + accessToken;
                if (basicAuthBase64 == null) {
                    conn.setRequestProperty("Authorization", authHeaderValue);
                } else {
                    // Special case: if BasicAuth is also in use, then an Authorization header was
                    // already set above. In this case, the OAuth access token is sent
                    // in an additional header to avoid conflict.
                    log.d("BasicAuth+OAuth: Sending OAuth access token as X-Bandcamp-Authorization");
                    conn.setRequestProperty("X-Bandcamp-Authorization", authHeaderValue);
                }
            }

            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Sleeps before sending, and the sleep may throw InterruptedException.
            debugDelaySleep();

            // For requests with params, writing the body starts the exchange; without params
            // nothing is sent until getResponseCode.
            if (params != null) {
                state = State.WRITING;
                params.postBody(conn);
            }
            sendEndTime = new Date();

            // Checked once the request is sent, so an interrupt during writing stops before
            // waiting for the response.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            state = State.READING;
            try {
                // Blocks until the status line arrives; this is where connect and read timeouts
                // and socket errors surface.
                responseCode = conn.getResponseCode();
                if (log.on(BCLog.Level.VERBOSE)) {
                    debugPrintResponseHeaders(conn);
                }
                parseResponseWebapp();
            } catch (SocketTimeoutException e) {
                // A timeout is retried only when retryOnTimeout is set; otherwise the exception
                // reaches call().
                if (!retryOnTimeout) {
                    throw e;
                } else {
                    return handleNetworkRetry(conn, e, attempt);
                }
            } catch (SocketException e) {
                // Any other socket failure always goes through the retry delays.
                return handleNetworkRetry(conn, e, attempt);
            }

            // A 401 on an OAuth request may mean the token expired, so handleOAuthRetry decides
            // whether to retry instead of failing.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && requiresOAuth) {
                return handleOAuthRetry(conn, accessToken, attempt);
            }
            // Throws for every status but 200, so parseResponse only ever sees a successful body.
            checkResponseCode(conn);

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            try {
                V returnVal = parseResponse(conn);
                // Discards a parsed result if the thread was interrupted while parsing.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                return returnVal;
            } catch (IOException e) {
                // Read failures during parsing are retried like socket errors, regardless of
                // retryOnTimeout.
                return handleNetworkRetry(conn, e, attempt);
            }

        } finally {
            // Runs after any nested retry returns, so each attempt's connection is released even
            // when a later attempt fails.
            conn.disconnect();
        }
    }

    /**
     * Subclasses may override this; the default accepts only 200, so e.g. 201 or 204 also raise
     * ResponseCodeException.
     */
    protected void checkResponseCode(
            @NonNull HttpURLConnection conn
    ) throws ResponseCodeException, InterruptedIOException {
        switch (responseCode) {
        case 200:
            return;
        case 206:
        case 416:
            throw new RuntimeException("TODO");
        // HttpURLConnection reports -1 when the response is not valid HTTP; mapping it to
        // InterruptedIOException makes call() log it as an interruption.
        case -1:
            throw new InterruptedIOException();
        default:
            GsonRequest.GsonResponse errorResponse = parseErrorBody(conn);
            throw new ResponseCodeException(this, responseCode, errorResponse);
        }
    }

    /**
     * For HTTP response code errors, attempt a best-effort parse of the response body as JSON
     */
    @Nullable
    private GsonRequest.GsonResponse parseErrorBody(
            @NonNull HttpURLConnection conn
    ) {
        // Only bodies whose content type starts with application/json, in any case, are parsed,
        // e.g. "application/json; charset=utf-8"; anything else yields null and the exception
        // carries only the status.
        String contentType = conn.getHeaderField("content-type");
        if (contentType == null
                || !contentType.toLowerCase().startsWith("application/json")) {
            return null;
        }

        GsonRequest.GsonResponse errorResponse = null;
        // Error bodies come from the error stream, which is null when the server sent no body.
        InputStream errorStream = conn.getErrorStream();
        if (null != errorStream) {
            Reader reader = new InputStreamReader(errorStream, Charset.forName("utf-8"));
            try {
                Gson gson = BCGson.getCustomGson();
                errorResponse = gson.fromJson(reader, GsonRequest.GsonResponse.class);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    HttpRequest.log.w(this, "failed to close GSON reader:", e);
                }
            }
        }
        return errorResponse;
    }

    /**
     * Called only after a 200 status, while the connection is still open; it must read the body
     * from conn and return the request's result.
     */
    @WorkerThread
    protected abstract V parseResponse(HttpURLConnection conn) throws IOException, InterruptedException, MalformedResponseException;

    /**
     * Reads the challenge header and error body before disconnecting, since the connection cannot
     * supply them afterwards.
     */
    private V handleOAuthRetry(
            @NonNull HttpURLConnection conn,
            String accessToken,
            int attempt
    ) throws InterruptedException, IOException, HttpRequestException {
        // HTTP 401: Unauthorized
        // Only retry if the server failed to recognize the accessToken
        String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
        GsonRequest.GsonResponse errorResponse = parseErrorBody(conn);

        conn.disconnect();

        if (accessToken != null && wwwAuthenticate != null) {
            Matcher matcher = WWW_AUTH_BEARER_REGEX.matcher(wwwAuthenticate);
            // Retries at once, without delay, only when the challenge reports invalid_token and
            // attempt is below the delay count plus one (below 4 with defaults); any other 401
            // becomes a ResponseCodeException.
            if (matcher.lookingAt() &&
                    "invalid_token".equals(matcher.group(1)) &&
                    attempt < retryDelays.length + 1) {
                log.i(this, "accessToken was rejected; will retry after token refresh");
                // Reports this token as rejected, so the next attempt's getAccessToken can return
                // a refreshed one.
                Login.getInstance().serverRejectedAccessToken(accessToken);
                return callAttempt(attempt + 1);
            }
        }

        log.w(this, "Unexpected 401 response code. WWW-Authenticate:", wwwAuthenticate);
        throw new ResponseCodeException(this, responseCode, errorResponse);
    }

    private V handleNetworkRetry(
            HttpURLConnection conn,
            IOException cause,
            int attempt
    ) throws InterruptedException, IOException, HttpRequestException {
        // With three delays, attempts 0 to 2 retry and attempt 3 rethrows the original exception.
        if (attempt >= retryDelays.length) {
            throw cause;
        } else {
            log.i(this, "will retry in", retryDelays[attempt] / 1000,
                    "seconds");
            // Disconnects before sleeping so the failed connection is not held during the wait.
            conn.disconnect();
            // An interrupt during this sleep fails the request with InterruptedException.
            Thread.sleep(retryDelays[attempt]);
            return callAttempt(attempt + 1);
        }
    }

    /**
     * Configuration setters call this so settings cannot change once callAttempt has moved state
     * past READY.
     */
    private void assertReady() {
        if (state != State.READY) {
            throw new RuntimeException("Cannot configure HttpRequest after it has started");
        }
    }

    private void assertNoParams() {
        if (params != null) {
            throw new AssertionError("Params already specified for request " + this);
        }
    }

    /**
     * Encodes pairs as UTF-8 form text joined by "&", and a pair with an empty or null value emits
     * only its key, e.g. [("a","1 2"),("b","")] gives "a=1+2&b"; a null list gives an empty
     * string.
     */
    public static String buildQueryString(@Nullable List<Pair<String, String>> keysAndValues) {
        if (null == keysAndValues) return "";
        try {
            StringBuilder str = new StringBuilder();
            for (Pair<String, String> pair : keysAndValues) {
                if (str.length() > 0) {
                    str.append("&");
                }
                str.append(URLEncoder.encode(pair.first, "utf-8"));
                if (!TextUtils.isEmpty(pair.second)) {
                    str.append("=").append(URLEncoder.encode(pair.second, "utf-8"));
                }
            }
            return str.toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);  // inconceivable
        }
    }

    /**
     * Only non-production builds sleep, so a stored delay has no effect in production.
     */
    private void debugDelaySleep() throws InterruptedException {
        if (Platform.getConfiguration().getBuildType() != Configuration.BuildType.PRODUCTION) {
            if (sDebugDelayMilliseconds > 0) {
                log.d(this, "debug delaying", sDebugDelayMilliseconds, "ms");
                Thread.sleep(sDebugDelayMilliseconds);
            }
        }
    }

    public static int getDebugDelayMilliseconds() {
        return sDebugDelayMilliseconds;
    }

    /**
     * Persists the value so it survives restarts, when the static initializer reads it back.
     */
    public static void setDebugDelayMilliseconds(int debugDelayMilliseconds) {
        sDebugDelayMilliseconds = debugDelayMilliseconds;
        Platform.getUserData().setPref(DEBUG_DELAY_PREF_KEY, debugDelayMilliseconds);
    }

    private void debugPrintResponseHeaders(HttpURLConnection conn) {
        // Index 0 of HttpURLConnection headers is the status line, whose key is null and would end
        // the loop at once, so iteration starts at 1 and stops at the first null key.
        int headerIndex = 1;
        while (true) {
            String fieldKey = conn.getHeaderFieldKey(headerIndex);
            if (fieldKey == null) {
                break;
            }
            String fieldValue = conn.getHeaderField(headerIndex);
            log.v(this, "response header", fieldKey + ": " + fieldValue);
            headerIndex++;
        }
    }

    private void parseResponseWebapp() {
        // Try to identify the backend
        try {
            // Cookies are looked up by the base URL, not the URL the formatter produced.
            URI uri = url.toURI();
            List<HttpCookie> cookies = cookieManager.getCookieStore().get(uri);
            for (HttpCookie httpCookie : cookies) {
                if (log.on(BCLog.Level.VERBOSE)) {
                    log.v(this, "looking at cookie store", httpCookie);
                }
                // bc_webapp overwrites any earlier value, while BACKENDID fills in only when
                // nothing is set yet, so bc_webapp wins whichever order the cookies come in.
                if (httpCookie.getName().equalsIgnoreCase("bc_webapp")) {
                    responseWebapp = httpCookie.getValue();
                }

                if (httpCookie.getName().equalsIgnoreCase("BACKENDID")) {
                    if (responseWebapp == null) {
                        responseWebapp = httpCookie.getValue();
                    }
                }
            }
        } catch (URISyntaxException e) {
            log.w("Could not convert URL to URI for cookie store", e);
        }
    }
}
