package com.mivevex.tellato;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;

import java.util.Locale;

import auth.FanRequestSigner;

public abstract class TellaToAPI {

    public final String baseUrl;

    public TellaToAPI(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getVersion() {
        return 26;
    }

    /**
     * Joins the parts as base/version/endpoint, so base "b" and endpoint "e" give "b/26/e". The
     * slash checks stop a doubled slash. Locale.ENGLISH keeps the version in ASCII digits.
     */
    public String buildUrl(final String baseUrl, final String urlEndpoint) {
        if (baseUrl.endsWith("/")) {
            throw new IllegalArgumentException("baseUrl must not end with a slash");
        } else if (urlEndpoint.startsWith("/")) {
            throw new IllegalArgumentException("urlEndpoint must not start with a slash");
        }
        return String.format(Locale.ENGLISH, "%s/%d/%s", baseUrl, getVersion(), urlEndpoint);
    }

    /**
     * Builds a signed request for the given endpoint on the default base URL.
     *
     * @param urlEndpoint the endpoint to request
     * @param responseClass the expected ErrorResponse class to deserialize
     * @return a new request fetching JSON response data
     */
    public <T extends ErrorResponse> GsonRequest<T> createRequest(final String urlEndpoint, Class<T> responseClass) {
        return createRequestWithBaseUrl(baseUrl, urlEndpoint, responseClass);
    }

    public <T extends ErrorResponse> GsonRequest<T> createRequestWithBaseUrl(
            final String baseUrl, final String urlEndpoint, Class<T> responseClass) {
        String url = buildUrl(baseUrl, urlEndpoint);
        TypeToken<T> typeToken = TypeToken.get(responseClass);
        GsonRequest<T> request = API.getInstance().createGsonRequest(url, typeToken);
        // The request is signed before it is returned, so requests from both createRequest methods
        // arrive signed.
        FanRequestSigner.getInstance().sign(request);
        return request;
    }

    /**
     * For endpoints whose reply carries nothing beyond the ErrorResponse fields.
     */
    public static class EmptyResponse extends ErrorResponse {

    }
}
