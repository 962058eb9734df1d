/*
 * Each Discover call builds its parameters, sends them through the root API's makeStandardRequest,
 * and returns that call's promise unchanged. Each path joins one of two prefixes with an endpoint
 * name. getResults, follow and unfollow first ask the root API to maybe add impersonation
 * parameters. getResults also checks the login state to pick its endpoint and request flag.
 */
package com.mivevex.android.discover.network;

import android.util.Pair;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.network.API;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A networked implementation of an DiscoverApi.
 */
public class NetworkedDiscoverApi implements DiscoverApi {
  /**
   * Prefix for getTagArts and getResults; the mobile prefix below serves saving, following and
   * unfollowing.
   */
  private static final String DISCOVER_API_PATH = "/api/discover/2/";
  private static final String MOBILE_API_PATH = "/api/mobile/21/";

  private final API mParent;

  public NetworkedDiscoverApi() {
    // The root API is fetched once per instance, and every request goes through it.
    mParent = Apis.root();
  }

  @Override
  public Promise<JSONObject> saveCustomDiscover(JSONObject params) {
    // The JSONObject is sent as given, with no impersonation step, unlike follow and unfollow.
    return mParent.makeStandardRequest(MOBILE_API_PATH + "save_custom_discover",
        true, params);
  }

  @Override
  public Promise<JSONObject> getTagArts(String tag) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("tag", tag);
    return mParent.makeStandardRequest(DISCOVER_API_PATH + "discover_tag_arts", true, params);
  }

  @Override
  public Promise<JSONObject> getResults(Map<String, String> params) {
    // Login state is read once, so the endpoint and the flag below always agree.
    boolean loggedIn = LoginController.loggedIn();
    // Each string entry is copied into a list of pairs sized to the map, and that list is what
    // gets impersonation and is sent.
    List<Pair<String, Object>> rparams = new ArrayList<>(params.size());
    for (Map.Entry<String, String> entry : params.entrySet()) {
      rparams.add(new Pair<String, Object>(entry.getKey(), entry.getValue()));
    }
    mParent.maybeIncludeImpersonation(rparams);
    // Example: logged out with {"genre":"rock"} posts to /api/discover/2/get with false; logged in
    // posts to get_f with true.
    return mParent.makeStandardRequest(DISCOVER_API_PATH + (loggedIn ? "get_f" : "get"), loggedIn, rparams);
  }

  @Override
  public Promise<JSONObject> follow(long feedId) {
    Map<String, Object> params = new HashMap<String, Object>();
    // Follow and unfollow send the same key and value; only the endpoint differs.
    params.put("follow_discover_id", feedId);
    mParent.maybeIncludeImpersonation(params);
    return mParent.makeStandardRequest(MOBILE_API_PATH + "follow_discover", true, params);
  }

  @Override
  public Promise<JSONObject> unfollow(long feedId) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("follow_discover_id", feedId);
    mParent.maybeIncludeImpersonation(params);
    return mParent.makeStandardRequest(MOBILE_API_PATH + "unfollow_discover", true, params);
  }
}
