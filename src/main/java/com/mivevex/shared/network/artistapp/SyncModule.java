/*
 * Builds the requests that sync an artist app with the server: login and band syncs, admin band
 * sync by subdomain, paging of the activity feed, band listing, push notification settings and
 * event recording. Paths come from makePath under version 2, and every request except status is
 * marked for OAuth. The three sync calls wrap their PushParams in a RegisterPushParams, which adds
 * the platform type, app version code and locales from Platform, so Platform must be set up before
 * these params are built. The sync, feed and band list calls all decode into the same
 * SyncResponse.
 */
package com.mivevex.shared.network.artistapp;

import app.download.ErrorResponse;

import com.mivevex.artistapp.data.ActivityFeed;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandMessages;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.data.Metrics.EventType;
import com.mivevex.shared.data.PushNotifications.PushType;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client side of "artistapp" module
 */
public class SyncModule {
    private final API mAPI;

    /**
     * Path version shared by every request built here.
     */
    public static final int VERSION = 2;

    public SyncModule(API api) {
        mAPI = api;
    }

    /**
     * Example: with VERSION 2, login_sync becomes api/artistapp/2/login_sync.
     */
    private String makePath(String fragment) {
        return "api/artistapp/" + VERSION + "/" + fragment;
    }

    public GsonRequest<SyncResponse> loginSync(
        long impersonateUserID, Date statsEndDate, PushParams pushParams, boolean firstTime) {
        GsonRequest<SyncResponse> req =
            mAPI.newRequest(makePath("login_sync"), TypeToken.get(SyncResponse.class));
        req.usePostGsonParams(new LoginSyncParams(impersonateUserID, statsEndDate, pushParams, firstTime));
        req.setUseOAuth(true);

        return req;
    }

    public GsonRequest<SyncResponse> bandSync(long bandID, Date statsEndDate, PushParams pushParams) {
        GsonRequest<SyncResponse> req =
            mAPI.newRequest(makePath("band_sync"), TypeToken.get(SyncResponse.class));
        req.usePostGsonParams(new BandSyncParams(bandID, statsEndDate, pushParams));
        req.setUseOAuth(true);

        return req;
    }

    public GsonRequest<SyncResponse> adminBandSync(String subdomain, Date statsEndDate, PushParams pushParams) {
        GsonRequest<SyncResponse> req =
            mAPI.newRequest(makePath("admin_band_sync"), TypeToken.get(SyncResponse.class));
        req.usePostGsonParams(new AdminBandInfoParams(subdomain, statsEndDate, pushParams));
        req.setUseOAuth(true);

        return req;
    }

    public GsonRequest<SyncResponse> activityFeed(long bandID, long beforeID) {
        GsonRequest<SyncResponse> req =
            mAPI.newRequest(makePath("activity_feed"), TypeToken.get(SyncResponse.class));
        req.usePostGsonParams(new ActivityFeedParams(bandID, beforeID));
        req.setUseOAuth(true);

        return req;
    }

    /**
     * The only request here that is not marked for OAuth, and it has no params.
     */
    public GsonRequest<StatusResponse> status() {
        GsonRequest<StatusResponse> req =
            mAPI.newRequest(makePath("status"), TypeToken.get(StatusResponse.class));

        return req;
    }

    /**
     * No params object is attached, unlike the other OAuth requests here.
     */
    public GsonRequest<SyncResponse> listBands() {
        GsonRequest<SyncResponse> req =
            mAPI.newRequest(makePath("list_bands"), TypeToken.get(SyncResponse.class));
        req.setUseOAuth(true);

        return req;
    }

    /**
     * Turns each push type into its key string for the body and keeps both true and false values.
     * RegisterPushParams, by contrast, sends only true for the types in its set. If two types
     * share a key string, the one iterated later wins.
     */
    public GsonRequest<ErrorResponse> setPushOpts(String token, Map<PushType,Boolean> opts) {
        Map<String,Boolean> optsMap = new HashMap<>(opts.size());
        for ( Map.Entry<PushType,Boolean> e : opts.entrySet() )
            optsMap.put(e.getKey().key, e.getValue());
        GsonRequest<ErrorResponse> req =
            mAPI.newRequest(makePath("set_push_opts"), TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new SetPushOptsParams(token, optsMap));
        req.setUseOAuth(true);

        return req;
    }

    public GsonRequest<ErrorResponse> resendPushNotification(long bandId, PushType pushType) {
        GsonRequest<ErrorResponse> req =
            mAPI.newRequest(makePath("resend_push_notification"), TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new ResendPushParams(bandId, pushType));
        req.setUseOAuth(true);

        return req;
    }

    public GsonRequest<ErrorResponse> statRecord(List<EventType> eventTypes) {
        GsonRequest<ErrorResponse> req =
            mAPI.newRequest(makePath("stat_record"), TypeToken.get(ErrorResponse.class));
        req.usePostGsonParams(new StatRecordParams(eventTypes));
        req.setUseOAuth(true);

        return req;
    }

    /**
     * Shared result of the sync, feed and band list calls. Each field is null unless the response
     * JSON sets it, so readers must check a field before use.
     */
    public static class SyncResponse extends ErrorResponse {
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

    public static class StatusResponse extends ErrorResponse{
        public ServerInfo serverInfo = null;
    }

    public static class LoginSyncParams {
        private final Date mStatsEndDate;
        private final Long mImpersonateUserID;
        private final RegisterPushParams mPushNotifications;
        private final boolean mFirstTime;

        private LoginSyncParams(long impersonateUserID, Date statsEndDate, PushParams pushParams, boolean firstTime) {
            mStatsEndDate = statsEndDate;
            // An id of 0 means no impersonation and becomes null; any other value, such as 42, is
            // sent as given.
            mImpersonateUserID = (impersonateUserID != 0 ? impersonateUserID : null);
            mPushNotifications = new RegisterPushParams(pushParams);
            mFirstTime = firstTime;
        }
    }

    /**
     * The caller's push state: whether notifications are allowed, which types are on, and the
     * device token. opts must be non-null, since RegisterPushParams reads its size.
     */
    public static class PushParams {
        public boolean isAuthorized;
        public Set<PushType> opts;
        public String token;
        public PushParams(boolean isAuthorized, Set<PushType> opts, String token) {
            this.isAuthorized = isAuthorized;
            this.opts = opts;
            this.token = token;
        }
    }

    public static class BandSyncParams {
        private final long mBandID;
        private final Date mStatsEndDate;
        private final RegisterPushParams mPushNotifications;
        private BandSyncParams(long bandID, Date statsEndDate, PushParams pushParams) {
            mBandID = bandID;
            mStatsEndDate = statsEndDate;
            mPushNotifications = new RegisterPushParams(pushParams);
        }
    }

    public static class AdminBandInfoParams {
        private final String mSubdomain;
        private final Date mStatsEndDate;
        private final RegisterPushParams mPushNotifications;
        private AdminBandInfoParams(String subdomain, Date statsEndDate, PushParams pushParams) {
            mSubdomain = subdomain;
            mStatsEndDate = statsEndDate;
            mPushNotifications = new RegisterPushParams(pushParams);
        }
    }

    public static class ActivityFeedParams {
        private final long mBandID;
        private final long mBeforeID;
        private final String[] mLocales;
        private ActivityFeedParams(long bandID, long beforeID) {
            mBandID = bandID;
            mBeforeID = beforeID;
            // Locales are read from the platform localizer when the params are built. beforeID is
            // sent exactly as given.
            mLocales = Platform.getLocalizer().getLocales();
        }
    }

    public static class SetPushOptsParams {
        private final String mToken;
        private final Map<String,Boolean> mOpts;
        private SetPushOptsParams(String token, Map<String,Boolean> opts) {
            mToken = token;
            mOpts = opts;
        }
    }

    public static class ResendPushParams {
        private final long mBandId;
        private final PushType mPushType;
        private ResendPushParams(long bandId, PushType pushType) {
            mBandId = bandId;
            mPushType = pushType;
        }
    }

    public static class StatRecordParams {
        private final List<EventType> mEventTypes;
        private StatRecordParams(List<EventType> eventTypes) {
            mEventTypes = eventTypes;
        }
    }

    /**
     * Push registration sent inside each sync body. The set of enabled types becomes a key-to-true
     * map, so types missing from the set are left out. The platform type string, version code and
     * locales are added from the platform configuration.
     */
    public static class RegisterPushParams {
        private final Map<String,Boolean> mOpts;
        private final boolean mIsAuthorized;
        private final String mToken;
        private final String mPlatform;
        private final int mVersion;
        private final String[] mLocales;
        private RegisterPushParams(PushParams pushParams) {
            mToken = pushParams.token;
            // Throws NullPointerException if pushParams or its opts set is null.
            Map<String,Boolean> opts = new HashMap<>(pushParams.opts.size());
            for ( PushType p : pushParams.opts )
                opts.put(p.key, true);
            mOpts = opts;
            mIsAuthorized = pushParams.isAuthorized;
            Configuration c = Platform.getConfiguration();
            mPlatform = c.getPlatformType().getTypeStr();
            mVersion = c.getVersionCode();
            mLocales = Platform.getLocalizer().getLocales();
        }
    }
}
