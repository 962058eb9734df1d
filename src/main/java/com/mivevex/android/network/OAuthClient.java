/*
 * Logs in with a password grant, keeps the token pair in an ITokenStore and sends requests to the
 * API with a bearer header when asked to. When an authorized request gets a 401, it queues the
 * request's handler in refreshHandlers and exchanges the refresh token, and the first waiting
 * caller starts that exchange. Once the exchange succeeds, each queued handler replays its request
 * with the newly stored access token. If the token endpoint rejects the refresh with a 400, a
 * password dialog asks the user to log in again, and that login's result settles the whole queue.
 * Each request goes through the client that getClient picks for the calling thread.
 */
package com.mivevex.android.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import com.mivevex.android.Constants;
import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.network.exception.BadResponseException;
import com.mivevex.android.network.exception.LoggedOutException;
import com.mivevex.android.network.exception.NoNetworkException;
import com.mivevex.android.network.exception.NotAFanException;
import com.mivevex.android.network.exception.UnrecognizedException;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mivevex.shared.network.API;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import api.Controllers;

public class OAuthClient {
    /**
     * Test switches for the refresh paths. They are static and non-final, so setting one changes
     * every instance. With all of them false, requests use the stored tokens as they are.
     */
    private static boolean DEBUG_OAUTH = false;
    private static boolean DEBUG_REQUESTS = false;
    private static boolean DEBUG_FORCE_REAUTH = false;
    private static boolean DEBUG_REAUTH_FAIL = false;

    /**
     * Compared with Boolean.TRUE.equals, so only a JSON boolean true in the "error" field counts,
     * and a string "true" doesn't.
     */
    static final String ERROR = "error";
    static final String ERROR_MESSAGE = "error_message";
    static final String NOT_A_FAN = "not a fan";

    private static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    private static final String OAUTH_CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET";

    /**
     * Milliseconds handed to AsyncHttpClient.setTimeout, so 20 seconds.
     */
    final int HTTP_TIMEOUT = 20000;

    /**
     * With DEBUG_FORCE_REAUTH on, requestCount rises by two per authorized request. Traced: the
     * first request reaches 2 and keeps its token, the second reaches 4 (at least 3), gets a
     * replaced token and resets to 0. So every second authorized request goes out with a bad
     * token. The counter is shared by makeRequest and makeMultipartPostRequest.
     */
    private static final int FORCE_REAUTH_EVERY = 3;
    /**
     * reauthCount rises once per refresh that is actually started, so with DEBUG_REAUTH_FAIL on
     * the 1st and 2nd refreshes use the stored refresh token and the 3rd sends a replaced one,
     * then the count resets.
     */
    private static final int REAUTH_FAIL_EVERY = 3;
    private int requestCount = 0;
    private int reauthCount = 0;

    /**
     * Milliseconds that allowForHttpDelay waits before running response callbacks. It starts at
     * zero, which means callbacks run at once.
     */
    private long mHttpDelay;

    // for API requests made "synchronously"
    private final AsyncHttpClient syncClient;

    // for async requests made while the event loop is running
    private final AsyncHttpClient asyncClient;

    /**
     * Callbacks that are interested in hearing when our pending
     * OAuth refresh has either completed or failed.
     */
    final ResponseHandlerList refreshHandlers = new ResponseHandlerList();

    /**
     * Some code called login() and needs to know if it succeeded
     * or not.  Once either fireLoginSuccess() or fireLoginFailure()
     * have been called, this handler should be NULL'ed out.
     */
    TextHttpResponseHandler loginHandler = null;

    private Context context;
    private API api;
    private ITokenStore tokenStore;

    /**
     * Source of the token pair. Every path that reads accessToken treats a null as "not logged
     * in". saveTokens is called after both a successful login and a successful refresh.
     */
    public interface ITokenStore {
        String accessToken();
        void saveTokens(String access, String refresh);
        String refreshToken();
    }

    /**
     * Both HTTP clients are built here and share the API's cookie store, so a cookie set by a
     * response on one client is sent by the other.
     */
    public OAuthClient(Context context, API api, ITokenStore tokenStore) {
        super();

        this.syncClient = new SyncHttpClient();
        this.asyncClient = new AsyncHttpClient();

        this.context = context;
        this.api = api;
        this.tokenStore = tokenStore;
        syncClient.setCookieStore(api.cookieStore());
        asyncClient.setCookieStore(api.cookieStore());

        // The timeout is set only on whichever client getClient returns for the constructing
        // thread. If that thread has a Looper, only asyncClient gets the 20 second timeout.
        if (!Constants.DEBUG) {
            getClient().setTimeout(HTTP_TIMEOUT);
        }
    }

    /**
     * A thread with no Looper can't receive the async client's callbacks, so it gets the
     * SyncHttpClient, which runs the request and its callbacks on the calling thread. A thread
     * with a Looper, such as the main thread, gets the async client.
     */
    public AsyncHttpClient getClient() {
        if (Looper.myLooper() == null) {
            return syncClient;
        }
        else {
            return asyncClient;
        }
    }

    /**
     * Verbose trace that only logs when DEBUG_OAUTH is set, on top of BCLog's own switch.
     */
    private void d(String msg) {
        if (DEBUG_OAUTH) {
            BCLog.d(msg);
        }
    }

    /**
     * For example, 500 makes every delayed response callback run half a second late on the main
     * thread. A value of 0 or less turns the delay off.
     */
    public void setHTTPDelay(long millis) {
        mHttpDelay = millis;
    }

    /**
     * Gets the outcome of the popupPassword dialog: onEntered with the typed text when the login
     * button is pressed, or onCancel when the dialog is cancelled.
     */
    public interface PasswordHandler {
        public void onCancel();
        public void onEntered(String password);
    }

    /**
     * Sends a password grant to the login endpoint as a form POST without auth. The outcome
     * reaches callback only through fireLoginSuccess or fireLoginFailure. On success
     * callback.onSuccess gets the string "login", and on failure the message passed to
     * fireLoginFailure.
     */
    public void login(String username, String password, TextHttpResponseHandler callback) {
        URL url = api.makeURL(true, "/oauth_login");
        RequestParams params = new RequestParams();

        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);

        // Adds client_id and client_secret to the same params object. The return value isn't
        // needed because the object is changed in place.
        oauthClientParams(params);

        if (BCLog.on()) {
            BCLog.i("Sending request to " + url.toString() + " (params not logged)");
        }

        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject results) {
                d("oauth login POST onSuccess");

                // org.json's opt accessors never throw, so a missing or false "ok" falls into the
                // next branch rather than raising an exception.
                if (results == null) {
                    fireLoginFailure(statusCode, headers, new BadResponseException("oauth login: missing JSON"),
                            "missing response");

                } else if (!results.optBoolean("ok")) {
                    // A body with ok false but with an "error" key is treated as rejected
                    // credentials. Without an "error" key it counts as a malformed server reply.
                    if (results.opt("error") != null) {
                        fireLoginFailure(statusCode, headers, new UnrecognizedException("bad login"),
                                "oauth login: bad credentials: " + results.toString());

                    } else {
                        // something's wrong on the server end.
                        fireLoginFailure(statusCode, headers, new BadResponseException("oauth login: received JSON without ok"),
                            "bad response: " + results.toString());
                    }

                } else {
                    // optString returns an empty string for a missing key. So a reply without
                    // token_type fails the bearer check below instead of throwing.
                    String accessToken = results.optString("access_token");
                    String refreshToken = results.optString("refresh_token");
                    String tokenType = results.optString("token_type");

                    // The match is case-sensitive, so "Bearer" is rejected too.
                    if (!tokenType.equals("bearer")) {
                        fireLoginFailure(statusCode, headers, new BadResponseException("oauth login: wrong token type"),
                                "wrong token type: " + tokenType);

                    } else {
                        if (BCLog.on()) { BCLog.d("oauth login: received OAuth tokens"); }
                        // The tokens are stored before the callback runs, so a callback that sends
                        // an authorized request at once already finds the new access token.
                        tokenStore.saveTokens(accessToken, refreshToken);
                        fireLoginSuccess(statusCode, headers, "login");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject results) {
                d("oauth login POST onFailure 1");

                if (BCLog.on()) {
                    BCLog.e("auth login failed with error: " + error);
                }
                // Failures that carry a JSON body and failures that carry plain text both end in
                // fireLoginFailure, so the caller always gets the String form of onFailure.
                fireLoginFailure(statusCode, headers, error, "unknown JSON response");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable error) {
                d("oauth login POST onFailure 2");

                if (BCLog.on()) {
                    BCLog.d("auth login failed, no json " + error.toString() + "; body:'" + s + "'");
                }
                fireLoginFailure(statusCode, headers, error, s);
            }
        };

        // Set before the request goes out, so isLoggingIn is true while it is in flight. A second
        // login call in that time replaces this handler, and only the later callback hears the
        // result.
        loginHandler = callback;
        // Going through makeRequest with requiresAuth false means a 401 here is never turned into
        // a token refresh. Per makeRequest's failure rules, an HTTP error other than 5xx comes
        // back as status 400 "unknown failure" with the original error.
        makeRequest(url, false, true, params, null, null, handler);
    }

    /**
     * Forgets any pending login callback and drops the handlers queued for a refresh without
     * calling them. It then revokes the stored refresh token, if there is one, and nobody listens
     * for the result.
     */
    public void logout() {
        loginHandler = null;
        // A refresh response that arrives after this has no queued handlers left to notify. A
        // login response that arrives later only logs an error.
        refreshHandlers.clear();
        if (tokenStore != null) {
            String revokeToken = tokenStore.refreshToken();
            if (revokeToken != null) {
                oauthRevoke(revokeToken, null);
            }
        }
    }

    public boolean isLoggingIn() {
        return (loginHandler != null);
    }



    /**
     * Makes a request, sent as a JSON POST if jsonParams is given and as a GET with
     * the params otherwise.
     *
     * @param url The OAuth protected URL.
     */
    public void makeRequest(URL url, boolean requiresAuth, RequestParams params,
            Map jsonParams, JsonHttpResponseHandler callback) {
        // Choosing POST whenever jsonParams is given matches the 7-argument overload, where a
        // non-null jsonParams is always sent as a JSON POST body whatever sendAsPost says.
        makeRequest(url, requiresAuth, (jsonParams != null), params, jsonParams, null, callback);
    }

    /**
     * Makes a POST request with the given JSON object as its body.
     * 
     * @param url The OAuth protected URL.
     */
    public void makeRequest(URL url, boolean requiresAuth, JSONObject data,
            JsonHttpResponseHandler callback) {
        // data is sent only when jsonParams is null, which it always is here, so the JSON object
        // becomes the request body.
        makeRequest(url, requiresAuth, true, null, null, data, callback);
    }

    /**
	 * Makes a POST request with the given request params as its body.
	 * 
	 * @param url The OAuth protected URL.
	 */
    public void makeMultipartPostRequest(final URL url, final boolean requiresAuth, RequestParams params,
                            final JsonHttpResponseHandler handler) {
        // Copied into a final local so the anonymous handlers below can resend the same params
        // after a token refresh.
        final RequestParams requestParams = params;

        Header[] authHeaders = null;
        if (requiresAuth) {
            String accessToken = tokenStore.accessToken();
            if (DEBUG_REQUESTS) { BCLog.i("makeRequest, auth required, url: " + url); }
            // The same counting as in the 7-argument makeRequest, and it shares requestCount with
            // that method.
            requestCount++;
            if (DEBUG_FORCE_REAUTH) {
                requestCount++;
                if (requestCount >= FORCE_REAUTH_EVERY) {
                    d("FORCING REAUTH for request" + requestCount);
                    accessToken = "lolwut";
                    requestCount = 0;
                }
            }
            // No request is sent when there is no access token. Here the handler gets status 400
            // with a LoggedOutException and an empty JSON object, where the 7-argument makeRequest
            // reports 401.
            if (accessToken == null) {
                if (BCLog.on()) { BCLog.w("request being made for oauthed endpoint with no access token available"); }
                LoggedOutException lox = new LoggedOutException("authed request made while not logged in");
                handler.onFailure(400, null, lox, new JSONObject());
                return;
            }
            authHeaders = new Header[1];
            authHeaders[0] = new BasicHeader("authorization", "Bearer " + accessToken);
        } else {
            if (DEBUG_REQUESTS) { BCLog.i("makeRequest, auth not required: url: " + url); }
        }

        // Wraps the caller's handler. Only onSuccess goes through allowForHttpDelay; both failure
        // paths call the handler at once on the thread that received the response.
        JsonHttpResponseHandler oauthResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject results) {
                allowForHttpDelay(new Runnable() {
                    @Override
                    public void run() {
                        d("makeRequest http onSuccess");
                        // A server reply flagged as the not-a-fan error arrives as HTTP success
                        // but is passed on as a failure with status 400 and a NotAFanException.
                        if (Boolean.TRUE.equals(results.opt(ERROR))
                                && NOT_A_FAN.equals(results.opt(ERROR_MESSAGE))) {

                            // some masquerading non-fan might try to log in, we should
                            // stop them as best we can here
                            handler.onFailure(400, null, "non-fan has logged in",
                                    new NotAFanException("non-fan login"));

                        } else {
                            handler.onSuccess(statusCode, headers, results);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                d("makeRequest http onFailure 1");
                handler.onFailure(statusCode, headers, e, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable error) {
                d("makeRequest http onFailure 2");

                // we've received an error code back.  if it was a 401 and we're going to do
                // no refreshing / re-authentication or do anything else, then we're in trouble.

                if (error instanceof HttpResponseException) {
                    HttpResponseException hresp = (HttpResponseException) error;
                    int status = hresp.getStatusCode();

                    // A 401 on an authorized request joins the shared refresh queue. When the
                    // refresh reports "refresh", the same multipart POST is sent again, and it
                    // reads the access token from the store afresh.
                    if (requiresAuth && status == 401) {
                        if (BCLog.on()) { BCLog.d("Error: " + error.getMessage() + "; body: " + s); }

                        // our access token expired.  let's exchange refresh tokens and try this again.
                        oauthRefreshTokens(new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String s) {
                                d("makeRequest refresh onSuccess");

                                if ("refresh".equals(s)) {
                                    // our refresh tokens request went fine, so let's try this again.

                                    if (BCLog.on()) {
                                        BCLog.d("repeating oauthed request to " + url);
                                    }

                                    makeMultipartPostRequest(url, true, requestParams, handler);

                                } else {
                                    // Calls this refresh handler's own onFailure, which forwards
                                    // to the caller's handler. So an unexpected refresh message
                                    // reaches it as status 400 with a BadResponseException.
                                    onFailure(400, null, "bad response",
                                            new BadResponseException(
                                                    "didn't get refresh message exchanging refresh tokens"));
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String s, Throwable e) {
                                d("makeRequest refresh onFailure");

                                handler.onFailure(statusCode, headers, s, e);
                            }
                        });
                        return;
                    }

                    // Statuses from 500 to 599 keep their real status code. For example, a 503
                    // reaches the handler as 503 "server error" with the original exception.
                    if (status >= 500 && status < 600) {
                        // we gots server problems.
                        if (BCLog.on()) { BCLog.w("server error during makeRequest: " + status); }
                        handler.onFailure(status, null, "server error", error);
                        return;
                    }

                    // Any other HTTP error on an authorized request, such as a 403 or 404, is
                    // reported as 401 with a LoggedOutException, no matter which status came back.
                    if (requiresAuth) {
                        // if authentication is required, and we got a generic HTTP failure, then
                        // we need to prompt the user.
                        //
                        // if authentication is NOT required, then we're seeing some other kind of
                        // failure that needs to be handled later up the chain.
                        if (BCLog.on()) { BCLog.w("app needs to reauth with new login"); }
                        handler.onFailure(401, null, "invalid tokens",
                                new LoggedOutException("current access token is invalid. must relogin"));
                        return;
                    }
                }

                // Errors that aren't HttpResponseException, such as network failures, and HTTP
                // errors on unauthorized requests all end up here as status 400.
                handler.onFailure(400, null, "unknown failure", error);
            }        
        };

        AsyncHttpClient client = getClient();
        // Sent as a POST with the params as the body and no explicit content type; the auth header
        // array is null when requiresAuth is false.
        client.post(context, url.toString(), authHeaders, requestParams, null, oauthResponseHandler);
    }

    /**
     * With a delay set, the runnable is posted to the main Looper, so callbacks then run on the
     * main thread whichever client received the response. With no delay, it runs at once on the
     * current thread.
     */
    private void allowForHttpDelay(Runnable r) {
        if (mHttpDelay > 0) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(r, mHttpDelay);
        } else {
            r.run();
        }
    }

    /**
     * Makes an OAuth request, sent as POST or GET depending on sendAsPost. Optionally,
     * parameters can be sent as a JSON body instead.
     * 
     * @param url The URL to request.
     * @param jsonParams Optionally send parameters in JSON format.
     */
    public void makeRequest(URL url, boolean requiresAuth, boolean sendAsPost, RequestParams params,
            Map jsonParams, JsonHttpResponseHandler callback) {
        // Only passes a null JSON object on to the full overload, so the body rules there apply
        // unchanged.
        makeRequest(url, requiresAuth, sendAsPost, params, jsonParams, null, callback);
    }



    /**
     * Makes an OAuth request, sent as POST or GET depending on sendAsPost. If jsonParams
     * or data is given, it is POSTed as a JSON body instead.
     * 
     * @param url The URL to request.
     * @param jsonParams Optionally send parameters in JSON format.
     * @param data Optionally send this JSON object as the body.
     */
    public void makeRequest(final URL url, final boolean requiresAuth, final boolean sendAsPost, final RequestParams params,
                            final Map jsonParams, final JSONObject data, final JsonHttpResponseHandler callback) {

        // An authorized request reads the access token from the store each time it is called, so a
        // retry after a refresh picks up the new token.
        Header[] authHeaders = null;
        if (requiresAuth) {
            String accessToken = tokenStore.accessToken();
            if (DEBUG_REQUESTS) { BCLog.i("makeRequest, auth required, url: " + url); }
            requestCount++;
            if (DEBUG_FORCE_REAUTH) {
                requestCount++;
                if (requestCount >= FORCE_REAUTH_EVERY) {
                    d("FORCING REAUTH for request" + requestCount);
                    accessToken = "lolwut";
                    requestCount = 0;
                }
            }
            // No request is sent. The callback gets status 401, a LoggedOutException and an empty
            // JSON object.
            if (accessToken == null) {
                if (BCLog.on()) { BCLog.w("request being made for oauthed endpoint with no access token available"); }
                LoggedOutException lox = new LoggedOutException("authed request made while not logged in");
                callback.onFailure(401, null, lox, new JSONObject());
                return;
            }
            authHeaders = new Header[1];
            authHeaders[0] = new BasicHeader("authorization", "Bearer " + accessToken);
        } else {
            if (DEBUG_REQUESTS) { BCLog.i("makeRequest, auth not required: url: " + url); }
        }

        // Wraps the caller's callback so the not-a-fan check, the 401 refresh-and-retry and the
        // status mapping apply to every request. Here all three response paths go through
        // allowForHttpDelay.
        JsonHttpResponseHandler oauthResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject results) {
                allowForHttpDelay(new Runnable() {
                   @Override
                   public void run() {
                       d("makeRequest http onSuccess");
                       // The same not-a-fan check as in makeMultipartPostRequest, but reported to
                       // the callback with status 401.
                       if (Boolean.TRUE.equals(results.opt(ERROR))
                               && NOT_A_FAN.equals(results.opt(ERROR_MESSAGE))) {

                           // some masquerading non-fan might try to log in, we should
                           // stop them as best we can here
                           callback.onFailure(401, null, "non-fan has logged in",
                                   new NotAFanException("non-fan login"));

                       } else {
                           callback.onSuccess(statusCode, headers, results);
                       }
                   }
                });
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable e, final JSONObject errorResponse) {
                // A failure that carries a JSON body is passed through with its real status and
                // body; only the plain-text failure path below maps statuses.
                allowForHttpDelay(new Runnable() {
                   @Override
                   public void run() {
                       d("makeRequest http onFailure 1");
                       callback.onFailure(statusCode, headers, e, errorResponse);
                   }
                });
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String body, final Throwable error) {
                allowForHttpDelay(new Runnable() {
                   @Override
                   public void run() {
                       d("makeRequest http onFailure 2");

                       // we've received an error code back.  if it was a 401 and we're going to do
                       // no refreshing / re-authentication or do anything else, then we're in trouble.

                        if (error instanceof HttpResponseException) {
                            // Only HTTP status errors get mapped. Any other Throwable skips these
                            // checks and is reported as status 400 at the end.
                            HttpResponseException hresp = (HttpResponseException)error;
                            int status = hresp.getStatusCode();

                            // The callback waits in refreshHandlers. If several authorized
                            // requests fail with 401 at the same time, they share one refresh
                            // request. A retry that gets 401 again takes this same path and queues
                            // for another refresh.
                            if (requiresAuth && status == 401) {
                                if (BCLog.on()) { BCLog.d("Error: " + error.getMessage() + "; body: " + body); }

                                // our access token expired.  let's exchange refresh tokens and try this again.
                                oauthRefreshTokens(new TextHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String s) {
                                        d("makeRequest refresh onSuccess");

                                        if ("refresh".equals(s)) {
                                            // our refresh tokens request went fine, so let's try this again.

                                            if (BCLog.on()) {
                                                BCLog.d("repeating oauthed request to " + url);
                                            }

                                            // The repeat goes out with the same method and body
                                            // as the original request.
                                            makeRequest(url, true, sendAsPost, params, jsonParams, data, callback);

                                        } else {
                                            // Calls this refresh handler's own onFailure, which
                                            // forwards to the callback. So an unexpected refresh
                                            // message arrives as status 400 with a
                                            // BadResponseException.
                                            onFailure(400, null, "bad response",
                                                    new BadResponseException(
                                                            "didn't get refresh message exchanging refresh tokens"));
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
                                        d("makeRequest refresh onFailure");

                                        callback.onFailure(statusCode, headers, body, throwable);
                                    }
                                });
                                return;
                            }

                            // Statuses from 500 to 599 keep their real code. For example, a 502
                            // reaches the callback as 502 "server error".
                            if (status >= 500 && status < 600) {
                                // we gots server problems.
                                if (BCLog.on()) { BCLog.w("server error during makeRequest: " + status); }
                                callback.onFailure(status, null, "server error", error);
                                return;
                            }

                            // Any other status on an authorized request, say a 404, reaches the
                            // callback as 401 with a LoggedOutException, so the caller sees it as
                            // a logged-out state.
                            if (requiresAuth) {
                                // if authentication is required, and we got a generic HTTP failure, then
                                // we need to prompt the user.
                                //
                                // if authentication is NOT required, then we're seeing some other kind of
                                // failure that needs to be handled later up the chain.
                                if (BCLog.on()) { BCLog.w("app needs to reauth with new login"); }
                                callback.onFailure(401, null, "invalid tokens",
                                        new LoggedOutException("current access token is invalid. must relogin"));
                                return;
                            }
                        }

                        // Non-HTTP errors, and HTTP errors other than 5xx on requests that need no
                        // auth, arrive here as status 400 with the original Throwable.
                        callback.onFailure(400, null, "unknown failure", error);
                   }
                });
            }
        };

        // Body choice goes in this order: jsonParams first, then data, then form POST, then GET.
        // So sendAsPost and params are ignored whenever either JSON source is given.
        if (jsonParams != null) {
            try {
                // The Map is turned into a JSONObject, serialized and sent as a UTF-8 body with an
                // application/json content type.
                StringEntity body = new StringEntity(new JSONObject(jsonParams).toString(), "UTF-8");
                d("makeRequest posting request to " + url.toString());
                getClient().post(context, url.toString(), authHeaders, body, "application/json", oauthResponseHandler);

            } catch (UnsupportedEncodingException ue) {
                // this happens if we don't know how to encode JSON.  in other words, never.
                // but let's play it safe.
                if (BCLog.on()) { BCLog.d("makeRequest: bad encoding sending " + jsonParams.toString() + " to " + url.toString() + ", error: " + ue.getMessage()); }
            }

        } else if (data != null) {
            try {
                StringEntity body = new StringEntity(data.toString(), "UTF-8");
                d("makeRequest posting request to " + url.toString());
                getClient().post(context, url.toString(), authHeaders, body, "application/json", oauthResponseHandler);

            } catch (UnsupportedEncodingException ue) {
                BCLog2.e(ue, "makeRequest: bad encoding sending", data.toString(), "to", url.toString());
            }

        } else if (sendAsPost) {
            // Form POST: the params are sent url-encoded in the body.
            getClient().post(context, url.toString(), authHeaders, params, "application/x-www-form-urlencoded", oauthResponseHandler);

        } else {
            // GET: the params go in the query string, and a null params sends the bare URL.
            getClient().get(context, url.toString(), authHeaders, params, oauthResponseHandler);
        }
    }

    /**
     * Asks the revoke endpoint to invalidate the given refresh token, sending it as a form POST
     * with the client credentials and no bearer header. callback may be null, and then the result
     * is only logged. On success the callback gets "revoked", and on failure a "revoke failed: "
     * message.
     */
    private void oauthRevoke(String revokeToken, final TextHttpResponseHandler callback) {
        URL url = api.makeURL(true, "/oauth_revoke");
        RequestParams params = new RequestParams();
        params.put("refresh_token", revokeToken);
        oauthClientParams(params);

        makeRequest(url, false, true, params, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                if (BCLog.on()) { BCLog.d("OAuth revoke succeeded: " + result); }
                if (callback != null) { callback.onSuccess(statusCode, headers, "revoked"); }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject result) {
                if (BCLog.on()) { BCLog.d("OAuth revoke failed: " + throwable + "; " + result); }
                if (callback != null) { callback.onFailure(statusCode, headers, "revoke failed: " + result, throwable); }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                if (BCLog.on()) { BCLog.d("OAuth revoke failed: " + s); }
                if (callback != null) { callback.onFailure(statusCode, headers, "revoke failed: " + s, throwable); }
            }
        });
    }

    /**
     * Queues callback and, when no refresh is pending, starts the single token request whose
     * result settles the whole queue. The queue settles through refreshHandlers.onSuccess with
     * "refresh" or through onFailure, so every queued handler hears the same outcome exactly once.
     */
    private void oauthRefreshTokens(TextHttpResponseHandler callback) {
        if (BCLog.on()) { BCLog.d("refreshing oauth tokens"); }

        // this operation is asynchronous.  queue up the handler, then
        // if no request is pending, schedule one.

        boolean startRequest = false;
        // Holding the list's lock across the empty check and the add makes them one step. Without
        // it, two threads could both see an empty queue and each start a refresh. add takes the
        // same lock again, which Java allows because monitors are reentrant.
        synchronized(refreshHandlers.handlers) {

            // in order to make refresh credentials idempotent, we create a queue of
            // refresh handlers and only ONE of those guys needs to actually make a
            // request.  all the others should queue a handler to be called when
            // the request succeeds or fails.

            if (refreshHandlers.isEmpty()) {
                // The queue stays non-empty until the refresh settles, even while a relogin dialog
                // is showing, so later 401s only wait for that outcome.
                startRequest = true;
                if (BCLog.on()) { BCLog.d("Requesting OAuth refresh"); }

            } else {
                if (BCLog.on()) { BCLog.d("Pending OAuth refresh already in progress.  Waiting for response."); }
            }
            refreshHandlers.add(callback);
        }

        if (startRequest) {
            // Read outside the lock, after this caller has been chosen to send the one refresh
            // request.
            String refreshToken = tokenStore.refreshToken();
            if (DEBUG_REQUESTS) { BCLog.i("Requesting OAuth refresh"); }
            // Test path: on every third started refresh, the stored refresh token is replaced so
            // the server rejects it.
            if (DEBUG_REAUTH_FAIL) {
                reauthCount++;
                if (reauthCount >= REAUTH_FAIL_EVERY) {
                    d("FORCING REAUTH FAILURE for reauth" + requestCount);
                    refreshToken = "lolwut";
                    reauthCount = 0;
                }
            }

            // The refresh request carries no Authorization header and is identified only by the
            // refresh token and the client credentials in its form body.
            getClient().post(oauthRefreshURL().toString(), oauthRefreshParams(refreshToken), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject results) {
                    allowForHttpDelay(new Runnable() {
                       @Override
                       public void run() {
                           d("oauthRefreshTokens http onSuccess");
                           // The store is checked before the reply is used. If it has no access
                           // token by the time the reply is handled, the queue fails as logged out
                           // and the new tokens are thrown away.
                           String accessToken = tokenStore.accessToken();
                           if (accessToken == null) {
                               refreshHandlers.onFailure(statusCode, headers,
                                       new LoggedOutException("oauth token refresh: no longer logged in"),
                                       "not logged in");

                           } else if (results == null) {
                               refreshHandlers.onFailure(statusCode, headers,
                                       new BadResponseException("oauth token refresh: missing JSON"),
                                       "missing response");

                           } else if (!results.optBoolean("ok")) {
                               // A reply without a true "ok" fails the whole queue as a malformed
                               // response. The retries that wait on it are never sent.
                               refreshHandlers.onFailure(statusCode, headers,
                                       new BadResponseException("oauth token refresh: received JSON without ok"),
                                       "bad response");

                           } else {
                               accessToken = results.optString("access_token");
                               String refreshToken = results.optString("refresh_token");
                               String tokenType = results.optString("token_type");

                               if (!tokenType.equals("bearer")) {
                                   refreshHandlers.onFailure(statusCode, headers,
                                           new BadResponseException("oauth token refresh: wrong token type"),
                                           "wrong token type: " + tokenType);

                               } else {
                                   if (BCLog.on()) {
                                       BCLog.d("oauth token refresh: received OAuth tokens");
                                   }
                                   // Saving before notifying matters: each queued handler resends
                                   // its request through makeRequest, which reads the access token
                                   // from the store.
                                   tokenStore.saveTokens(accessToken, refreshToken);
                                   refreshHandlers.onSuccess(statusCode, headers, "refresh");
                               }
                           }
                       }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, final Throwable error, JSONObject errorResponse) {
                    allowForHttpDelay(new Runnable() {
                       @Override
                       public void run() {
                           // Test path: calls the String onFailure of this same handler with a
                           // fake 400, so the relogin dialog below opens as if the server had
                           // rejected the refresh token.
                           if (DEBUG_REAUTH_FAIL) {
                               HttpResponseException e = new HttpResponseException(400, "invalid_grant");
                               onFailure(400, null, "must relogin - test", e);
                           } else {
                               d("oauthRefreshTokens http onFailure 1");
                               if (BCLog.on()) {
                                   BCLog.e("auth token refresh failed with error: " + error);
                               }
                               // A failure that carries a JSON body never opens the relogin
                               // dialog; the queue fails with the original error.
                               refreshHandlers.onFailure(statusCode, headers, error, "unknown failure");
                           }
                       }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, final String s, final Throwable error) {
                    allowForHttpDelay(new Runnable() {
                       @Override
                       public void run() {
                           d("oauthRefreshTokens http onFailure 2");

                           if (BCLog.on()) {
                               BCLog.d("auth token refresh failed, no json " + error.toString() + "; body:'" + s + "'");
                           }

                           // A Throwable that is not an HTTP status error is treated as a lost
                           // connection. The queue fails with a NoNetworkException whatever the
                           // cause was.
                           if (error instanceof HttpResponseException) {
                               HttpResponseException hresp = (HttpResponseException) error;

                               // A 400 from the token endpoint is taken to mean the refresh token
                               // is no longer accepted. The user is asked for a password, and the
                               // queue stays pending until the dialog settles.
                               if (hresp.getStatusCode() == 400) {
                                   if (BCLog.on()) {
                                       BCLog.d("app needs to reauth");
                                   }
                                   PasswordHandler reloginHandler = new PasswordHandler() {
                                       @Override
                                       public void onEntered(String password) {
                                           try {
                                               // The username comes from app settings, which needs
                                               // the context to be the TellaTo. Otherwise
                                               // the ClassCastException below fails the queue.
                                               String username = Controllers.getBioController().getUsername();
                                               // login takes the place of loginHandler. Its success
                                               // has already saved new tokens, so reporting
                                               // "refresh" makes every queued request retry with
                                               // them. On failure the message passed on is s, the
                                               // body of the rejected refresh response, not the
                                               // login error text.
                                               login(username, password, new TextHttpResponseHandler() {
                                                   @Override
                                                   public void onSuccess(int statusCode, Header[] headers, String string) {
                                                       if (BCLog.on()) {
                                                           BCLog.d("reauth: fan successfully re-logged in");
                                                       }
                                                       refreshHandlers.onSuccess(statusCode, headers, "refresh");
                                                   }

                                                   @Override
                                                   public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
                                                       refreshHandlers.onFailure(statusCode, headers,
                                                               new LoggedOutException("relogin request failed"), s);
                                                   }
                                               });
                                           } catch (ClassCastException cce) {
                                               refreshHandlers.onFailure(statusCode, headers, new LoggedOutException(
                                                       "relogin attempt failed"), s);
                                           }
                                       }

                                       @Override
                                       public void onCancel() {
                                           // Cancelling the dialog fails every queued request as
                                           // logged out, and none of them retries.
                                           refreshHandlers.onFailure(statusCode, headers, new LoggedOutException(
                                                   "relogin cancelled"), s);
                                       }
                                   };
                                   // When no dialog can be shown, for example because the context
                                   // is not an Activity, the queue fails at once instead of
                                   // waiting for input that will never come.
                                   if (!popupPassword(context, reloginHandler)) {
                                       refreshHandlers.onFailure(statusCode, headers, new LoggedOutException(
                                               "relogin couldn't be posted"), s);
                                   }

                               } else {
                                   // Statuses other than 400 from the token endpoint pass their
                                   // original error and body to each queued handler.
                                   refreshHandlers.onFailure(statusCode, headers, error, s);
                               }

                           } else {
                               refreshHandlers.onFailure(statusCode, headers,
                                       new NoNetworkException("network failure"), "network failure");
                           }
                       }
                    });
                }
            });
        }
    }

    /**
     * Shows a modal password prompt and returns true once it is on screen. A true result means
     * exactly one of onEntered or onCancel follows from the buttons or the back key. A false
     * result means no dialog and no callback.
     */
    public boolean popupPassword(Context context, final PasswordHandler handler) {
        // A TellaTo context is swapped for its root activity, because a dialog needs an Activity
        // window.
        if (context instanceof TellaTo) {
            context = ((TellaTo) context).getRootActivity();
        }

        if (!(context instanceof Activity)) {
            return false;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final EditText input = new EditText(context);
            // Password input type, so the typed characters are masked.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setMessage(R.string.util_error_prompt_need_relogin)
                    .setCancelable(true)
                    .setView(input)
                    .setPositiveButton(R.string.dialog_string_login, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String value = input.getText().toString();
                            handler.onEntered(value);
                        }
                    })
                    .setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // dialog.cancel() fires the cancel listener set below, so the cancel
                            // button and the back key both end in handler.onCancel.
                            dialog.cancel();
                        }
                    })
                    .create();

            AlertDialog alert = builder.create();
            // The listeners are set on the alert built here, which is the one shown.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.onCancel();
                }
            });

            final Activity activity = (Activity) context;
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Hides the soft keyboard again once the dialog closes, however it closes.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            alert.show();
            // Set after show() so the keyboard opens with the password field in focus.
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        } catch (Exception ex) {
            // Any exception while building or showing the dialog, such as a window that can no
            // longer host it, is reported as false so the caller can fail the refresh queue.
            return false;
        }

        return true;
    }


    /**
     * Returns the collection of parameters that this application provides
     * to the API in order to identify itself as the Android player.
     */
    private RequestParams oauthClientParams(RequestParams params) {
        BCLog2.d();

        // Callers pass their own params, so in practice the credentials are added to the object
        // they already hold.
        if (params == null) {
            params = new RequestParams();
        }

        // the dev environment uses its own client credentials
        if (api.smellsLikeDev()) {
            // Uses a separate client_id and client_secret when the API target looks like the dev
            // environment, and the build's own pair otherwise.
            BCLog2.d("making oauth request params for dev");
            params.put("client_id", "YOUR_DEV_OAUTH_CLIENT_ID");
            params.put("client_secret", "YOUR_DEV_OAUTH_CLIENT_SECRET");
        } else {
            params.put("client_id", OAUTH_CLIENT_ID);
            params.put("client_secret", OAUTH_CLIENT_SECRET);
        }
        return params;
    }

    /**
     * Token endpoint used for the refresh_token grant. It is built the same way as the login and
     * revoke URLs.
     */
    private URL oauthRefreshURL() {
        return api.makeURL(true, "/oauth_token?");
    }

    /**
     * Form fields for the refresh_token grant, plus the client credentials. A null refresh token
     * is still put in as it is.
     */
    private RequestParams oauthRefreshParams(String refreshToken) {
        RequestParams params = new RequestParams();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        oauthClientParams(params);
        return params;
    }

    /**
     * Calls the pending login callback once and then forgets it, so a second fire with no login
     * pending only logs an error.
     */
    private void fireLoginFailure(int statusCode, Header[] headers, Throwable error, String msg) {
        d("fireLoginFailure, msg=" + msg);
        if (loginHandler != null) {
            loginHandler.onFailure(statusCode, headers, msg, error);
            loginHandler = null;
        } else {
            if (BCLog.on()) { BCLog.e("firing login failure event while there is no loginHandler!"); }
        }
    }

    /**
     * The same one-time delivery as fireLoginFailure, with msg passed as the success string.
     */
    private void fireLoginSuccess(int statusCode, Header[] headers, String msg) {
        d("fireLoginSuccess, msg=" + msg);
        if (loginHandler != null) {
            loginHandler.onSuccess(statusCode, headers, msg);
            loginHandler = null;
        } else {
            if (BCLog.on()) { BCLog.e("firing login success event while there is no loginHandler!"); }
        }
    }

    /**
     * FIFO list of handlers waiting for one refresh outcome. The list object itself is the lock,
     * and oauthRefreshTokens also takes it directly.
     */
    class ResponseHandlerList {
        final List<TextHttpResponseHandler> handlers = new LinkedList<TextHttpResponseHandler>();
        /**
         * No lock of its own here. Its one caller, oauthRefreshTokens, already holds the list's
         * lock, so the check and the add that follows stay atomic.
         */
        public boolean isEmpty() {
            return handlers.isEmpty();
        }
        public void add(TextHttpResponseHandler h) {
            synchronized (handlers) {
                handlers.add(h);
            }
        }

        public void clear() {
            synchronized (handlers) {
                handlers.clear();
            }
        }

        /**
         * The list is emptied before any handler runs. A handler that queues again while running,
         * as a retried request that gets another 401 does, lands in a fresh queue and starts a new
         * refresh instead of waiting on the one just finished.
         */
        public void onSuccess(int statusCode, Header[] headers, String msg) {
            List<TextHttpResponseHandler> copy = cloneAndClear();
            for (TextHttpResponseHandler handler : copy) {
                handler.onSuccess(statusCode, headers, msg);
            }
        }

        /**
         * Same snapshot-then-call order as onSuccess, with the message and error passed in the
         * argument order TextHttpResponseHandler.onFailure expects.
         */
        public void onFailure(int statusCode, Header[] headers, Throwable error, String msg) {
            List<TextHttpResponseHandler> copy = cloneAndClear();
            for (TextHttpResponseHandler handler : copy) {
                handler.onFailure(statusCode, headers, msg, error);
            }
        }

        /**
         * The copy and the clear happen under the lock as one step. The handlers are called after
         * the lock is released, so callbacks that reach oauthRefreshTokens can't deadlock.
         */
        private List<TextHttpResponseHandler> cloneAndClear() {
            synchronized (handlers) {
                List<TextHttpResponseHandler> copy = new LinkedList<TextHttpResponseHandler>(handlers);
                handlers.clear();
                return copy;
            }
        }
    }
}
