/*
 * Builds unsent requests for account recovery, the OAuth password, refresh and revoke flows, and
 * two hello endpoints. The OAuth calls post form fields with the client id and secret added last,
 * while recovery and hello calls post JSON bodies. The OAuth and recovery requests turn on
 * parameter logging, and the hello requests turn OAuth off.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.platform.Platform;
import com.google.gson.reflect.TypeToken;

import app.download.ErrorResponse;

import java.util.Collections;

import org.json.JSONObject;

public class LoginModule {
    private API mAPI;
    public LoginModule(API api) {
        this.mAPI = api;
    }

    public static class ForgotPasswordParams {
        private final String mUsernameOrEmail;
        private final String[] mLocales;
        private ForgotPasswordParams(String x, String[] y) {
            this.mUsernameOrEmail = x;
            this.mLocales = y;
        }
    }
    /**
     * Sends every locale the localizer reports along with the name or email, serialized from
     * ForgotPasswordParams; the request is marked tracked and logs its parameters.
     */
    public GsonRequest<ErrorResponse> forgotPassword(String usernameOrEmail) {
        String[] locales = Platform.getLocalizer().getLocales();
        GsonRequest<ErrorResponse> result = mAPI.newRequest(
                "api/artistapp/2/forgot_password",
                TypeToken.get(ErrorResponse.class));
        result.setLogParams(true);
        result.setTracked(true);
        result.usePostGsonParams(new ForgotPasswordParams(usernameOrEmail, locales));
        return result;
    }

    /// OAUTH ///
    public GsonRequest<LoginResponse> oauthLogin(String username, String password, String authcode, boolean isByFanId) {
        // Password grant. authcode is added only when it is non-null, and username_is_user_id only
        // when isByFanId is true, so the field is left out instead of being sent as false.
        GsonRequest<LoginResponse> result = mAPI.newRequest(
                "oauth_login",
                TypeToken.get(LoginResponse.class));
        result.setLogParams(true);
        final Params params = result.usePostFormParams();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        if (authcode != null) {
            params.put("authcode", authcode);
        }
        if (isByFanId) {
            params.put("username_is_user_id", true);
        }
        params.put("client_id", mAPI.getClientId());
        params.put("client_secret", mAPI.getClientSecret());
        return result;
    }

    /**
     * Revokes by refresh token, not access token; the response carries only the common error
     * fields.
     */
    public GsonRequest<ErrorResponse> oauthLogout(String token) {
        GsonRequest<ErrorResponse> result = mAPI.newRequest(
                "oauth_revoke",
                TypeToken.get(ErrorResponse.class));
        result.setLogParams(true);
        final Params params = result.usePostFormParams();
        params.put("refresh_token", token);
        params.put("client_id", mAPI.getClientId());
        params.put("client_secret", mAPI.getClientSecret());
        return result;
    }

    /**
     * Refresh grant returning a new LoginResponse, whose expiry getExpirationDate measures from
     * the moment it is called.
     */
    public GsonRequest<LoginResponse> oauthTokenRefresh(String refreshToken) {
        GsonRequest<LoginResponse> result = mAPI.newRequest(
                "oauth_token",
                TypeToken.get(LoginResponse.class));
        result.setLogParams(true);
        final Params params = result.usePostFormParams();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        params.put("client_id", mAPI.getClientId());
        params.put("client_secret", mAPI.getClientSecret());
        return result;
    }

    /// HELLO ///
    public GsonRequest<HelloResponse> helloDm() {
        // Posts a fixed one-key JSON body and marks the request tracked; with OAuth off, no token
        // is attached.
        GsonRequest<HelloResponse> result = mAPI.newRequest(
                "api/mobile/24/hello_dm",
                TypeToken.get(HelloResponse.class));
        result.setTracked(true);
        result.usePostJsonParams(new JSONObject(Collections.singletonMap("fan_username", "foo")));
        result.setUseOAuth(false);
        return result;
    }

    public GsonRequest<HelloResponse> helloPoW() {
        // Same shape as helloDm, but flagged to use proof of work instead of tracking.
        GsonRequest<HelloResponse> result = mAPI.newRequest(
                "api/mobile/24/hello_pow",
                TypeToken.get(HelloResponse.class));
        result.setUsesProofOfWork(true);
        result.usePostJsonParams(new JSONObject(Collections.singletonMap("msg", "hello!")));
        result.setUseOAuth(false);
        return result;
    }
}
