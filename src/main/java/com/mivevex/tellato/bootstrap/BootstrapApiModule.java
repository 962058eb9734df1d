/*
 * Builds bootstrap requests: a logged-out prime call with a username or email, a logged-out data
 * fetch with platform and version as query params, and a logged-in fetch whose JSON body carries
 * platform, app version, locales, firebase token, last sync time and collection token. Each method
 * gets a GsonRequest from the parent API, fills params or body, and calls
 * FanApiConfig.get().prepRequest to set the requested-with header and OAuth flag. The path version
 * is this class's constant, not the app version sent in params.
 */
package com.mivevex.tellato.bootstrap;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mivevex.tellato.FanApiConfig;
import com.mivevex.tellato.bootstrap.data.BootstrapResponse;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.platform.Platform;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

/**
 * Api handler for a collection of endpoints related to the bootstrap api.
 */
public class BootstrapApiModule {
    private static final int VERSION = 21;

    private final API mParent;
    private final String mBaseUrl;

    public BootstrapApiModule(API parent, String baseUrl) {
        mParent = parent;
        mBaseUrl = baseUrl;
    }

    public GsonRequest<EmptyResponse> prime(@NonNull String usernameOrEmail) {
        // Parts are joined by plain concatenation with no slash added, so a base of "x/" gives
        // "x/21/prime"; the base must end in a slash.
        GsonRequest<EmptyResponse> result = mParent.makeGSONRequest(mBaseUrl + VERSION + "/prime", TypeToken.get(EmptyResponse.class));

        // prepRequest below sets the OAuth flag again from the login state, so this false holds
        // only when no user is logged in.
        result.setRequiresOAuth(false);
        result.sendGetParams().put("username_or_email", usernameOrEmail);

        FanApiConfig.get().prepRequest(result);

        return result;

    }

    public GsonRequest<BootstrapResponse> bootstrapDataLoggedOut() {
        GsonRequest<BootstrapResponse> result = mParent.makeGSONRequest(mBaseUrl + VERSION + "/bootstrap_data", TypeToken.get(BootstrapResponse.class));

        HttpRequest.Params params = result.sendGetParams();
        // Platform and version go in the query string here; impersonation is not applied to
        // logged-out bootstrap.
        FanApiConfig.get().applyPlatformAndVersion(params).prepRequest(result);

        return result;

    }

    /**
     * A lastSyncDateSeconds of -1 means no previous sync and is sent as null; all data goes in the
     * JSON body, not the query.
     */
    public GsonRequest<BootstrapResponse> bootstrapDataLoggedIn(@Nullable String firebaseToken, @Nullable Token collectionToken, @IntRange(from = -1) long lastSyncDateSeconds) {
        GsonRequest<BootstrapResponse> result = mParent.makeGSONRequest(mBaseUrl + VERSION + "/bootstrap_data_for_fan", TypeToken.get(BootstrapResponse.class));

        FanApiConfig.get().prepRequest(result);

        BootstrapRequestData data;
        // When an impersonated fan is set, the subclass adds the impersonation field to the body,
        // since this request has no query params for applyImpersonation.
        if (!TextUtils.isEmpty(FanApiConfig.get().getImpersonateFan())) {
            data = new ImpersonateBootstrapRequestData(
                    Platform.getConfiguration().getOS().getTypeStr(),
                    Platform.getConfiguration().getAppVersion(),
                    Platform.getLocalization().getPreferredLocales(),
                    firebaseToken,
                    lastSyncDateSeconds == -1L ? null : lastSyncDateSeconds,
                    collectionToken == null ? null : collectionToken.toString());

        } else {
            data = new BootstrapRequestData(
                    Platform.getConfiguration().getOS().getTypeStr(),
                    Platform.getConfiguration().getAppVersion(),
                    Platform.getLocalization().getPreferredLocales(),
                    firebaseToken,
                    lastSyncDateSeconds == -1L ? null : lastSyncDateSeconds,
                    collectionToken == null ? null : collectionToken.toString());
        }

        // The data object is serialized by Gson as the request body.
        result.sendGsonParams(data);

        return result;
    }

    /**
     * Carries only the base response fields, for calls where success or error is all that matters.
     */
    public static class EmptyResponse extends GsonRequest.GsonResponse {
        private EmptyResponse() {
        }
    }

    private static class BootstrapRequestData {
        private String mPlatform;
        private int mVersion;
        private String[] mLocales;
        private String mFirebaseToken;
        /**
         * Boxed so the -1 sentinel can be sent as null.
         */
        private Long mLastSyncDate;
        private String mCollectionToken;

        private BootstrapRequestData() {
        }

        private BootstrapRequestData(String platform, int version, @NonNull String[] locales, @Nullable String firebaseToken, @Nullable Long lastSyncDateSeconds, @Nullable String collectionToken) {
            mPlatform = platform;
            mVersion = version;
            mLocales = locales;
            mFirebaseToken = firebaseToken;
            mLastSyncDate = lastSyncDateSeconds;
            mCollectionToken = collectionToken;
        }
    }

    private static class ImpersonateBootstrapRequestData extends BootstrapRequestData {
        /**
         * Reuses the query param name so body and query impersonation share one key.
         */
        @SerializedName(FanApiConfig.PARAM_IMPERSONATE_FAN)
        private String mAdminImpersonateFan;

        private ImpersonateBootstrapRequestData() {
            super();
        }

        private ImpersonateBootstrapRequestData(String platform, int version, @NonNull String[] locales, @Nullable String firebaseToken, @Nullable Long lastSyncDateSeconds, @Nullable String collectionToken) {
            super(platform, version, locales, firebaseToken, lastSyncDateSeconds, collectionToken);
            // Reads the username from the active config again, so it matches the check in
            // bootstrapDataLoggedIn unless the config is saved in between.
            mAdminImpersonateFan = FanApiConfig.get().getImpersonateFan();
        }

    }
}
