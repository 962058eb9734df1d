package discover;

import app.auth.LoginController;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.discover.data.DiscoverArtsResponse;
import com.mivevex.shared.network.GsonRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import api.Apis;

/**
 * Discover endpoints live under "/api/discover". One shared instance is built once, at class load.
 */
public class DiscoverApi extends TellaToAPI {

  public static DiscoverApi instance;

  static {
    instance = new DiscoverApi("/api/discover");
  }

  public static DiscoverApi getInstance() {
    return instance;
  }

  public DiscoverApi(String urlEndpoint) {
    super(urlEndpoint);
  }

  @Override
  public int getVersion() {
    return 2;
  }

  /**
   * Only builds the request and does not send it. The caller runs call() on it.
   */
  public GsonRequest<DiscoverArtsResponse> discoverArtsByTag(String tag) {
    GsonRequest<DiscoverArtsResponse> request = createRequest("discover_tag_arts", DiscoverArtsResponse.class);
    request.useGetParams().put("tag", tag);
    return request;
  }

  /**
   * One page of discover results for the query in args. A logged-in fan asks "get_f" with the
   * token; anyone else asks "get".
   */
  public Promise<JSONObject> discover(Map<String, String> args) {
    boolean loggedIn = LoginController.isLoggedIn();
    return Apis.getSessionApi().request("/api/discover/2/" + (loggedIn ? "get_f" : "get"), loggedIn, new HashMap<String, Object>(args));
  }

  /**
   * Saves the fan's custom genres and locations; the reply holds them as the server stored them.
   */
  public Promise<JSONObject> saveDiscoverCustomizations(JSONObject customizations) {
    return Apis.getSessionApi().postJson("/api/mobile/21/save_custom_discover", true, customizations);
  }

  /**
   * The top art ids for one tag, as a JSON reply.
   */
  public Promise<JSONObject> getTagArts(String tag) {
    Map<String, Object> params = new HashMap<>();
    params.put("tag", tag);
    return Apis.getSessionApi().request("/api/discover/2/discover_tag_arts", true, params);
  }

  /**
   * Follow a discover feed; follow and unfollow send the same key and differ only in the endpoint.
   */
  public Promise<JSONObject> follow(long feedId) {
    Map<String, Object> params = new HashMap<>();
    params.put("follow_discover_id", feedId);
    return Apis.getSessionApi().request("/api/mobile/21/follow_discover", true, params);
  }

  /**
   * Unfollow a discover feed.
   */
  public Promise<JSONObject> unfollow(long feedId) {
    Map<String, Object> params = new HashMap<>();
    params.put("follow_discover_id", feedId);
    return Apis.getSessionApi().request("/api/mobile/21/unfollow_discover", true, params);
  }

}
