package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.PersistentCookieStore;
import com.mivevex.android.TellaTo;
import com.mivevex.shared.network.data.LoginModule;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.platform.UserData;

import app.download.DownloadRequest;
import app.download.ErrorResponse;
import app.download.HttpRequest;
import app.security.proofofwork.ProofOfWork;
import app.security.proofofwork.ProofOfWorkHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * The web API server: which one is used (prod, staging or dev), its base URL and the factory for
 * requests against it.
 *
 * The server settings are static and persisted in the user prefs, so the admin screen and the
 * server settings screen can change them at run time. Every change drops the current instance, so
 * the next getInstance() builds a new API over the new base URL (callers that cache modules compare
 * the instance to notice this).
 *
 * The system property "api.base_url" (e.g. "http://127.0.0.1:8080/") overrides the base URL for
 * every server type, so the app can be pointed at a server on the same machine. The dev server
 * (setDev) does the same through the prefs.
 */
public class API {

    public enum Environment {
        PROD, STAGING, DEV
    }

    /** The same three server types, under the name the settings screens use. */
    public enum ServerType {
        PROD, STAGING, DEV
    }

    /** Older spelling of {@link Environment}; its constants are the Environment values. */
    public static final class Environment2 {
        public static final Environment PROD = Environment.PROD;
        public static final Environment STAGING = Environment.STAGING;
        public static final Environment DEV = Environment.DEV;

        private Environment2() {
        }
    }

    /** Older spelling of {@link Environment}; its constants are the Environment values. */
    public static final class ApiEnvironment {
        public static final Environment PROD = Environment.PROD;
        public static final Environment STAGING = Environment.STAGING;
        public static final Environment DEV = Environment.DEV;

        private ApiEnvironment() {
        }
    }

    /** System property that, when set, replaces the base URL of every server type. */
    public static final String BASE_URL_PROPERTY = "api.base_url";

    public static final String DEFAULT_PROD_HOST = "mivevex.com";
    public static final String DEFAULT_STAGING_HOST = "staging.example";
    public static final String DEFAULT_DEV_HOST = "localhost:8080";

    /** Webapps that can be picked by name for each server type; none are known to the app itself. */
    public static final String[] PROD_WEBAPPS = new String[0];
    public static final String[] STAGING_WEBAPPS = new String[0];

    private static final String PREF_ENVIRONMENT = "api_environment";
    private static final String PREF_PROD_URL = "api_prod_url";
    private static final String PREF_PROD_WEBAPP = "api_prod_webapp";
    private static final String PREF_STAGING_HOST = "api_staging_host";
    private static final String PREF_STAGING_PORT = "api_staging_port";
    private static final String PREF_STAGING_URL = "api_staging_url";
    private static final String PREF_STAGING_WEBAPP = "api_staging_webapp";
    private static final String PREF_HTTP_USER = "api_http_auth_user";
    private static final String PREF_HTTP_PASSWORD = "api_http_auth_password";
    private static final String PREF_DEV_HOST = "api_dev_host";
    private static final String PREF_DEV_SUBDOMAIN = "api_dev_subdomain";
    private static final String PREF_CLIENT_ID = "api_client_id";
    private static final String PREF_SESSION = "api_session";

    private static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    private static final String OAUTH_CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET";

    private static API sInstance;

    // instance ------------------------------------------------------------------------------

    /** The OAuth calls (login, refresh, revoke, hello). */
    public final LoginModule auth;

    private final URL mBaseUrl;
    private final Environment mEnvironment;
    private final String mHttpUser;
    private final String mHttpPassword;
    private final UploadModule mUploader;
    private final ProofOfWork mProofOfWork = new ProofOfWork();

    private API(@NonNull URL baseUrl, @NonNull Environment environment, @Nullable String httpUser, @Nullable String httpPassword) {
        mBaseUrl = baseUrl;
        mEnvironment = environment;
        mHttpUser = httpUser;
        mHttpPassword = httpPassword;
        auth = new LoginModule(this);
        mUploader = new UploadModule(this);
    }

    /**
     * The API for the current server settings. A new object is returned after any setting changed.
     */
    @NonNull
    public static synchronized API getInstance() {
        if (sInstance == null) {
            Environment environment = getEnvironment();
            String user = environment == Environment.STAGING ? getHttpAuthUsername() : null;
            String password = environment == Environment.STAGING ? getHttpAuthPassword() : null;
            sInstance = new API(toUrl(computeBaseUrl(environment)), environment, user, password);
        }
        return sInstance;
    }

    private static synchronized void reset() {
        sInstance = null;
    }

    /** The base URL as text, always ending with a slash. */
    public String getUrl() {
        return mBaseUrl.toString();
    }

    /** The given path or query resolved against the base URL. */
    public URL getUrl(String pathOrQuery) {
        return buildUrl(pathOrQuery);
    }

    /** A relative path is resolved against the base URL; an absolute URL is kept as it is. */
    public URL buildUrl(String path) {
        try {
            return new URL(mBaseUrl, path == null ? "" : path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad API path: " + path, e);
        }
    }

    public URL absoluteURL(String path) {
        return buildUrl(path);
    }

    public String getHost() {
        return mBaseUrl.getHost();
    }

    public String getStagingUser() {
        return mHttpUser;
    }

    public String getStagingPassword() {
        return mHttpPassword;
    }

    /**
     * Headers for loading an API page outside of an HttpRequest (a WebView): the OAuth bearer token
     * when logged in. Staging basic auth is answered by the WebView itself. Blocks while the token
     * is refreshed, so it must not run on the main thread.
     */
    public Map<String, String> getHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        if (Login.getInstance().isLoggedIn()) {
            try {
                String token = Login.getInstance().getAccessToken();
                if (token != null) {
                    headers.put("Authorization", "Bearer " + token);
                }
            } catch (Exception e) {
                // No token: the page loads as logged out.
            }
        }
        return headers;
    }

    // requests ------------------------------------------------------------------------------

    /** A request for the given URL (absolute, or relative to the base URL). */
    public <T extends ErrorResponse> GsonRequest<T> createGsonRequest(String url, TypeToken<T> typeToken) {
        GsonRequest<T> request = new GsonRequest<>(buildUrl(url), typeToken);
        // Staging sits behind HTTP basic auth.
        if (mHttpUser != null && mHttpPassword != null) {
            request.setBasicAuth(mHttpUser, mHttpPassword);
        }
        return request;
    }

    public <T extends ErrorResponse> GsonRequest<T> makeGSONRequest(String url, TypeToken<T> typeToken) {
        return createGsonRequest(url, typeToken);
    }

    public <T extends ErrorResponse> GsonRequest<T> createRequest(String path, TypeToken<T> typeToken) {
        return createGsonRequest(path, typeToken);
    }

    public <T extends ErrorResponse> GsonRequest<T> newRequest(String path, TypeToken<T> typeToken) {
        return createGsonRequest(path, typeToken);
    }

    public <T extends ErrorResponse> GsonRequest<T> newApiRequest(String path, TypeToken<T> typeToken) {
        return createGsonRequest(path, typeToken);
    }

    public <T extends ErrorResponse> GsonRequest<T> buildRequest(String path, TypeToken<T> typeToken) {
        return createGsonRequest(path, typeToken);
    }

    /**
     * A request to the upload server, whose URL comes without protocol from the server info. It
     * goes over the API's own protocol (HTTPS in production) and without the API's basic auth.
     */
    public <T extends ErrorResponse> GsonRequest<T> newUploadRequest(String uploadUrlWithoutProtocol, TypeToken<T> typeToken) {
        try {
            return new GsonRequest<>(new URL(mBaseUrl.getProtocol() + "://" + uploadUrlWithoutProtocol), typeToken);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad upload URL: " + uploadUrlWithoutProtocol, e);
        }
    }

    /**
     * A request that saves the response body to the given file, or to a new temporary file when
     * file is null, and returns that file.
     */
    public HttpRequest<File> createFileRequest(URL url, @Nullable File file) {
        return new FileRequest(url, file);
    }

    /**
     * A request that saves the response body to the given file and reports its progress to the
     * observers of its progress observable.
     */
    public DownloadRequest createDownloadRequest(URL url, File file) {
        return new DownloadRequest(url, file);
    }

    private static class FileRequest extends HttpRequest<File> {
        private final File mFile;

        FileRequest(URL url, @Nullable File file) {
            super(url);
            mFile = file;
        }

        @Override
        public File parseResponse(HttpURLConnection connection) throws IOException {
            File file = mFile != null ? mFile : File.createTempFile("download", null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return file;
        }
    }

    public UploadModule getUploader() {
        return mUploader;
    }

    public UploadModule getUploadModule() {
        return mUploader;
    }

    /** Stores the proof-of-work challenge the server sent in a response header. */
    public void handleProofOfWorkHeader(String header) {
        synchronized (mProofOfWork) {
            mProofOfWork.setHeader(header);
        }
    }

    /** Solves the last challenge for the given request body; null before any challenge came. */
    public ProofOfWorkHeader computeProofOfWork(String body) {
        synchronized (mProofOfWork) {
            return mProofOfWork.withSolution(body);
        }
    }

    public String getClientSecret() {
        return System.getProperty("api.client_secret", OAUTH_CLIENT_SECRET);
    }

    // server settings -----------------------------------------------------------------------

    private static UserData prefs() {
        return Platform.getUserData();
    }

    @NonNull
    public static Environment getEnvironment() {
        String value = prefs().getPref(PREF_ENVIRONMENT);
        if (value != null) {
            try {
                return Environment.valueOf(value);
            } catch (IllegalArgumentException e) {
                // unknown value: prod
            }
        }
        return Environment.PROD;
    }

    @NonNull
    public static ServerType getServerType() {
        return ServerType.valueOf(getEnvironment().name());
    }

    private static void setEnvironment(Environment environment) {
        prefs().setPref(PREF_ENVIRONMENT, environment.name());
        reset();
    }

    /** The base URL of the current server, e.g. "https://host/". */
    public static URL getServer() {
        return getInstance().mBaseUrl;
    }

    private static String computeBaseUrl(Environment environment) {
        String override = System.getProperty(BASE_URL_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return withSlash(override);
        }
        switch (environment) {
        case STAGING: {
            String port = getStagingPort();
            String path = getStagingUrl();
            return withSlash("https://" + getStagingHost()
                    + (isEmpty(port) ? "" : ":" + port)
                    + (isEmpty(path) ? "" : (path.startsWith("/") ? path : "/" + path)));
        }
        case DEV: {
            String subdomain = getDevSubdomain();
            return withSlash("http://" + (isEmpty(subdomain) ? "" : subdomain + ".") + getDevHost());
        }
        case PROD:
        default:
            return withSlash(getProdUrl());
        }
    }

    private static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad API base URL: " + url, e);
        }
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The prod base URL: the one set with setProd, else the default host over HTTPS. */
    public static String getProdUrl() {
        String url = prefs().getPref(PREF_PROD_URL);
        return isEmpty(url) ? "https://" + DEFAULT_PROD_HOST + "/" : url;
    }

    /** Switches to prod; a null or empty url restores the default prod URL. */
    public static void setProd(@Nullable String url) {
        prefs().setPref(PREF_PROD_URL, isEmpty(url) ? null : url);
        setEnvironment(Environment.PROD);
    }

    /** Replaces the prod base URL without switching servers. */
    public static void setBaseUrl(@Nullable String url) {
        prefs().setPref(PREF_PROD_URL, isEmpty(url) ? null : url);
        reset();
    }

    public static void useProductionServer() {
        setEnvironment(Environment.PROD);
    }

    public static void useStagingServer() {
        setEnvironment(Environment.STAGING);
    }

    public static void useDevServer() {
        setEnvironment(Environment.DEV);
    }

    @Nullable
    public static String getProdWebapp() {
        return prefs().getPref(PREF_PROD_WEBAPP);
    }

    /** Switches to prod with the named webapp; null selects the default webapp. */
    public static void setProdWebapp(@Nullable String webapp) {
        prefs().setPref(PREF_PROD_WEBAPP, webapp);
        setEnvironment(Environment.PROD);
    }

    public static String getStagingHost() {
        String host = prefs().getPref(PREF_STAGING_HOST);
        return isEmpty(host) ? DEFAULT_STAGING_HOST : host;
    }

    @Nullable
    public static String getStagingPort() {
        return prefs().getPref(PREF_STAGING_PORT);
    }

    @Nullable
    public static String getStagingUrl() {
        return prefs().getPref(PREF_STAGING_URL);
    }

    /** Switches to staging at host, port (may be empty) and base path (may be empty). */
    public static void setStaging(String host, String port, String url) {
        prefs().setPref(PREF_STAGING_HOST, isEmpty(host) ? null : host);
        prefs().setPref(PREF_STAGING_PORT, isEmpty(port) ? null : port);
        prefs().setPref(PREF_STAGING_URL, isEmpty(url) ? null : url);
        setEnvironment(Environment.STAGING);
    }

    @Nullable
    public static String getStagingWebapp() {
        return prefs().getPref(PREF_STAGING_WEBAPP);
    }

    /**
     * Switches to staging with the basic auth credentials it asks for, and the named webapp (null
     * for the default one).
     */
    public static void setHttpCredentials(String username, String password, @Nullable String stagingWebapp) {
        prefs().setPref(PREF_HTTP_USER, username);
        prefs().setPref(PREF_HTTP_PASSWORD, password);
        prefs().setPref(PREF_STAGING_WEBAPP, stagingWebapp);
        setEnvironment(Environment.STAGING);
    }

    @Nullable
    public static String getHttpAuthUsername() {
        return prefs().getPref(PREF_HTTP_USER);
    }

    @Nullable
    public static String getHttpAuthUser() {
        return getHttpAuthUsername();
    }

    @Nullable
    public static String getHttpAuthPassword() {
        return prefs().getPref(PREF_HTTP_PASSWORD);
    }

    public static String getDevHost() {
        String host = prefs().getPref(PREF_DEV_HOST);
        return isEmpty(host) ? DEFAULT_DEV_HOST : host;
    }

    /** Switches to the dev server at host (with port if any); empty restores the default. */
    public static void setDev(String host) {
        prefs().setPref(PREF_DEV_HOST, isEmpty(host) ? null : host);
        setEnvironment(Environment.DEV);
    }

    @Nullable
    public static String getDevSubdomain() {
        return prefs().getPref(PREF_DEV_SUBDOMAIN);
    }

    /** Switches to the dev server under the given subdomain of the dev host. */
    public static void setDevSubdomain(@Nullable String subdomain) {
        prefs().setPref(PREF_DEV_SUBDOMAIN, subdomain);
        setEnvironment(Environment.DEV);
    }

    // client and session --------------------------------------------------------------------

    /** The client id the backend last sent (client_id cookie), else the configured OAuth client id. */
    public static String getClientId() {
        String id = prefs().getPref(PREF_CLIENT_ID);
        return isEmpty(id) ? System.getProperty("api.client_id", OAUTH_CLIENT_ID) : id;
    }

    public static void setClientId(String clientId) {
        prefs().setPref(PREF_CLIENT_ID, clientId);
    }

    /** The web session of the logged-in user, if one was stored; null otherwise. */
    @Nullable
    public static String getSessionToken() {
        return prefs().getPref(PREF_SESSION);
    }

    public static void setSessionToken(@Nullable String session) {
        prefs().setPref(PREF_SESSION, session);
    }

    @Nullable
    public static String getSessionId() {
        return getSessionToken();
    }

    /** Encodes a value for use in a cookie. */
    public static String encodeCookieValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encodeSessionCookie(String sessionId) {
        return encodeCookieValue(sessionId);
    }

    private PersistentCookieStore mCookieStore;

    /** The cookies of the older HTTP client (OAuthClient), kept in the app's preferences. */
    public synchronized CookieStore cookieStore() {
        if (mCookieStore == null) {
            mCookieStore = new PersistentCookieStore(TellaTo.getInstance());
        }
        return mCookieStore;
    }

    /** The path on this server; its scheme is the server's own, whatever secure asks. */
    public URL makeURL(boolean secure, String path) {
        return buildUrl(path);
    }

    public boolean smellsLikeDev() {
        return mEnvironment == Environment.DEV;
    }
}
