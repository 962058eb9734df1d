package com.mivevex.tellato;

import android.support.annotation.NonNull;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;
import auth.FanRequestSigner;

import java.util.Locale;

/**
 * Base class for all tellato api modules. Handles version injection.
 */
public abstract class BaseFanApiModule {
    protected static final int DEFAULT_VERSION = 21;

    private final API mParent;
    private final String mBaseUrl;

    // common api path for the host these api modules are relative to
    public BaseFanApiModule(API parent, String baseUrl) {
        mParent = parent;
        mBaseUrl = baseUrl;
    }

    // subclasses may override this to use a different api version
    protected int getVersion() {
        return DEFAULT_VERSION;
    }

    protected <T extends ErrorResponse> GsonRequest<T> makeGSONRequest(@NonNull String urlEndpoint, @NonNull Class<T> responseClass) {
        return makeGSONRequest(mBaseUrl, urlEndpoint, responseClass);
    }

    protected <T extends ErrorResponse> GsonRequest<T> makeGSONRequest(@NonNull String baseUrl, @NonNull String urlEndpoint, @NonNull Class<T> responseClass) {
        if (baseUrl.endsWith("/")) {
            throw new IllegalArgumentException("baseUrl must not end with a slash");
        }
        if (urlEndpoint.startsWith("/")) {
            throw new IllegalArgumentException("urlEndpoint must not start with a slash");
        }

        // getVersion() is called for each request, so a subclass override changes every URL it
        // builds. Locale.ENGLISH keeps the version digits ASCII.
        GsonRequest<T> req = mParent.makeGSONRequest(
                String.format(Locale.ENGLISH, "%s/%d/%s", baseUrl, getVersion(), urlEndpoint),
                TypeToken.get(responseClass));

        // The requested-with header comes from whichever signer is active when the request is
        // built.
        FanRequestSigner.getInstance().sign(req);

        return req;
    }

}
