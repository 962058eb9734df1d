/*
 * Builds unexecuted Gson requests for the artistapp sync endpoints, which callers must execute
 * themselves. Each public method asks the shared API object for a request on a path from makePath,
 * attaches one of the private parameter objects when the endpoint takes input, and marks it as
 * needing OAuth. The three sync calls embed a RegisterPushParams snapshot of push state, OS, app
 * version and locales, read from the global Platform at build time. Sync-style calls decode into
 * SyncResponse, whose fields start as null.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;

import com.mivevex.artistapp.data.ActivityFeed;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandMessages;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.ServerInfo;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serialize / deserialize "sync" data - you can get through the artistapp API.
 * These are things that a logged in user will probably always want to have.
 */
public class SyncModule {

  /**
   * Spliced into every endpoint path by makePath, so changing it moves all calls together, e.g.
   * login_sync becomes "api/artistapp/1/login_sync".
   */
  public static final int VERSION = 1;

  /**
   * Held weakly under j2objc translation, so on that side the API object must be kept alive
   * elsewhere while this module builds requests.
   */
  @Weak
  private final API mAPI;

  SyncModule(API api) {
    mAPI = api;
  }

  /**
   * pushNotifications must be non-null here, as in bandSync and adminBandSync, because
   * RegisterPushParams dereferences it while the request is built. Passing 0 as impersonatedUserID
   * means no impersonation; see LoginSyncParams.
   */
  @NonNull
  public GsonRequest<SyncResponse> loginSync(long impersonatedUserID, @NonNull Date sevenDayEnd,
                                             PushNotifications pushNotifications, boolean firstTime) {
    GsonRequest<SyncResponse> request = mAPI.makeGSONRequest(makePath("login_sync"),
        TypeToken.get(SyncResponse.class));
    // Parameters are built now, so push opt-ins and locales reflect the moment the request is
    // created, not when it is executed.
    request.sendGsonParams(new LoginSyncParams(impersonatedUserID, sevenDayEnd, pushNotifications, firstTime));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<SyncResponse> bandSync(long bandID, @NonNull Date sevenDayEnd,
                                            PushNotifications pushNotifications) {
    GsonRequest<SyncResponse> request = mAPI.makeGSONRequest(makePath("band_sync"),
        TypeToken.get(SyncResponse.class));
    request.sendGsonParams(new BandSyncParams(bandID, sevenDayEnd, pushNotifications));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<SyncResponse> adminBandSync(@NonNull String subdomain, @NonNull Date sevenDayEnd,
                                                 PushNotifications pushNotifications) {
    GsonRequest<SyncResponse> request = mAPI.makeGSONRequest(makePath("admin_band_sync"),
        TypeToken.get(SyncResponse.class));
    // The band is identified by subdomain rather than numeric ID; otherwise the payload matches
    // bandSync.
    request.sendGsonParams(new AdminBandInfoParams(subdomain, sevenDayEnd, pushNotifications));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<SyncResponse> listBands() {
    // Sends no parameter object, only the OAuth-marked request to the list_bands path.
    GsonRequest<SyncResponse> request = mAPI.makeGSONRequest(makePath("list_bands"),
        TypeToken.get(SyncResponse.class));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<SyncResponse> activityFeed(long bandID, long beforeID) {
    GsonRequest<SyncResponse> request = mAPI.makeGSONRequest(makePath("activity_feed"),
        TypeToken.get(SyncResponse.class));
    request.sendGsonParams(new ActivityFeedParams(bandID, beforeID));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> setPushOpts(@NonNull String deviceToken,
                                                           @NonNull Map<PushNotifications.PushType, Boolean> opts) {

    // Enum keys are replaced by their string key, and false values are kept; e.g. {A=true,
    // B=false} becomes {A.key=true, B.key=false}. RegisterPushParams, by contrast, sends only
    // opted-in types.
    Map<String, Boolean> array = new HashMap<String, Boolean>(opts.size());
    for (Map.Entry<PushNotifications.PushType, Boolean> entry : opts.entrySet()) {
      array.put(entry.getKey().key, entry.getValue());
    }

    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest(makePath("set_push_opts"),
        TypeToken.get(GsonRequest.GsonResponse.class));
    request.sendGsonParams(new SetPushOptsParams(deviceToken, array));
    request.setRequiresOAuth(true);
    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> statRecord(List<Metrics.EventType> eventTypes) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest(makePath("stat_record"),
        TypeToken.get(GsonRequest.GsonResponse.class));
    request.sendGsonParams(new StatRecordParams(eventTypes));
    request.setRequiresOAuth(true);
    return request;
  }

  /**
   * Example: "set_push_opts" gives "api/artistapp/1/set_push_opts".
   */
  private String makePath(String method) {
    return "api/artistapp/" + VERSION + "/" + method;
  }

  // Set the push opt in request types
  private static class SetPushOptsParams {
    private final String mToken;
    private final Map<String, Boolean> mOpts;

    private SetPushOptsParams(String token, Map<String, Boolean> opts) {
      mToken = token;
      mOpts = opts;
    }
  }

  // [de]serialized versions of PushNotifications data
  private static class RegisterPushParams {
    private final String mToken;
    private final Map<String, Boolean> mOpts;
    private final boolean mIsAuthorized;
    private final String mPlatform;
    private final int mVersion;
    private final String[] mLocales;

    /**
     * The opt-in set becomes a map of key to true, so types not opted in are absent rather than
     * false. An empty set yields an empty map.
     */
    private RegisterPushParams(@NonNull PushNotifications push) {
      mToken = push.getCurrentToken();
      Set<PushNotifications.PushType> opts = push.getOptIn();
      Map<String, Boolean> array = new HashMap<String, Boolean>(opts.size());
      for (PushNotifications.PushType type : opts) {
        array.put(type.key, true);
      }
      mOpts = array;
      mIsAuthorized = push.isAuthorized();

      // Reads global platform services, so Platform must already have its configuration and
      // localization set before any sync request is built.
      Configuration config = Platform.getConfiguration();
      mPlatform = config.getOS().getTypeStr();
      mVersion = config.getAppVersion();
      mLocales = Platform.getLocalization().getPreferredLocales();
    }
  }

  // Request data for the activity feed
  private static class ActivityFeedParams {
    private final long mBandID;
    private final long mBeforeID;
    private final String[] mLocales;

    private ActivityFeedParams(long bandID, long beforeID) {
      mBandID = bandID;
      mBeforeID = beforeID;
      // Locales are captured at construction so the server can localize feed entries for this
      // device.
      mLocales = Platform.getLocalization().getPreferredLocales();
    }
  }

  // Admin sync of a band identified by its subdomain
  private static class AdminBandInfoParams {
    private final String mSubdomain;
    private final Date mStatsEndDate;
    private final RegisterPushParams mPushNotifications;

    private AdminBandInfoParams(String subdomain, Date statsEndDate, PushNotifications pushNotifications) {
      mSubdomain = subdomain;
      mStatsEndDate = statsEndDate;
      // A fresh push snapshot is taken per request; nothing is cached between calls.
      mPushNotifications = new RegisterPushParams(pushNotifications);
    }
  }

  // Main sync request for getting all band data
  private static class BandSyncParams {
    private final long mBandID;
    private final Date mStatsEndDate;
    private final RegisterPushParams mPushNotifications;

    private BandSyncParams(long bandID, Date statsEndDate, PushNotifications pushNotifications) {
      mBandID = bandID;
      mStatsEndDate = statsEndDate;
      mPushNotifications = new RegisterPushParams(pushNotifications);
    }
  }

  // Main sync request for getting all account data
  private static class LoginSyncParams {
    private final Date mStatsEndDate;
    private final Long mImpersonateUserID;
    private final RegisterPushParams mPushNotifications;
    private final boolean mFirstTime;

    private LoginSyncParams(long impersonateUserID, Date sevenDayEnd, PushNotifications pushNotifications, boolean firstTime) {
      mStatsEndDate = sevenDayEnd;
      // A boxed Long lets 0 become null, so "no impersonation" is sent as an absent value rather
      // than as user ID 0.
      mImpersonateUserID = impersonateUserID == 0 ? null : impersonateUserID;
      mPushNotifications = new RegisterPushParams(pushNotifications);
      mFirstTime = firstTime;
    }
  }

  private static class StatRecordParams {
    private final List<Metrics.EventType> mEventTypes;

    private StatRecordParams(List<Metrics.EventType> eventTypes) {
      // The caller's list is stored as-is, so changes to it before serialization alter what is
      // sent.
      mEventTypes = eventTypes;
    }
  }

  //region Data Responses
  public static class SyncResponse extends GsonRequest.GsonResponse {
    /**
     * Every field defaults to null; each endpoint fills only what it returns, so callers must
     * null-check fields a given call may omit, such as band on listBands.
     */
    public ServerInfo serverInfo = null;
    public User user = null;
    public List<Band> bands = null;
    public Band band = null;
    public Graphs.GsonSerialization graphs = null;
    public MerchItemsModule.MerchItemsResponse merch = null;
    public MerchOrdersModule.MerchOrdersResponse unshippedOrders = null;
    public BandFans.Overview fans = null;
    public ActivityFeed.SyncActivityFeed activityFeed = null;
    public BandMessages.SyncMessages messages = null;
  }
  //endregion Data Responses
}
