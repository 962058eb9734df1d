/*
 * Runs one HTTP exchange per instance as a Callable. The caller configures the URL, params, auth
 * and flags while the state is READY. Then call() drives send(), which opens an HttpURLConnection,
 * sets the auth, tracking, custom and proof-of-work headers, writes the body, reads the status,
 * and hands a successful connection to the subclass's parseResponse. Failures branch to the retry
 * helpers, and each of them calls send() again with the next attempt index, so all retries share
 * the instance's fields and the retryDelays budget. Received cookies pass through a process-wide
 * CookieManager and set backendId and the API client ID, while cancel() interrupts the thread that
 * is running call().
 */
package app.download;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import connectivity.ConnectivityMonitor.ConnectivityListener;
import app.security.proofofwork.ProofOfWorkHeader;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.network.data.ParamsFormatter;
import com.mivevex.shared.network.data.PostGsonParams;
import com.mivevex.shared.network.data.PostJsonParams;
import com.mivevex.shared.network.data.PostMultipartParams;
import com.mivevex.shared.network.data.QueryParams;
import com.mivevex.shared.network.data.UploadParams;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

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
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * V is the type parseResponse builds from the connection. An instance serves one call(): the
 * configuration methods refuse to run once the state leaves READY, and nothing sets it back.
 */
public abstract class HttpRequest<V> implements Callable<V>, ConnectivityListener {

    /**
     * Sleep before each retry after an I/O failure, indexed by attempt. Three entries allow up to
     * four attempts, waiting 5 s, then 10 s, then 15 s. The same count also caps the 418 and 451
     * retries.
     */
    public static final int[] RETRY_DELAYS = new int[] { 5000, 10000, 15000 };
    /**
     * Matches a WWW-Authenticate value that starts with "Bearer " and captures the first quoted
     * error value. For example, Bearer realm="x", error="invalid_token" yields invalid_token.
     */
    public static final Pattern BEARER_PATTERN = Pattern.compile("^Bearer .*?error=\"([^\"]+)\"");
    public static final BCLog LOG = BCLog.HTTP_LOG;

    /**
     * Global source of requestId, so the first request constructed gets 1.
     */
    public static final AtomicInteger REQUEST_COUNTER = new AtomicInteger(0);
    /**
     * Milliseconds that each request sleeps before writing its body outside production. It is
     * loaded from preferences in the static block and saved there by setDebugDelay.
     */
    public static int debugDelay = 0;

    /**
     * Installed as the JVM-wide default CookieHandler, so HttpURLConnection stores received
     * cookies here, and storeCookies reads them back for this request's URL.
     */
    public static final CookieManager COOKIE_MANAGER = new CookieManager();

    static {
        // Runs once when the class loads, so a delay saved in an earlier session applies from the
        // first request. The stored long is narrowed to int.
        debugDelay = (int) Platform.getPreferences().getLong("HttpRequest.debug_delay", 0L);
        CookieHandler.setDefault(COOKIE_MANAGER);
    }

    /**
     * debug delay request this many milliseconds
     */
    public static void setDebugDelay(int ms) {
        debugDelay = ms;
        // Persisted so that the next class load restores it. applyDebugDelay reads only the static
        // field.
        Platform.getPreferences().putLong("HttpRequest.debug_delay", ms);
    }

    public static int getDebugDelay() {
        return debugDelay;
    }

    /**
     * Joins the pairs into a url-encoded query string; pairs without a value are written as the key alone.
     */
    public static String formatQueryString(List<Pair<String, String>> pairs) {
        // Null yields an empty string rather than failing.
        if (pairs == null) {
            return "";
        }
        try {
            // For [("q","a b"), ("flag", null)] this builds "q=a+b&flag". URLEncoder writes a
            // space as '+', and a null or empty value drops the '='.
            StringBuilder query = new StringBuilder();
            for (Pair<String, String> pair : pairs) {
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(URLEncoder.encode(pair.first, "utf-8"));
                if (!TextUtils.isEmpty(pair.second)) {
                    query.append("=");
                    query.append(URLEncoder.encode(pair.second, "utf-8"));
                }
            }
            return query.toString();
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every JVM must support, so this wrap only satisfies the checked
            // exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Progress of the current attempt. send sets PREPARING, then WRITING (only when params exist),
     * then READING on each attempt, and call sets COMPLETE or FAILED at the end. Any state other
     * than READY blocks further configuration.
     */
    public enum RequestState {
        READY,
        PREPARING,
        WRITING,
        READING,
        COMPLETE,
        FAILED,
    }

    public URL url;
    /**
     * startTime is set once the body is written, and endTime when call finishes either way. Both
     * are written on the request thread and may be read from others, hence volatile.
     */
    public volatile Date startTime;
    public volatile Date endTime;

    /**
     * The thread currently inside call(), or null before and after; cancel() interrupts it.
     */
    public volatile Thread thread;

    public volatile RequestState state = RequestState.READY;

    public final int requestId = REQUEST_COUNTER.incrementAndGet();

    /**
     * Set from cookies in processCookies and appended to the failure and finish logs as " by
     * <id>".
     */
    public String backendId;
    /**
     * useOAuth takes the token from Login on each attempt and enables the 401 refresh path.
     * accessToken is a fixed token, sent only when useOAuth is false. Either one makes a request
     * without params a POST.
     */
    public boolean useOAuth = false;
    public String accessToken;
    /**
     * Set by at most one of the use...Params methods. It decides the HTTP method, may rewrite the
     * URL per attempt and writes the body.
     */
    public ParamsFormatter params;

    public boolean tracked = false;
    public String basicAuth = null;
    public boolean logParams = false;
    public final Map<String, String> headers = new HashMap<>();
    /**
     * Timeouts in milliseconds, applied again on every attempt.
     */
    public int connectTimeout = 10000;
    public int readTimeout = 30000;
    /**
     * Decides whether a SocketTimeoutException while reading the status is retried. Other
     * SocketExceptions at that point are retried regardless.
     */
    public boolean retryOnTimeout = false;
    public boolean shouldCache = true;
    /**
     * Holds the same array as RETRY_DELAYS unless replaced. Its length sets how many retries each
     * recovery path allows.
     */
    public int[] retryDelays = RETRY_DELAYS;
    /**
     * Status of the latest attempt; it stays 0 until an attempt reads one.
     */
    public volatile int responseCode = 0;
    /**
     * When true, start, finish and interruption are logged at info. Otherwise they are logged at
     * debug, and only if debug is enabled. Non-interrupt failures are warned either way.
     */
    public boolean quiet = true;
    /**
     * Computed once from the body and reused by later attempts. Only retryOnPowFailure clears it,
     * after a 451.
     */
    public ProofOfWorkHeader proofOfWork;
    public boolean usesProofOfWork = false;

    /**
     * Reset at the start of each attempt, so logged durations cover only the last attempt.
     * getStartTime returns this value, not startTime.
     */
    public volatile Date requestSentTime = new Date();


    public HttpRequest(URL url) {
        this.url = url;
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    /**
     * Each use...Params variant rejects a second choice and any call after start. The returned
     * builder is the object stored in params, so entries added to it later still reach the
     * request.
     */
    public Params useGetParams() {
        checkNotStarted();
        checkParamsUnset();
        QueryParams.GetParams params = new QueryParams.GetParams();
        this.params = params;
        return params;
    }

    public void usePostJsonParams(JSONObject json) {
        checkNotStarted();
        checkParamsUnset();
        this.params = new PostJsonParams(json);
    }

    public void usePostGsonParams(Object object) {
        checkNotStarted();
        checkParamsUnset();
        this.params = new PostGsonParams(object);
    }

    public Params usePostFormParams() {
        checkNotStarted();
        checkParamsUnset();
        QueryParams.PostFormParams params = new QueryParams.PostFormParams();
        this.params = params;
        return params;
    }

    public UploadParams useMultipartParams() {
        checkNotStarted();
        checkParamsUnset();
        PostMultipartParams params = new PostMultipartParams();
        this.params = params;
        return params;
    }

    /**
     * Sets the Authorization header to use pre-emptive basic auth with the
     * provided username and password. The credential is only sent over HTTPS.
     */
    public void setBasicAuth(String username, String password) {
        checkNotStarted();

        try {
            // NO_WRAP keeps the Base64 text on one line so it fits in a header. For user "u" and
            // password "p", the bytes of "u:p" are encoded. send refuses to attach it to a
            // non-HTTPS URL.
            basicAuth = Base64.encodeToString((username + ":" + password).getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to set basic auth header", ex);
        }
    }

    public void setHeader(String name, String value) {
        // Entries are copied onto the connection after the auth headers, so a custom Authorization
        // entry replaces them.
        headers.put(name, value);
    }

    public void setLogParams(boolean logParams) {
        this.logParams = logParams;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Tracked requests get headers from the configuration and are retried on a 418 response.
     */
    public void setTracked(boolean value) {
        checkNotStarted();
        tracked = value;
    }

    /**
     * @param useOAuth send the OAuth access token and retry after a token refresh if this request returns 401
     */
    public void setUseOAuth(boolean useOAuth) {
        checkNotStarted();
        this.useOAuth = useOAuth;
    }

    public void setUsesProofOfWork(boolean value) {
        checkNotStarted();
        usesProofOfWork = value;
    }

    public String describe(boolean includeFullUrl) {
        // For example, "#<JsonHttpRequest 0007 /api/x?y=1 GET>": the id is zero-padded to four
        // digits, and getFile keeps the path and query but drops the host.
        return String.format("#<%s %04d %s %s>", getClass().getSimpleName(), requestId, includeFullUrl ? url.toString() : url.getFile(), getMethod());
    }

    /**
     * Throws an Error rather than an Exception, so ordinary catch (Exception) blocks do not absorb
     * it.
     */
    public final void checkParamsUnset() {
        if (params != null) {
            throw new AssertionError("Params already specified for request " + this);
        }
    }

    public final void checkNotStarted() {
        if (state != RequestState.READY) {
            throw new RuntimeException("Cannot configure HttpRequest after it has started");
        }
    }

    @Override
    public V call() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Recorded so that cancel() can interrupt this thread.
        thread = Thread.currentThread();
        // Only POST requests are registered with the dispatcher for the duration of the call. The
        // handle -1 marks that none was taken, and the finally block then skips unregistering.
        final boolean canBeBlacklisted = getMethod().equalsIgnoreCase("POST");
        final int handle = canBeBlacklisted ? Platform.getDispatcher().register(toString(), this) : -1;
        try {
            logStarting();
            // Attempt 0. Retries happen inside send through recursion, so this returns only after
            // the last attempt.
            V result = send(0);
            state = RequestState.COMPLETE;
            endTime = new Date();
            logFinished();
            return result;
        } catch (Throwable t) {
            state = RequestState.FAILED;
            endTime = new Date();
            // SocketTimeoutException extends InterruptedIOException, so a read timeout that is not
            // retried is also logged here as an interruption.
            if (t instanceof InterruptedException || t instanceof InterruptedIOException) {
                if (quiet) {
                    LOG.info(this, String.format("interrupted after %.3fs", (endTime.getTime() - requestSentTime.getTime()) * 0.001));
                } else if (LOG.isLoggable(BCLog.Level.DEBUG)) {
                    LOG.debug(this, String.format("interrupted after %.3fs", (endTime.getTime() - requestSentTime.getTime()) * 0.001));
                }
            } else {
                String failedReason = backendId == null ? "" : " by " + backendId;
                Object [] logMessage = new Object[] { this, String.format("failed in %.3fs%s with %s", (endTime.getTime() - requestSentTime.getTime()) * 0.001, failedReason, t.toString()) };
                LOG.warn(logMessage);
            }
            if (t instanceof InterruptedException) {
                // send() throws it undeclared; callers catch an interruption as InterruptedIOException.
                throw new InterruptedIOException("interrupted");
            }
            throw t;
        } finally {
            // Cleared before unregistering, so a cancel() arriving after the call finds no thread
            // to interrupt.
            thread = null;
            if (handle != -1) {
                Platform.getDispatcher().unregister(handle);
            }
        }
    }

    @SneakyThrows
    public final V send(int attemptIndex)
            throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {

        // check for premptive interrupt
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        state = RequestState.PREPARING;
        // The stored url is never changed. params may derive a different URL for each attempt.
        URL finalUrl = url;

        if (params != null) {
            finalUrl = params.modifyURL(finalUrl);
        }

        if (attemptIndex > 0) {
            // For example, with three delays the second try logs "attempt 2/4".
            LOG.debug(this, "attempt", (attemptIndex + 1) + "/" + (retryDelays.length + 1));
        }

        requestSentTime = new Date();
        // A fresh connection per attempt. The finally below disconnects it even after a nested
        // retry has already returned a result.
        HttpURLConnection conn = (HttpURLConnection) finalUrl.openConnection();

        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(getMethod());
            conn.setUseCaches(shouldCache);

            if (basicAuth != null) {
                // Checked on finalUrl, so a URL rewritten by params is also covered. The refusal
                // happens before any byte is sent.
                if (!finalUrl.getProtocol().equalsIgnoreCase("https")) {
                    throw new HttpRequestException("Refused to send basic auth credential over HTTP");
                }
                conn.setRequestProperty("Authorization", "Basic " + basicAuth);
            }

            // add OAuth token
            String value = null;
            if (useOAuth) {
                // Read again on every attempt, so a retry after retryOnUnauthorized sends whatever
                // Login now holds. value is passed there so that the token that was rejected is
                // the one expired.
                value = Login.getInstance().getAccessToken();
                if (value == null) {
                    throw new NotLoggedInException();
                }
                String token = "Bearer " + value;

                // With basic auth already in Authorization, the bearer token goes in a separate
                // header instead of replacing it.
                if (basicAuth == null) {
                    conn.setRequestProperty("Authorization", token);
                } else {
                    // basic auth + oauth, send OAuth token separately
                    LOG.debug("BasicAuth+OAuth: Sending OAuth access token as X-Bandcamp-Authorization");
                    conn.setRequestProperty("X-Bandcamp-Authorization", token);
                }
            } else if (accessToken != null && !TextUtils.isEmpty(accessToken)) {
                // Same placement as the OAuth branch, but this fixed token has no 401 refresh
                // path.
                final String token = "Bearer " + accessToken;

                // add accessToken to header
                if (basicAuth == null) {
                    conn.setRequestProperty("Authorization", token);
                } else {
                    // basic auth + oauth, send OAuth token separately
                    LOG.debug("BasicAuth+OAuth: Sending OAuth access token as X-Bandcamp-Authorization");
                    conn.setRequestProperty("X-Bandcamp-Authorization", token);
                }
            }

            if (tracked) {
                // retryOn418 passes the headers of a 418 response to the configuration before the
                // next attempt reaches this call.
                Platform.getConfiguration().applyHeaders(this);
            }

            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Copied after the auth headers, so an entry named Authorization replaces
                    // them.
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (usesProofOfWork) {
                if (proofOfWork == null) {
                    // The body bytes are decoded with the platform default charset to feed the
                    // computation.
                    proofOfWork = API.getInstance().computeProofOfWork(new String(getBody()));
                }
                // The API may return null, in which case the header is left off.
                if (proofOfWork != null) {
                    conn.setRequestProperty("X-Bandcamp-PoW", proofOfWork.toString());
                }
            }

            // Runs before the body write, so a cancel during the sleep throws InterruptedException
            // and no bytes are sent.
            applyDebugDelay();

            // write the post body
            if (params != null) {
                state = RequestState.WRITING;
                params.postBody(conn);
            }

            startTime = new Date();

            // bail before the IO starts
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            state = RequestState.READING;

            try {
                // The first point that waits for the server. Socket failures throw and are caught
                // below, while HTTP error statuses come back as a number.
                responseCode = conn.getResponseCode();

                if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
                    logResponseHeaders(conn);
                }

                // The server can ask for proof of work in a response header on any status. The
                // header is handed to the API before the status is examined.
                String tokenReq = conn.getHeaderField("X-Bandcamp-PoW");
                if (tokenReq != null) {
                    API.getInstance().handleProofOfWorkHeader(tokenReq);
                }

                // Runs for every status, so backendId and the client ID update even for responses
                // that later fail or retry.
                storeCookies(conn);
            }
            // connection died somewhere between write and read
            catch (SocketTimeoutException ex) {
                if (retryOnTimeout) {
                    return retryOnException(conn, ex, attemptIndex);
                } else {
                    throw ex;
                }
            }
            // connection died somewhere between write and read
            catch (SocketException ex) {
                // Any other socket failure, such as a reset, is retried while delays remain.
                return retryOnException(conn, ex, attemptIndex);
            }

            // These three statuses are special only when the matching feature is on; otherwise
            // they reach checkResponseCode and fail like any non-200. Each retry path returns the
            // result of a fresh send, so storeHeaders below does not run for them.
            if (responseCode == 401 && useOAuth) {
                return retryOnUnauthorized(conn, value, attemptIndex);
            }

            if (responseCode == 418 && tracked) {
                return retryOn418(conn, attemptIndex);
            }

            if (responseCode == 451 && usesProofOfWork) {
                return retryOnPowFailure(conn, attemptIndex);
            }

            // Runs for every response that gets here, error statuses included, before
            // checkResponseCode can throw.
            Platform.getConfiguration().storeHeaders(conn.getHeaderFields());

            checkResponseCode(conn);

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            try {
                // A failure while reading or parsing the body resends the whole request, body
                // included, while delays remain.
                V result = parseResponse(conn);
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                return result;
            } catch (IOException | IllegalStateException ex) {
                return retryOnException(conn, ex, attemptIndex);
            }
        } finally {
            // Runs after any nested retry has returned, so each attempt's connection is closed by
            // its own frame.
            conn.disconnect();
        }
    }

    public final void logResponseHeaders(HttpURLConnection conn) {
        String key;
        // Walks header fields from index 1 until the first null key.
        for (int i = 1; ; ++i) {
            key = conn.getHeaderFieldKey(i);
            if (key == null) {
                break;
            }
            LOG.verbose(this, "response header", key + ": " + conn.getHeaderField(i));
        }
    }

    /**
     * sleeps for the debug delay outside of production
     */
    public final void applyDebugDelay() throws InterruptedException {
        if (Platform.getConfiguration().getEnvironment() != Configuration.Environment2.PRODUCTION) {
            int delay = HttpRequest.getDebugDelay();
            if (delay > 0) {
                LOG.debug(this, "debug delaying", debugDelay, "ms");
                Thread.sleep(debugDelay);
            }
        }
    }

    /**
     * closes connection and sleeps this thread before resending
     */
    public final V retryOnException(HttpURLConnection conn, Exception ex, int attemptIndex) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, IOException, InterruptedException {
        // For example, attempt 0 sleeps 5000 ms and then sends attempt 1. Attempt 2 sleeps 15000
        // ms and then sends attempt 3. Attempt 3 has no delay left and rethrows.
        if (attemptIndex < retryDelays.length) {
            LOG.info(this, "will retry in", retryDelays[attemptIndex] / 1000, "seconds after exception", ex);
            // Disconnected before the sleep, so the socket is not held during the wait.
            conn.disconnect();
            Thread.sleep(retryDelays[attemptIndex]);
            return send(attemptIndex + 1);
        }

        // Rethrows the original type so callers see the real failure. Anything else is wrapped.
        if (ex instanceof IOException) {
            throw (IOException) ex;
        } else if (ex instanceof IllegalStateException) {
            throw (IllegalStateException) ex;
        }

        throw new RuntimeException(ex);
    }

    /**
     * On a 401 response that reports an invalid token, expires the access token that was
     * sent and retries; otherwise fails with the response code.
     */
    public final V retryOnUnauthorized(HttpURLConnection conn, String checkAccessToken, int attemptIndex) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Both are read before the disconnect below, since they come from this connection.
        final String wwwAuth = conn.getHeaderField("WWW-Authenticate");
        final ErrorResponse errorResponse = parseErrorBody(conn);

        conn.disconnect();

        if (checkAccessToken != null && wwwAuth != null) {
            Matcher m = BEARER_PATTERN.matcher(wwwAuth);
            // Retries only for error="invalid_token", and with no sleep. The bound is one more
            // than the delay count, so with three delays attempts 0 to 3 may retry. The next send
            // reads a token from Login again.
            if (m.lookingAt() && "invalid_token".equals(m.group(1)) && attemptIndex < (retryDelays.length+1)) {
                LOG.info(this, "accessToken was rejected; will retry after token refresh");
                Login.getInstance().expireIfMatches(checkAccessToken);
                return send(attemptIndex + 1);
            }
        }

        LOG.warn(this, "Unexpected 401 response code. WWW-Authenticate:", wwwAuth);

        // Any other 401 fails with the parsed JSON error body, which may be null.
        throw new ResponseCodeException(this, responseCode, errorResponse);
    }

    /**
     * Stores the 418 response's headers in the configuration and retries after attemptIndex
     * seconds: 0 ms before attempt 1, 1000 ms before attempt 2 and 2000 ms before attempt 3. After
     * that it fails with a message that depends on the environment.
     */
    public final V retryOn418(HttpURLConnection conn, int attemptIndex) throws HttpRequestException, InterruptedIOException, InterruptedException, ProtocolException {
        if (attemptIndex < retryDelays.length) {
            Platform.getConfiguration().storeHeaders(conn.getHeaderFields());

            Thread.sleep(attemptIndex * 1000);
            return send(attemptIndex + 1);
        }

        if (Platform.getConfiguration().getEnvironment() == Configuration.Environment2.PRODUCTION) {
            throw new HttpRequestException("Failed to connect");
        } else {
            throw new HttpRequestException("too many dm failures, check your dice n00b");
        }
    }

    /**
     * Clears the cached proof so the next attempt computes a new one from the body. It retries at
     * once with no delay, up to retryDelays.length times.
     */
    public final V retryOnPowFailure(HttpURLConnection conn, int attemptIndex) throws HttpRequestException, InterruptedIOException, ProtocolException {
        if (attemptIndex < retryDelays.length) {
            proofOfWork = null;

            return send(attemptIndex + 1);
        }

        if (Platform.getConfiguration().getEnvironment() == Configuration.Environment2.PRODUCTION) {
            throw new HttpRequestException("Failed to connect");
        } else {
            throw new HttpRequestException("too many pow failures, we will not vouch for your coin");
        }
    }

    public void cancel() {
        // Sleeps throw at once, and send checks the flag between stages, but a blocking socket
        // read is not interrupted and runs until its timeout.
        if (thread != null) {
            thread.interrupt();
        }
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getMethod() {
        // call() uses this to decide dispatcher registration, and send uses it for
        // setRequestMethod. Without params, a bearer token of either kind makes the request a
        // POST.
        if (params != null) {
            return params.method();
        } else if (useOAuth) {
            return "POST";
        } else if (accessToken != null && !TextUtils.isEmpty(accessToken)) {
            return "POST";
        } else {
            return "GET";
        }
    }

    public Date getStartTime() {
        return requestSentTime;
    }

    public URL getUrl() {
        return url;
    }

    public void checkResponseCode(HttpURLConnection conn) throws ResponseCodeException, InterruptedIOException {
        // HttpURLConnection reports -1 when no valid status line was read, and that is surfaced as
        // an interruption. Any status other than 200 fails.
        if (responseCode == -1) {
            throw new InterruptedIOException();
        } else if (responseCode != 200) {
            // TODO: handle range request response codes
            if (responseCode == 206 || responseCode == 416) {
                throw new RuntimeException("TODO");
            }
            throw new ResponseCodeException(this, responseCode, parseErrorBody(conn));
        }
    }

    public byte[] getBody() throws IOException {
        // Null when no params are set.
        return params == null ? null : params.getBody();
    }

    /**
     * Returns null unless the response declares a JSON content type and has an error stream. Gson
     * maps the body onto ErrorResponse, and the reader is closed even if parsing throws; a close
     * failure is only logged.
     */
    public final ErrorResponse parseErrorBody(HttpURLConnection conn) {
        ErrorResponse response = null;
        String contentType = conn.getHeaderField("content-type");
        if (contentType != null && contentType.toLowerCase().startsWith("application/json")) {
            InputStream errStream = conn.getErrorStream();
            if (errStream != null) {
                Reader r = new InputStreamReader(errStream, Charset.forName("utf-8"));
                try {
                    response = BCGson.getCustomGson().fromJson(r, ErrorResponse.class);
                } finally {
                    try {
                        r.close();
                    } catch (IOException ex) {
                        LOG.warn(this, "failed to close GSON reader:", ex);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Called only after a 200 status. An IOException or IllegalStateException it throws causes a
     * full resend while delays remain, and an InterruptedException ends the call.
     */
    public abstract V parseResponse(HttpURLConnection conn) throws MalformedResponseException, IOException, InterruptedException;

    @Override
    public String toString() {
        return describe(false);
    }

    public final void logStarting() {
        if (quiet) {
            // logParams true hides the params from the log; otherwise the params object itself is
            // logged.
            Object body = logParams ? "(params hidden)" : (params == null ? "" : params);
            LOG.info(describe(true), "starting", body);
        } else if (LOG.isLoggable(BCLog.Level.DEBUG)) {
            Object body = logParams ? "(params hidden)" : (params == null ? "" : params);
            LOG.debug(describe(true), "starting", body);
        }
    }

    public final void logFinished() {
        String fromProvider = "";
        if (backendId != null) {
            fromProvider = " by " + backendId;
        }
        if (quiet) {
            // Duration runs from the last attempt's send time to endTime. For example, 1234 ms
            // prints "finished in 1.234s status 200" plus " by <id>" when backendId is known.
            LOG.info(this, String.format("finished in %.3fs status %d%s", (endTime.getTime() - requestSentTime.getTime()) * 0.001, responseCode, fromProvider));
        } else if (LOG.isLoggable(BCLog.Level.DEBUG)) {
            LOG.debug(this, String.format("finished in %.3fs status %d%s", (endTime.getTime() - requestSentTime.getTime()) * 0.001, responseCode, fromProvider));
        }
    }

    public final void storeCookies(HttpURLConnection conn) {
        List<HttpCookie> cookies = new ArrayList<>();

        final Configuration config = Platform.getConfiguration();
        // On Android up to SDK 24 the raw Set-Cookie headers are split here, since one header may
        // carry several comma-separated cookies. Elsewhere the cookies come from COOKIE_MANAGER,
        // which the connection filled.
        final boolean isAndroidPreN = config.getPlatformType() == Configuration.PlatformType.Android && android.os.Build.VERSION.SDK_INT <= 24;
        if (isAndroidPreN) {
            // re-parse the raw Set-Cookie headers into single cookies
            final List<String> cookieHeadersRaw = conn.getHeaderFields().get("Set-Cookie");
            if (cookieHeadersRaw != null && cookieHeadersRaw.size() > 0) {
                for (String header : cookieHeadersRaw) {
                    CookieHeaderParser parser = new CookieHeaderParser(header);
                    while (parser.hasMoreCookies()) {
                        String cookieString = parser.nextCookie();
                        cookies.addAll(HttpCookie.parse(cookieString));
                    }
                }
            }
        } else {
            try {
                // Looks up by the configured url, not the params-modified one. It returns every
                // stored cookie matching that URI, not only the ones just received.
                cookies.addAll(COOKIE_MANAGER.getCookieStore().get(url.toURI()));
            } catch (URISyntaxException ex) {
                LOG.warn("Could not convert URL to URI for cookie store", ex);
            }
        }

        processCookies(cookies);
    }

    /**
     * A cookie whose name starts with bc_webapp (any case) always sets backendId. A BACKENDID
     * cookie sets it only while it is still null, so within one list bc_webapp wins in either
     * order. A client_id cookie updates the API client ID.
     */
    public final void processCookies(List<HttpCookie> cookies) {
        for (HttpCookie c : cookies) {
            String name = c.getName();
            String value = c.getValue();

            if (LOG.isLoggable(BCLog.Level.VERBOSE)) {
                LOG.verbose(this, "looking at cookie store", c);
            }

            if (name.toLowerCase().startsWith("bc_webapp")) {
                backendId = value;
            }
            if (name.equalsIgnoreCase("BACKENDID") && backendId == null) {
                backendId = value;
            }
            if (name.equalsIgnoreCase("client_id")) {
                API.setClientId(value);
                BCLog.API_LOG.debug("received client ID from backend:", value);
            }
        }
    }

    // Splits a raw Set-Cookie header that holds several comma-separated cookies
    public static class CookieHeaderParser {
        /**
         * position is the index of the next unread char. hasMoreCookies stays true until
         * nextCookie has consumed the whole header.
         */
        public String header;
        public char[] chars;
        public int position;

        public CookieHeaderParser(String raw) {
            header = raw;
            chars = raw.toCharArray();
            position = 0;
        }

        public boolean hasMoreCookies() {
            return position < chars.length;
        }

        public String nextCookie() {
            // Splits at a comma only when a name=value follows it. Traced for "a=1, b=2": the
            // comma at index 3 is followed by b and then '=', so this returns "a=1" and leaves
            // position at 5; the next call returns "b=2". For "a=x, y; b=2" the text after the
            // comma reaches ';' first, so the whole header is one cookie.
            int start = position;

            while (skipWhitespace()) {
                if (chars[position] == ',') {
                    int marker = position++;
                    skipWhitespace();

                    // a comma followed by a name=value pair starts the next cookie
                    int keyPosition = position;
                    while (position < chars.length) {
                        char c = chars[position];
                        if ('=' == c || ';' == c || ',' == c) {
                            break;
                        }
                        ++position;
                    }

                    if (position < chars.length && chars[position] == '=') {
                        // Rewinds to the new cookie's name, past the comma and spaces, so the next
                        // call starts there.
                        position = keyPosition;
                        return header.substring(start, marker);
                    } else {
                        // Back to the comma. The ++ below steps past it, and scanning of the
                        // current cookie continues, so commas inside attribute values stay.
                        position = marker;
                    }
                }
                ++position;
            }

            return header.substring(start);
        }

        /**
         * Advances over whitespace and reports whether a char remains. nextCookie uses that result
         * as its loop condition.
         */
        public final boolean skipWhitespace() {
            while (position < chars.length && Character.isWhitespace(chars[position])) {
                ++position;
            }
            return position < chars.length;
        }
    }
}
