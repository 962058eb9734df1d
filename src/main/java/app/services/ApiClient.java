package app.services;

import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;

import app.download.ErrorResponse;
import app.download.HttpRequest;
import app.download.JsonHttpRequest;
import app.network.JsonRequests;
import app.network.PairList;
import auth.FanRequestSigner;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the API given at construction; the reference is final.
 */
public class ApiClient {
  public final API api;

  /**
   * Params that addDefaultParams and addCommonParams copy into a request's map. Empty until put
   * here.
   */
  public final Map<String, Object> defaultParams = new HashMap<>();

  public ApiClient(API api) {
    this.api = api;
  }

  /**
   * Without an API, each request goes to the server of API.getInstance() at the time it is built,
   * so a server change in the settings takes effect.
   */
  public ApiClient() {
    this(null);
  }

  public API getApi() {
    return api != null ? api : API.getInstance();
  }

  /**
   * Puts the default params into the map. A key the caller has already put keeps its value.
   */
  public void addDefaultParams(Map<String, Object> params) {
    for (Map.Entry<String, Object> entry : defaultParams.entrySet()) {
      if (!params.containsKey(entry.getKey())) {
        params.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public void addCommonParams(Map<String, Object> params) {
    addDefaultParams(params);
  }

  /**
   * A JSON request for the path. An authenticated request sends the OAuth token and is retried
   * after a token refresh on 401.
   */
  public JsonHttpRequest createJsonRequest(String path, boolean authenticated) {
    API server = getApi();
    JsonHttpRequest request = new JsonHttpRequest(server.buildUrl(path));
    // Staging sits behind HTTP basic auth.
    if (server.getStagingUser() != null && server.getStagingPassword() != null) {
      request.setBasicAuth(server.getStagingUser(), server.getStagingPassword());
    }
    request.setUseOAuth(authenticated);
    return request;
  }

  /**
   * An authenticated request is posted as a form; any other goes as a GET with the params in the
   * query string.
   */
  public Promise<JSONObject> request(String path, boolean authenticated, Map<String, Object> params) {
    return authenticated ? post(path, true, params) : get(path, false, params);
  }

  public Promise<JSONObject> request(String path, boolean authenticated, List<Pair<String, Object>> params) {
    return authenticated ? post(path, true, params) : get(path, false, params);
  }

  public Promise<JSONObject> get(String path, boolean authenticated) {
    JsonHttpRequest request = createJsonRequest(path, authenticated);
    request.useGetParams();
    return JsonRequests.execute(request);
  }

  public Promise<JSONObject> get(String path, boolean authenticated, Map<String, Object> params) {
    JsonHttpRequest request = createJsonRequest(path, authenticated);
    putParams(request.useGetParams(), params);
    return JsonRequests.execute(request);
  }

  public Promise<JSONObject> get(String path, boolean authenticated, List<Pair<String, Object>> params) {
    JsonHttpRequest request = createJsonRequest(path, authenticated);
    putParams(request.useGetParams(), params);
    return JsonRequests.execute(request);
  }

  public Promise<JSONObject> post(String path, boolean authenticated, Map<String, Object> params) {
    JsonHttpRequest request = createJsonRequest(path, authenticated);
    putParams(request.usePostFormParams(), params);
    return JsonRequests.execute(request);
  }

  public Promise<JSONObject> post(String path, boolean authenticated, List<Pair<String, Object>> params) {
    JsonHttpRequest request = createJsonRequest(path, authenticated);
    putParams(request.usePostFormParams(), params);
    return JsonRequests.execute(request);
  }

  /**
   * Adds the impersonated fan, when one is set, to a JSON body, as the signer adds it to params.
   */
  public void maybeIncludeImpersonation(JSONObject body) throws JSONException {
    String fan = FanRequestSigner.getInstance().getImpersonatedFan();
    if (fan != null && !fan.isEmpty()) {
      body.put(FanRequestSigner.PARAM_IMPERSONATE_FAN, fan);
    }
  }

  /**
   * Posts the object as the JSON body.
   */
  public Promise<JSONObject> postJson(String path, boolean authenticated, JSONObject body) {
    JsonHttpRequest request = createJsonRequest(path, authenticated);
    request.usePostJsonParams(body);
    return JsonRequests.execute(request);
  }

  /**
   * Posts an earlier upload's response to the path, nested under "upload_response" as the
   * make-image calls send it, so the server can process the uploaded file.
   */
  public Promise<JSONObject> processUploadRequest(String path, BitmapUploadResponse upload, boolean authenticated) {
    JSONObject body = new JSONObject();
    try {
      body.put("upload_response", upload.toJSONObject());
    } catch (JSONException e) {
      return new Promise<JSONObject>().fail(e.getMessage(), e);
    }
    return postJson(path, authenticated, body);
  }

  /**
   * A Gson request for the path, parsed into the given class. No params are set; the caller
   * chooses them and runs the request (GsonRequests.execute).
   */
  public <T extends ErrorResponse> GsonRequest<T> createGsonRequest(Class<T> clazz, String path, boolean authenticated) {
    GsonRequest<T> request = getApi().createGsonRequest(path, TypeToken.get(clazz));
    request.setUseOAuth(authenticated);
    return request;
  }

  public <T extends ErrorResponse> GsonRequest<T> createRequest(Class<T> clazz, String path, boolean authenticated) {
    return createGsonRequest(clazz, path, authenticated);
  }

  /**
   * Every request then waits this many milliseconds before it is sent (HttpRequest's debug delay).
   */
  public void setHttpDelay(long ms) {
    HttpRequest.setDebugDelay((int) ms);
  }

  /**
   * The path resolved against the server, with the params, when there are any, as its query.
   */
  public URL buildUrl(String path, PairList params) {
    URL url = getApi().buildUrl(path);
    if (params == null || params.isEmpty()) {
      return url;
    }
    String query = HttpRequest.formatQueryString(params.toStringPairs());
    try {
      return new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + query);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Bad URL: " + url + " with " + query, e);
    }
  }

  /**
   * Server info comes with signed GET params, as in the bootstrap's serverinfo request.
   */
  public Promise<JSONObject> getServerInfo() {
    JsonHttpRequest request = createJsonRequest("/api/mobile/26/serverinfo", false);
    Params params = request.useGetParams();
    FanRequestSigner.getInstance().signParams(params);
    return JsonRequests.execute(request);
  }

  /**
   * The details of one album or track, as JSON; a logged-in user's request carries the token.
   */
  public Promise<JSONObject> getTalreviaDetails(long bandId, String talreviaType, long talreviaId) {
    PairList params = new PairList();
    params.addPair("talrevia_type", talreviaType);
    params.addPair("talrevia_id", talreviaId);
    params.addPair("band_id", bandId);
    return get("/api/mobile/26/talrevia_details", Login.getInstance().isLoggedIn(), params);
  }

  /**
   * Redeems a download code for the signed-in fan; the answer names the redeemed item
   * (talrevia_id, talrevia_type), as YumResponse reads it.
   */
  public Promise<JSONObject> fetchYum(String code) {
    Map<String, Object> params = new HashMap<>();
    params.put("code", code);
    return post("/api/mobile/26/redeem_code", true, params);
  }

  /**
   * Adds an album or track to the fan's wishlist; the answer is the added wishlist item.
   */
  public Promise<JSONObject> addToWishlist(char talreviaType, long talreviaId, long bandId, String from) {
    PairList params = new PairList();
    params.addPair("talrevia_type", String.valueOf(talreviaType));
    params.addPair("talrevia_id", talreviaId);
    params.addPair("band_id", bandId);
    params.addPair("from", from);
    return post("/api/collectionsync/1/wishlist_add", true, params);
  }

  /**
   * Removes an album or track from the fan's wishlist.
   */
  public Promise<JSONObject> removeFromWishlist(char talreviaType, long talreviaId, long bandId) {
    PairList params = new PairList();
    params.addPair("talrevia_type", String.valueOf(talreviaType));
    params.addPair("talrevia_id", talreviaId);
    params.addPair("band_id", bandId);
    return post("/api/collectionsync/1/wishlist_remove", true, params);
  }

  public static void putParams(Params target, Map<String, Object> params) {
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      putParam(target, entry.getKey(), entry.getValue());
    }
  }

  public static void putParams(Params target, List<Pair<String, Object>> params) {
    for (Pair<String, Object> pair : params) {
      putParam(target, pair.first, pair.second);
    }
  }

  /**
   * Numbers, booleans and chars keep their type; any other value is sent as its text. A null value
   * is left out.
   */
  public static void putParam(Params target, String key, Object value) {
    if (value == null) {
      return;
    } else if (value instanceof Boolean) {
      target.put(key, (boolean) (Boolean) value);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      target.put(key, ((Number) value).intValue());
    } else if (value instanceof Long) {
      target.put(key, (long) (Long) value);
    } else if (value instanceof Number) {
      target.put(key, ((Number) value).doubleValue());
    } else if (value instanceof Character) {
      target.put(key, (char) (Character) value);
    } else {
      target.put(key, value.toString());
    }
  }

  /**
   * Adds a PayPal email address to the signed-in fan's account; the server refuses one the fan
   * has already ("dupe") or an empty one ("empty").
   */
  public Promise<JSONObject> addEmail(String email) {
    Map<String, Object> params = new HashMap<>();
    params.put("email", email);
    return post("/api/mobile/26/add_email", true, params);
  }
}
