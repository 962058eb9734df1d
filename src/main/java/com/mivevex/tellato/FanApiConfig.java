/*
 * Holds the values every fan api request carries (platform letter, app version, app identifier and
 * an optional fan username to impersonate) in one process-wide instance. get() builds it lazily
 * from platform configuration and the stored pref. setImpersonateFan returns a changed copy that
 * becomes active and stored only when save() is called on it. The apply and prep methods write
 * these values into a request's params or header and return this, so calls can be chained.
 */
package com.mivevex.tellato;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.TextUtils;

/**
 * Handles api configuration and prepping params/requests for all api requests.
 * Reads and writes persistent configuration values.
 */
public class FanApiConfig {
    private static final String PLATFORM_IOS = "i";
    private static final String PLATFORM_ANDROID = "a";
    public static final String PARAM_IMPERSONATE_FAN = "admin_impersonate_fan";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_PLATFORM = "platform";
    private static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";

    /**
     * Read from the stored pref when the instance is built; when empty, no impersonation param is
     * sent.
     */
    @Nullable
    private String mImpersonate; // username sent as the impersonation param, if any

    // app settings that don't change for an instance of the app
    private final String mAppId; // gets sent as the requested-with header
    private final String mPlatform;
    private final int mVersion;

    private FanApiConfig() {
        mImpersonate = Platform.getUserData().getPref(PARAM_IMPERSONATE_FAN);

        // Any OS other than Android is reported with the iOS letter.
        mPlatform = Platform.getConfiguration().getOS() == Configuration.OS.Android
                ? PLATFORM_ANDROID
                : PLATFORM_IOS;
        mVersion = Platform.getConfiguration().getAppVersion();
        mAppId = Platform.getConfiguration().getAppIdentifier();

    }

    /**
     * Copies every field so the copy can be changed without touching the instance other callers
     * hold.
     */
    private FanApiConfig(@NonNull FanApiConfig base) {
        mImpersonate = base.mImpersonate;
        mPlatform = base.mPlatform;
        mVersion = base.mVersion;
        mAppId = base.mAppId;
    }

    // persist the settings and make this the active config
    public void save() {
        // A null username is stored as well, so clearing impersonation persists across restarts.
        Platform.getUserData().setPref(PARAM_IMPERSONATE_FAN, mImpersonate);
        set(this);
    }

    // returns a modified copy
    public FanApiConfig setImpersonateFan(@Nullable String username) {
        // The active instance is left unchanged, so requests see the new username only after
        // save() on the returned copy.
        FanApiConfig result = new FanApiConfig(this);

        result.mImpersonate = username;

        return result;
    }

    @Nullable
    public String getImpersonateFan() {
        return mImpersonate;
    }

    public FanApiConfig applyImpersonation(@NonNull HttpRequest.Params params){
        // A null or empty username adds nothing, so impersonation is opt-in per stored value.
        if (!TextUtils.isEmpty(mImpersonate)) {
            params.put(PARAM_IMPERSONATE_FAN, mImpersonate);
        }

        return this;
    }

    public FanApiConfig applyPlatformAndVersion(@NonNull HttpRequest.Params params) {
        params.put(PARAM_PLATFORM, mPlatform);
        params.put(PARAM_VERSION, mVersion);

        return this;
    }

    // common bandcamp api settings
    public FanApiConfig prepRequest(@NonNull HttpRequest req) {
        req.setHeader(HEADER_X_REQUESTED_WITH, mAppId);
        // OAuth is required only if a user is logged in at the moment the request is prepared.
        req.setRequiresOAuth(Login.getInstance().isLoggedIn());

        return this;
    }

    // singleton
    private static FanApiConfig sInstance;

    private static synchronized void set(@NonNull FanApiConfig config) {
        sInstance = config;
    }

    @NonNull
    public static synchronized FanApiConfig get() {
        // Built on first use; synchronized with set so a concurrent save and get see a single
        // instance.
        if (sInstance == null) {
            sInstance = new FanApiConfig();
        }

        return sInstance;
    }
}
