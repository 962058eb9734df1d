package auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.BuildConfig;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.platform.Platform;

import app.download.HttpRequest;

import java.util.Map;

/**
 * Prepares fan api requests: the requested-with header on the request, and the platform, version
 * and (for admins) the impersonated fan in its parameters.
 * The impersonation is persisted; edits go to a copy that takes effect on apply().
 */
public class FanRequestSigner {
    public static final String PARAM_IMPERSONATE_FAN = "admin_impersonate_fan";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_PLATFORM = "platform";
    private static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";

    @Nullable
    private String mImpersonation; // fan username sent as the impersonation param, if any

    /**
     * Reads the saved impersonation. Only getInstance() calls this, on first use.
     */
    private FanRequestSigner() {
        mImpersonation = Platform.getUserData().getPref(PARAM_IMPERSONATE_FAN);
    }

    private FanRequestSigner(@NonNull FanRequestSigner base) {
        mImpersonation = base.mImpersonation;
    }

    // singleton
    private static FanRequestSigner sInstance;

    @NonNull
    public static synchronized FanRequestSigner getInstance() {
        if (sInstance == null) {
            sInstance = new FanRequestSigner();
        }
        return sInstance;
    }

    @Nullable
    public String getImpersonation() {
        return mImpersonation;
    }

    @Nullable
    public String getImpersonatedFan() {
        return mImpersonation;
    }

    // returns a modified copy; the active signer is unchanged until apply() is called on it
    public FanRequestSigner setImpersonation(@Nullable String username) {
        FanRequestSigner result = new FanRequestSigner(this);
        result.mImpersonation = username;
        return result;
    }

    // persist the impersonation and make this the active signer
    public void apply() {
        Platform.getUserData().setPref(PARAM_IMPERSONATE_FAN, mImpersonation);
        synchronized (FanRequestSigner.class) {
            sInstance = this;
        }
    }

    // request: the requested-with header
    public void sign(@NonNull HttpRequest request) {
        attachTo(request);
    }

    public void signRequest(@NonNull HttpRequest request) {
        attachTo(request);
    }

    public void attachTo(@NonNull HttpRequest request) {
        request.setHeader(HEADER_X_REQUESTED_WITH, BuildConfig.APPLICATION_ID);
    }

    // params: platform, version and, when set, the impersonated fan
    public void sign(@NonNull Params params) {
        addParams(params);
    }

    public void signParams(@NonNull Params params) {
        addParams(params);
    }

    public void addParams(@NonNull Params params) {
        params.put(PARAM_PLATFORM, Platform.getConfiguration().getPlatformType().getTypeStr());
        params.put(PARAM_VERSION, Platform.getConfiguration().getVersionCode());
        // A null or empty username leaves the param out entirely.
        if (mImpersonation != null && !mImpersonation.isEmpty()) {
            params.put(PARAM_IMPERSONATE_FAN, mImpersonation);
        }
    }

    // the same for a body that is sent as a map
    public void sign(@NonNull Map<String, Object> params) {
        addParams(params);
    }

    public void addParams(@NonNull Map<String, Object> params) {
        params.put(PARAM_PLATFORM, Platform.getConfiguration().getPlatformType().getTypeStr());
        params.put(PARAM_VERSION, Platform.getConfiguration().getVersionCode());
        if (mImpersonation != null && !mImpersonation.isEmpty()) {
            params.put(PARAM_IMPERSONATE_FAN, mImpersonation);
        }
    }
}
