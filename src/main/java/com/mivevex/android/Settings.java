/*
 * Wraps a SharedPreferences store in typed getters and setters for the user's identity, wishlist,
 * audio cache size, feed state, developer options, navigation depth and shuffle. Settings that
 * steer networking or caching are also pushed to the API and AudioCache objects. The constructor
 * does this for the stored values through applySettings, and each matching setter pushes its new
 * value right after saving it. Writes commit synchronously. Set getters return copies, so callers
 * can change them and write them back.
 */
package com.mivevex.android;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mivevex.android.network.API;
import com.mivevex.android.network.AudioCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
  /**
   * The audio cache size is stored under this key as a decimal string.
   */
  public static final String KEY_AUDIO_CACHE = "audioCacheSize";

  private final SharedPreferences prefs;
  private final API api;  // a reference to the API, in order to pass down to it some settings that influence how it works.
  private final AudioCache audioCache;

  public Settings(SharedPreferences prefs, API api, AudioCache audioCache) {
    this.prefs = prefs;
    this.api = api;
    this.audioCache = audioCache;
    // Runs at construction so the API and cache start from the stored values before any setter is
    // called.
    applySettings();
  }

  // reset identity, subscription and wishlist settings to their defaults.
  public void clear() {
    // The ids go back to -1, the same as their getters' defaults. The subscription count becomes
    // 0, not the -1 an unset key reads as. The null JSON entries read back as null. Audio cache,
    // developer, feed, navigation and shuffle settings are left untouched.
    setIdentityName("");
    setIdentityUsername("");
    setIdentityFollowerCount(0);
    setIdentityID(-1);
    setIdentityImageID(-1);
    setIdentityEmails(new HashSet<>(0));
    setIsPrivateFan(false);
    setSubscriptionCount(0);
    setBandServiceInfo(null);
    setSubscriptions(null);
    clearWishlist();
  }

  // grab application-level settings and set accordingly
  protected void applySettings() {
    // Each value is read through its getter, so defaults and the audio-cache string migration
    // apply here too.
    audioCache.setMaxCacheSetting(getAudioCacheSetting());

    api.setServer(getServer());
    api.setHTTPDelay(getHTTPDelay());
    api.setWebappCookie(getWebappCookie());
    api.setImpersonatedFan(getImpersonatedFan());
  }

  /*
   * IDENTITY
   */
  // identity refers to user info that we use to consider ourselves the "self" while using the app.

  public String getIdentityName() {
    return prefs.getString("identityName", "");
  }

  public void setIdentityName(String name) {
    setString("identityName", name);
  }

  public String getIdentityUsername() {
    return prefs.getString("identityUsername", "");
  }

  public void setIdentityUsername(String fanName) {
    setString("identityUsername", fanName);
  }

  public long getIdentityID() {
    // Returns -1 when unset, which is also the value clear writes back.
    return prefs.getLong("identityID", -1);
  }

  public void setIdentityID(long uid) {
    setLong("identityID", uid);
  }

  public boolean isPrivateFan() {
    return prefs.getBoolean("privateFan", false);
  }

  public void setIsPrivateFan(boolean isPrivate) {
    setBoolean("privateFan", isPrivate);
  }

  public long getSubscriptionCount() {
    return prefs.getLong("subscriptionCount", -1);
  }

  public void setSubscriptionCount(long count) {
    setLong("subscriptionCount", count);
  }

  public JSONArray getSubscriptions() {
    JSONArray subscriptionInfo = null;

    // Kept as the array's JSON text. Returns null when nothing is stored or the text fails to
    // parse, so callers must handle null.
    String subscriptionString = prefs.getString("subscriptionInfo", null);
    if (subscriptionString != null) {
      try {
        subscriptionInfo = new JSONArray(subscriptionString);
      } catch (JSONException je) {
        BCLog.e("Error parsing subscription info.", je);
      }
    }

    return subscriptionInfo;
  }

  public void setSubscriptions(JSONArray info) {
    // Storing null removes the key in SharedPreferences, so the getter returns null afterwards.
    if (info != null) {
      setString("subscriptionInfo", info.toString());
    } else {
      setString("subscriptionInfo", null);
    }
  }

  public JSONObject getBandServiceInfo() {
    JSONObject bandServiceInfo = null;

    // Same scheme as subscriptions: JSON text in, and null back when the key is absent or the text
    // is invalid.
    String serviceString = prefs.getString("bandServiceInfo", null);
    if (serviceString != null) {
      try {
        bandServiceInfo = new JSONObject(serviceString);
      } catch (JSONException je) {
        BCLog.e("Error parsing band service info.", je);
      }
    }

    return bandServiceInfo;
  }

  public void setBandServiceInfo(JSONObject info) {
    if (info != null) {
      setString("bandServiceInfo", info.toString());
    } else {
      setString("bandServiceInfo", null);
    }
  }

  public long getIdentityImageID() {
    return prefs.getLong("identityImageID", -1);
  }

  public void setIdentityImageID(long imageID) {
    setLong("identityImageID", imageID);
  }

  public int getIdentityFollowerCount() {
    return prefs.getInt("identityFollowerCount", 0);
  }

  public void setIdentityFollowerCount(int followerCount) {
    setInt("identityFollowerCount", followerCount);
  }

  public Promise<Boolean> updateIdentityImageID(long imageID, String imageHash) {
    // The local id is written before the server request is made, whatever that request later
    // returns.
    setIdentityImageID(imageID);
    return api.updateBioImage(imageID, imageHash);
  }

  public Set<String> getIdentityEmails() {
    // A new HashSet is returned, so callers can modify the result without touching the set held by
    // SharedPreferences.
    return new HashSet<>(prefs.getStringSet("identityEmails", new HashSet<>(0)));
  }

  public void setIdentityEmails(Set<String> emails) {
    setStringSet("identityEmails", emails);
  }

  public String getIdentityEmail() {
    String primaryEmail = "";
    // HashSet has no set order, so with several addresses the one returned is whichever the
    // iterator yields first. An empty set gives "".
    Set<String> emails = getIdentityEmails();
    Iterator<String> iterator = emails.iterator();
    if (iterator.hasNext()) {
      primaryEmail = iterator.next();
    }

    return primaryEmail;
  }

  public Set<String> getWishlist() {
    return new HashSet<>(prefs.getStringSet("wishlist", new HashSet<>(0)));
  }

  public void setWishlist(Set<String> wishlist) {
    setStringSet("wishlist", wishlist);
  }

  public void clearWishlist() {
    setStringSet("wishlist", new HashSet<>());
  }

  public boolean isInWishlist(char talreviaType, long talreviaId) {
    // A wishlist key is the type char followed by the decimal id; type 'a' with id 42 gives "a42".
    String key = "" + talreviaType + talreviaId;
    Set<String> wishlist = getWishlist();
    return wishlist.contains(key);
  }

  public void removeFromWishlist(char talreviaType, long talreviaId) {
    Set<String> wishlist = getWishlist();
    // Removing a key that is absent changes nothing, but the set is still rewritten and committed.
    wishlist.remove("" + talreviaType + talreviaId);
    setWishlist(wishlist);
  }

  public void addToWishlist(char talreviaType, long talreviaId) {
    Set<String> wishlist = getWishlist();
    // Adding a key that is already present leaves the set unchanged; the preference is rewritten
    // anyway.
    wishlist.add("" + talreviaType + talreviaId);
    setWishlist(wishlist);
  }

  /*
   * AUDIO CACHE
   */

  public long getAudioCacheSetting() {
    long setting;
    try {
      // Defaults to AUDIO_CACHE_MID when unset. getString throws ClassCastException when the key
      // holds a long instead.
      String settingString = prefs.getString(KEY_AUDIO_CACHE, Integer.toString(AudioCache.AUDIO_CACHE_MID));
      setting = Long.parseLong(settingString);
    } catch (ClassCastException e) {
      // older versions stored this setting as a long; migrate it to a string
      Long settingLong = prefs.getLong(KEY_AUDIO_CACHE, AudioCache.AUDIO_CACHE_MID);
      // Rewriting the value as a string means later reads take the normal branch.
      setAudioCacheSetting(settingLong);
      setting = settingLong;
    }

    return setting;
  }

  public void setAudioCacheSetting(long setting) {
    setString(KEY_AUDIO_CACHE, Long.toString(setting));
    // Applies the new limit to the cache at once, not only on the next start.
    audioCache.setMaxCacheSetting(setting);
  }

  public String getAudioCacheSettingValue() {
    // The long is narrowed to int to match the constants switched on in diskSpaceFromSetting.
    return "" + diskSpaceFromSetting((int) getAudioCacheSetting());
  }

  private String diskSpaceFromSetting(int key) {
    // Any setting other than MAX or MIN, including MID, yields "0.5". Only those two constants map
    // to the fixed strings below.
    String diskSpace = "" + 0.5f; //default size is medium
    switch (key) {
      case AudioCache.AUDIO_CACHE_MAX:
        diskSpace = "-200000000";
        break;
      case AudioCache.AUDIO_CACHE_MIN:
        diskSpace = "200000000";
        break;
    }

    return diskSpace;
  }

  /*
   * WHAT'S NEW FEED
   */
  public Set<String> getDismissedBanners() {
    return new HashSet<>(prefs.getStringSet("dismissedBanners", new HashSet<>(0)));
  }

  public void addDismissedBanner(String id) {
    // Adding an id that was already dismissed leaves the set as it was.
    Set<String> dismissedBanners = getDismissedBanners();
    dismissedBanners.add(id);
    setDismissedBanners(dismissedBanners);
  }

  public void setDismissedBanners(Set<String> banners) {
    // A null argument is stored as an empty set.
    setStringSet("dismissedBanners", (banners == null) ? new HashSet<>(0) : banners);
  }

  /*
   * DEVELOPER SETTINGS
   */

  public String getServer() {
    return prefs.getString("server", "mivevex.com");
  }

  public void setServer(String server) {
    // Null or empty input falls back to the default host, which is also the getter's default. The
    // API gets the same value that was stored.
    server = TextUtils.isEmpty(server) ? "mivevex.com" : server;

    setString("server", server);

    api.setServer(server);
  }

  public long getHTTPDelay() {
    return prefs.getLong("http_delay", 0);
  }

  public void setHTTPDelay(long delay) {
    setLong("http_delay", delay);
    // The API gets the new delay at once; at construction applySettings passes the stored value
    // the same way.
    api.setHTTPDelay(delay);
  }

  public String getWebappCookie() {
    String cookie = TextUtils.isEmpty("") ? null : "";
    return prefs.getString("webappCookie", cookie);
  }

  public void setWebappCookie(String cookie) {
    String overriddenCookie = "";
    if (!TextUtils.isEmpty(overriddenCookie) && TextUtils.isEmpty(cookie)) {
      cookie = overriddenCookie;
    }
    setString("webappCookie", cookie);

    api.setWebappCookie(cookie);
  }

  public boolean getTrackCacheIndicators() {
    return prefs.getBoolean("trackCacheIndicators", false);
  }

  public void setTrackCacheIndicators(boolean setting) {
    setBoolean("trackCacheIndicators", setting);
  }

  public String getImpersonatedFan() {
    // Null when unset, and applySettings passes that null on to the API.
    return prefs.getString("impersonatedFan", null);
  }

  public void setImpersonatedFan(String userName) {
    // Passing null removes the stored key and hands null to the API.
    setString("impersonatedFan", userName);
    api.setImpersonatedFan(userName);
  }

  // get cached mini feed json
  public JSONObject getMiniFeedJSON() {
    JSONObject miniFeedJSON;
    // Returns null both when nothing is cached and when the cached text is not valid JSON; the
    // parse error is logged.
    String miniFeedString = prefs.getString("miniFeed", null);
    if (miniFeedString != null) {
      try {
        miniFeedJSON = new JSONObject(miniFeedString);
      } catch (JSONException je) {
        BCLog.e("Could not parse miniFeedJSON.", je);
        return null;
      }
    } else {
      return null;
    }

    return miniFeedJSON;
  }

  // cache mini feed json for later usage
  public void setMiniFeedJSON(JSONObject json) {
    if (json == null) {
      // Null clears the cache by removing the key.
      setString("miniFeed", null);
    } else {
      setString("miniFeed", json.toString());
    }
  }

  public boolean isFirstTimeExperienceFinished() {
    return prefs.getBoolean("firstTimeExperienceFinished", false);
  }

  public void setFirstTimeExperienceFinished(boolean finished) {
    setBoolean("firstTimeExperienceFinished", finished);
  }

  public boolean isFirstTimeBandFollow() {
    // Defaults to true, so a fresh install counts as a first follow until false is stored.
    return prefs.getBoolean("firstTimeBandFollowed", true);
  }

  public void setFirstTimeBandFollow(boolean followed) {
    setBoolean("firstTimeBandFollowed", followed);
  }

  public boolean isFirstTimeDiscoverFollow() {
    // Same true default as the band-follow flag, but kept under its own key.
    return prefs.getBoolean("firstTimeDiscoverFollowed", true);
  }

  public void setFirstTimeDiscoverFollow(boolean followed) {
    setBoolean("firstTimeDiscoverFollowed", followed);
  }

  // cache the current upload connection details
  public void setUploadDetails(String url, String signature, String policy) {
    // Each value is written and committed on its own, in the order url, signature, policy.
    setString("uploadUrl", url);
    setString("uploadSignature", signature);
    setString("uploadPolicy", policy);
  }

  // retrieve the url for uploading
  public String getUploadUrl() {
    return prefs.getString("uploadUrl", null);
  }

  // retrieve the signature for uploading
  public String getUploadSignature() {
    return prefs.getString("uploadSignature", null);
  }

  // retrieve the policy for uploading
  public String getUploadPolicy() {
    return prefs.getString("uploadPolicy", null);
  }

  //get/set number of bandcamp albums and tracks
  public void setBandcampAlbumCount(long albumCount) {
    setLong("bandcamp_album_count", albumCount);
  }

  public void setBandcampTrackCount(long trackCount) {
    setLong("bandcamp_track_count", trackCount);
  }

  public long getBandcampAlbumCount() {
    return prefs.getLong("bandcamp_album_count", 0);
  }

  public long getBandcampTrackCount() {
    return prefs.getLong("bandcamp_track_count", 0);
  }

  // get the current navigation depth
  public int getNavDepth() {
    return prefs.getInt("nav_depth", 0);
  }

  // max value of navDepth reached since the last reset
  public int getMaxNavDepth() {
    return prefs.getInt("max_nav_depth", 0);
  }

  public void resetMaxNavDepth() {
    // Only the peak is cleared. The current depth and peak flag stay, so the next setNavDepth
    // above 0 records a new max.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("max_nav_depth", 0);
    editor.commit();
  }

  public boolean isNavDepthPeak() {
    return prefs.getBoolean("nav_depth_peak", false);
  }

  public void setNavDepth(int navDepth, boolean isPeak) {
    if (BCLog.on()) {
      BCLog.d("Settings.setNavDepth(" + navDepth + ", " + isPeak + ")");
    }
    // The max only grows here. With a max of 3, depth 2 keeps 3 and depth 5 stores 5. All three
    // keys go in one commit, so depth and peak flag are saved together.
    int maxNavDepth = prefs.getInt("max_nav_depth", 0);
    SharedPreferences.Editor edit = prefs.edit();
    if (navDepth > maxNavDepth) {
      edit.putInt("max_nav_depth", navDepth);
    }
    edit.putInt("nav_depth", navDepth);
    edit.putBoolean("nav_depth_peak", isPeak);
    edit.commit();
  }

  public void incrementNavDepth() {
    // Going deeper marks the new depth as a peak; depth 2 becomes 3 with peak true.
    int navDepth = getNavDepth();
    setNavDepth(navDepth + 1, true);
  }

  public void decrementNavDepth() {
    int navDepth = getNavDepth();
    // Decrementing stops at 0. At 0 the depth stays 0, but the peak flag is still cleared.
    if (navDepth > 0) {
      navDepth--;
    }
    setNavDepth(navDepth, false);
  }

  public boolean toggleShuffle() {
    // Returns the new state, so callers need not read it again; false becomes true and true is
    // returned.
    boolean currentlyShufflin = isShuffling();
    boolean nowShufflin = !currentlyShufflin;
    setIsShuffling(nowShufflin);
    return nowShufflin;
  }

  public boolean isShuffling() {
    return prefs.getBoolean("playlist_shuffle", false);
  }

  public void setIsShuffling(boolean isShuffling) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("playlist_shuffle", isShuffling);
    edit.commit();
  }

  /*
   * HELPER METHODS FOR SHARED PREFS ACCESS
   */

  protected void setBoolean(String name, boolean value) {
    // Each helper opens its own editor and commits synchronously. The value is saved before the
    // call returns, and a method that writes several keys through these helpers commits once per
    // key.
    SharedPreferences.Editor prefsEditor = prefs.edit();
    prefsEditor.putBoolean(name, value);
    prefsEditor.commit();
  }

  protected void setLong(String name, long value) {
    SharedPreferences.Editor prefsEditor = prefs.edit();
    prefsEditor.putLong(name, value);
    prefsEditor.commit();
  }

  protected void setInt(String name, int value) {
    SharedPreferences.Editor prefsEditor = prefs.edit();
    prefsEditor.putInt(name, value);
    prefsEditor.commit();
  }

  protected void setString(String name, String value) {
    SharedPreferences.Editor prefsEditor = prefs.edit();
    // A null value removes the key. The JSON, mini-feed, cookie and impersonation setters use this
    // to clear their entries.
    prefsEditor.putString(name, value);
    prefsEditor.commit();
  }

  protected void setStringSet(String name, Set<String> strings) {
    SharedPreferences.Editor prefsEditor = prefs.edit();
    prefsEditor.putStringSet(name, strings);
    prefsEditor.commit();
  }
}
