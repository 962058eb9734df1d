package com.mivevex.android.discover.network;

import com.mivevex.android.util.Promise;

import java.util.Map;

import org.json.JSONObject;

/**
 * An API for interacting with Discover.
 */
public interface DiscoverApi {
  /**
   * Save a custom discover.
   * @param params The discover spec specifying custom discover parameters.
   * @return A promise relaying the JSONObject response.
   */
  Promise<JSONObject> saveCustomDiscover(JSONObject params);

  /**
   * Fetch a list of arts for a given discover tag.
   * @param tag The tag of interest.
   * @return A Promise relaying the JSONObject response.
   */
  Promise<JSONObject> getTagArts(String tag);

  /**
   * Fetch results from discover.
   * @param params Parameters describing the discover query.
   * @return A Promise relaying a JSONObject containing discover items matching
   * the query that describe the provided parameters.
   */
  Promise<JSONObject> getResults(Map<String, String> params);

  /**
   * Follow a discover feed.
   * @param feedId The feed ID.
   * @return A promise relaying a result success.
   */
  Promise<JSONObject> follow(long feedId);

  /**
   * Unfollow a discover feed.
   * @param feedId The feed ID.
   * @return A promise relaying a result success.
   */
  Promise<JSONObject> unfollow(long feedId);
}
