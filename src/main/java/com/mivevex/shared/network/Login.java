/*
 * Holds the OAuth session. The refresh token is kept in secure preferences, while the access token
 * and its expiry live only in memory. init reconciles the stored token with the listener's user
 * info. Login attempts, token refreshes and logout requests all run on one single-thread executor.
 * getAccessToken blocks a background thread on any pending refresh, and all callers share one
 * refreshFuture. fetchTokens is the common path: it maps server errors, clears tokens on a revoked
 * grant, and stores new tokens under the Login monitor, which guards the shared fields.
 */
package com.mivevex.shared.network;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;

import com.mivevex.shared.network.data.LoginResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import app.download.ErrorResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Login {
    public static final BCLog logger = BCLog.LOGIN_LOG;

    /**
     * A single thread means login, refresh and logout requests run one at a time, in the order
     * they are submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static Login instance;

    public static Login getInstance() {
        return instance;
    }

    public static void init(LoginSessionListener listener) {
        String refreshToken = loadRefreshToken();
        // A token with no user info, or user info with no token, is an inconsistent state, so the
        // session is cleared and starts logged out. Both present, or both absent, is kept as it
        // is.
        if (refreshToken != null && !listener.hasUserInfo()) {
            logger.warn("We have an oauth token but no logged in user info; discarding tokens");
            instance = new Login(null, listener);
            listener.clearSession();
        } else if (refreshToken == null && listener.hasUserInfo()) {
            logger.warn("We have logged in user info but no oauth token; discarding user info");
            instance = new Login(null, listener);
            listener.clearSession();
        } else {
            instance = new Login(refreshToken, listener);
        }
    }

    public static String loadRefreshToken() {
        return Platform.getPreferences().getSecureString("Login.refreshToken");
    }

    public static void storeRefreshToken(String refreshToken) {
        Platform.getPreferences().putSecureString("Login.refreshToken", refreshToken);
    }


    public final LoginSessionListener listener;
    public String accessToken;
    public String refreshToken;
    public Date expirationDate;
    public LoginTask loginTask = null;
    public Future<Void> refreshFuture = null;

    public synchronized boolean isTokenExpired() {
        if (expirationDate == null) {
            return true;
        }
        // Treat the token as expired one minute before its actual expiration.
        long millisPadding = 60 * 1000;
        // For example, a token expiring in 90 seconds counts as valid for only 30 more seconds,
        // leaving room for the request that uses it.
        return (expirationDate.getTime() - millisPadding) < (new Date().getTime());
    }

    public void loginWithId(long id, String password, String authCode, LoginCallback callback) {
        cancelLoginTask();

        // These length checks reject obvious input errors without a network call. For example, the
        // password "ab" fails at once. A null authCode is allowed and means no two-factor code was
        // given.
        if (password.length() < 3) {
            callback.onError(new LoginException(LoginErrorType.BadPassword));
        } else if (authCode != null && authCode.length() < 6) {
            callback.onError(new LoginException(LoginErrorType.BadAuthCode));
        } else {
            // This LoginTask constructor turns the id into its decimal string and sets useUserId.
            loginTask = new LoginTask(id, password, authCode, callback);
            loginTask.executeOnExecutor(executor);
        }
    }

    public void loginWithUsername(String username, String password, String authCode, LoginCallback callback) {
        cancelLoginTask();

        if (username.length() < 3) {
            callback.onError(new LoginException(LoginErrorType.BadUsername));
        } else if (password.length() < 3) {
            callback.onError(new LoginException(LoginErrorType.BadPassword));
        } else if (authCode != null && authCode.length() < 6) {
            callback.onError(new LoginException(LoginErrorType.BadAuthCode));
        } else {
            loginTask = new LoginTask(username, password, authCode, callback);
            loginTask.executeOnExecutor(executor);
        }
    }

    /**
     * cancel(true) may interrupt the running request, and a cancelled task's onPostExecute skips
     * the callback.
     */
    public final void cancelLoginTask() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    public final synchronized void clearTokens() {
        accessToken = null;
        refreshToken = null;
        storeRefreshToken(null);
        // The API session token is cleared too, so the web session ends along with the OAuth
        // session.
        API.setSessionToken(null);
    }

    public String getAccessToken() throws HttpRequestException, IOException, InterruptedException {
        // This method can block on a network refresh, which is why the main thread is refused.
        if (Platform.getDispatcher().isMainThread()) {
            throw new RuntimeException("Cannot call getAccessToken() on the main thread");
        }

        Future<Void> pending = null;

        // The decision is made under the lock so that only the first caller starts a refresh.
        // Concurrent callers find refreshFuture set and wait on the same future.
        synchronized (this) {
            if (refreshFuture != null) {
                logger.debug("Waiting on ongoing token refresh request");
                pending = refreshFuture;
            } else if (isTokenExpired()) {
                pending = refreshTokensAsync();
                refreshFuture = pending;
            }
        }

        if (pending != null) {
            try {
                pending.get();
            } catch (ExecutionException ee) {
                Throwable cause = ee.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else if (cause instanceof HttpRequestException) {
                    throw (HttpRequestException) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                } else {
                    // Other checked causes, such as LoginException, are only logged. The method
                    // then returns whatever accessToken holds, which may be null or stale.
                    logger.warnException(cause, "Error during token refresh");
                }
            }
        }

        synchronized (this) {
            return accessToken;
        }
    }

    public synchronized boolean isLoggedIn() {
        return refreshToken != null;
    }

    /**
     * Order matters here. The listener is cleared and any refresh is cancelled, then the logout
     * request is built with the refresh token before clearTokens nulls it.
     */
    public synchronized void logout() {
        if (!isLoggedIn()) {
            throw new RuntimeException("Already logged out");
        }

        listener.clearSession();

        if (refreshFuture != null) {
            refreshFuture.cancel(true);
            refreshFuture = null;
        }

        GsonRequest<ErrorResponse> request = API.getInstance().auth.oauthLogout(refreshToken);
        executor.submit(request);

        clearTokens();
    }

    public final void fetchTokens(GsonRequest<LoginResponse> request) throws LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, InterruptedException, ProtocolException {
        LoginResponse response = null;
        try {
            response = request.call();
            // The token type must be exactly "bearer", and both tokens must be present, or the
            // response is treated as malformed.
            if (!"bearer".equals(response.tokenType)) {
                throw new MalformedResponseException(request);
            }
            if (response.accessToken == null || response.refreshToken == null) {
                throw new MalformedResponseException(request, "Missing access_token or refresh_token in response");
            }
        } catch (GsonErrorResponseException exception) {
            // Known server error codes become typed LoginExceptions for the UI, and any other
            // error is rethrown unchanged.
            switch (exception.getError()) {
                case "nameNoMatch":
                    throw new LoginException(LoginErrorType.BadUsername);
                case "passwordNoMatch":
                    throw new LoginException(LoginErrorType.BadPassword);
                case "twoFactorCodeRequired":
                    throw new LoginException(LoginErrorType.MissingAuthCode);
                case "twoFactorNoMatch":
                    throw new LoginException(LoginErrorType.BadAuthCode);
                default:
                    throw exception;
            }
        } catch (ResponseCodeException bie) {
            int responseCode = bie.getResponseCode();
            ErrorResponse errorResponse = bie.getResponse();
            String error = (errorResponse == null) ? null : errorResponse.getError();
            String message = (errorResponse == null) ? "Unknown Error" : errorResponse.getErrorMessage();
            logger.debug("oauth token error", bie);
            // Only a 400 response with invalid_grant or invalid_client ends the session locally.
            // invalid_client is passed on as the isConfusedClient flag.
            if ((responseCode == HTTP_BAD_REQUEST)
                    && ("invalid_grant".equals(error) || "invalid_client".equals(error))) {
                logger.warn("notifying revoked oauth", error, message);
                clearTokens();
                notifyRevoked("invalid_client".equals(error), message);
            }
            throw bie;
        } finally {
            // This runs on success and failure alike. Clearing refreshFuture lets the next
            // getAccessToken start a fresh refresh. A pending interrupt throws before anything is
            // stored, so fetched tokens are dropped, and tokens are saved only from a complete,
            // non-error response.
            synchronized (this) {
                refreshFuture = null;

                if (Thread.interrupted()) {
                    // Consume the thread's interrupted status.
                    throw new InterruptedException();
                }

                if (response != null
                        && !response.isError()
                        && response.refreshToken != null
                        && response.accessToken != null) {
                    this.accessToken = response.accessToken;
                    this.refreshToken = response.refreshToken;
                    this.expirationDate = response.getExpirationDate();
                    storeRefreshToken(this.refreshToken);
                    // the web pages' session (BCWebView's cookie) is the signed-in fan's token
                    API.setSessionToken(this.accessToken);
                }
            }
        }
    }

    public final void notifyRevoked(final boolean isConfusedClient, final String errorMessage) {
        // The listener is called through the platform dispatcher rather than on the executor
        // thread.
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                listener.onRevoked(isConfusedClient, errorMessage);
            }
        });
    }

    public final Future<Void> refreshTokensAsync() {
        logger.info("Request new tokens");

        // Use local copy of refresh token so that tokens can't change out from underneath this
        // async call.
        final String token = refreshToken;
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, InterruptedException, ProtocolException {
                // Uses the snapshot token taken above, not the field.
                GsonRequest<LoginResponse> request = API.getInstance().auth.oauthTokenRefresh(token);
                requestTokens(Login.this, request);
                return null;
            }
        });
    }

    public static void requestTokens(Login login, GsonRequest<LoginResponse> request) throws LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, InterruptedException, ProtocolException {
        login.fetchTokens(request);
    }

    /**
     * Forces the next getAccessToken to refresh, but only while the given token is still the
     * current one. A token already replaced by a refresh returns false and leaves the new one
     * alone.
     */
    public synchronized boolean expireIfMatches(String token) {
        if (token.equals(accessToken)) {
            expirationDate = null;
            return true;
        } else {
            return false;
        }
    }

    public static LoginSessionListener getListener(Login login) {
        return login.listener;
    }

    public static String getRefreshToken(Login login) {
        return login.refreshToken;
    }

    public static LoginTask setLoginTask(Login login, LoginTask task) {
        login.loginTask = task;
        return task;
    }

    public static BCLog getLog() {
        return logger;
    }


    /**
     * A null refreshToken means the session starts logged out, which isLoggedIn reports.
     */
    public Login(String refreshToken, LoginSessionListener listener) {
        this.refreshToken = refreshToken;
        this.listener = listener;
    }


    public static class LoginException extends Exception {
        public final LoginErrorType errorType;

        public LoginException(LoginErrorType errorType) {
            this.errorType = errorType;
        }

        public LoginErrorType getErrorType() {
            return errorType;
        }
    }

    /**
     * Runs one login attempt on the shared executor. It records any failure in error and reports
     * the outcome from onPostExecute.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {
        public final String username;
        public final String password;
        public final String authCode;
        public final LoginCallback callback;

        /**
         * When true, username holds the decimal form of a numeric id, and the login request is
         * told to treat it as one.
         */
        public boolean useUserId;

        public Throwable error = null;

        public LoginTask(String username, String password, String authCode, LoginCallback callback) {
            this.username = username;
            this.password = password;
            this.authCode = authCode;
            this.callback = callback;

            this.useUserId = false;
        }

        public LoginTask(long clientId, String password, String authCode, LoginCallback callback) {
            this(Long.toString(clientId), password, authCode, callback);

            this.useUserId = true;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Login.getLog().info("Login attempt for user", username);
                synchronized (Login.this) {
                    // Refuses a second login while a refresh token is held, which means a session
                    // is already active.
                    if (getRefreshToken(Login.this) != null) {
                        throw new IllegalStateException("Already logged in");
                    }
                }
                GsonRequest<LoginResponse> request = API.getInstance().auth.oauthLogin(username, password, authCode, useUserId);
                request.setTracked(true);
                requestTokens(Login.this, request);
                // The listener loads the user's data after the tokens are stored. A failure there
                // is recorded as a login error too.
                Login.getListener(Login.this).refreshTokens();
                Login.getLog().info("Login success for user", username);
            } catch (LoginException le) {
                Login.getLog().warn("Login failed:", le);
                error = le;
            } catch (InterruptedException ie) {
                Login.getLog().warn("Login failed:", ie);
                error = ie;
            } catch (Exception e) {
                Login.getLog().warnException(e, "Unexpected error during login");
                error = e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    // If tokens were stored but a later step failed, logging out undoes the
                    // partial session before the error is reported.
                    if (isLoggedIn()) {
                        logout();
                    }

                    callback.onError(error);
                }

                // Cancelled tasks skip this line because cancelLoginTask has already cleared the
                // field.
                setLoginTask(Login.this, null);
            }
        }
    }

    public enum LoginErrorType {
        BadUsername,
        BadPassword,
        BadAuthCode,
        MissingAuthCode,
        WrongAccountType,
    }

    public interface LoginCallback {
        void onSuccess();
        void onError(Throwable throwable);
    }

    public interface LoginSessionListener {
        boolean hasUserInfo();
        void refreshTokens() throws LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;
        void clearSession();
        void onRevoked(boolean isConfusedClient, String message);
    }

    /**
     * The app's side of a login: whether it holds the signed-in user's data, the sync that loads
     * that data after a login, and what a logout or a revoked login clears.
     */
    public interface AppLoginHandler {
        boolean hasLoggedInUserData();
        void didLogout();
        void loginWasRevoked(boolean requiresAppUpdate, String errorMessage);
        void doLoginSync() throws InterruptedException, java.io.IOException,
                com.mivevex.shared.network.exception.HttpRequestException, LoginException;
    }

}
