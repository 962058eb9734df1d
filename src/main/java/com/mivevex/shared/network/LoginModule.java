/*
 * Builds the OAuth requests for logging in, refreshing a token and revoking it, plus a
 * password-reset request, all created through the shared API as GsonRequests. The three OAuth
 * calls send form fields, hide their parameters and add the client ID and secret from the API
 * last. The reset call sends a JSON object instead. Each method returns the request unsent, for
 * the caller to run.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.platform.Platform;
import com.google.gson.reflect.TypeToken;
import com.google.j2objc.annotations.Weak;

import java.util.Date;

public class LoginModule {
  public static class LoginResponse extends GsonRequest.GsonResponse {
    public String accessToken;
    public String tokenType;
    public String refreshToken;
    public long expiresIn;

    public static final long DEFAULT_EXPIRES_IN = 3600;

    /**
     * Adds the token lifetime in seconds to the current time, using DEFAULT_EXPIRES_IN (3600) when
     * expiresIn is zero or negative. For example, expiresIn 7200 gives now plus 7,200,000 ms. The
     * multiplication is done in long because expiresIn is a long.
     */
    public Date getExpirationDate() {
      long lifetimeInSeconds = this.expiresIn <= 0 ? DEFAULT_EXPIRES_IN : this.expiresIn;
      return new Date(new Date().getTime() + lifetimeInSeconds * 1000);
    }
  }

  @Weak
  private API mAPI;

  public LoginModule(API api) {
    mAPI = api;
  }

  @NonNull
  public GsonRequest<LoginResponse> oauthLogin(@NonNull String username, @NonNull String password,
                                               @Nullable String authCode, boolean identityIsUserID) {
    GsonRequest<LoginResponse> request = mAPI.makeGSONRequest("oauth_login", TypeToken.get(LoginResponse.class));
    request.setHideParams(true);
    // Retries are off for the password grant. The refresh request below leaves the request's
    // default.
    request.setRetryEnabled(false);
    HttpRequest.Params params = request.sendFormParams();
    params.put("grant_type", "password");
    params.put("username", username);
    params.put("password", password);
    // authcode is added only when given, and username_is_user_id only when true; otherwise the
    // fields are left out rather than sent as null or false.
    if (authCode != null) {
      params.put("authcode", authCode);
    }
    if (identityIsUserID) {
      params.put("username_is_user_id", true);
    }

    params.put("client_id", mAPI.getClientID());
    params.put("client_secret", mAPI.getClientSecret());

    return request;
  }

  @NonNull
  public GsonRequest<LoginResponse> oauthTokenRefresh(String refreshToken) {
    GsonRequest<LoginResponse> request = mAPI.makeGSONRequest("oauth_token", TypeToken.get(LoginResponse.class));
    request.setHideParams(true);
    HttpRequest.Params params = request.sendFormParams();
    params.put("grant_type", "refresh_token");
    params.put("refresh_token", refreshToken);

    params.put("client_id", mAPI.getClientID());
    params.put("client_secret", mAPI.getClientSecret());

    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> oauthLogout(String refreshToken) {
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("oauth_revoke", TypeToken.get(GsonRequest.GsonResponse.class));
    request.setHideParams(true);
    HttpRequest.Params params = request.sendFormParams();
    // Revoking sends no grant_type, only the refresh token and the client credentials.
    params.put("refresh_token", refreshToken);

    params.put("client_id", mAPI.getClientID());
    params.put("client_secret", mAPI.getClientSecret());

    return request;
  }

  @NonNull
  public GsonRequest<GsonRequest.GsonResponse> forgotPassword(@NonNull String username) {
    String[] preferredLocales = Platform.getLocalization().getPreferredLocales();
    GsonRequest<GsonRequest.GsonResponse> request = mAPI.makeGSONRequest("api/artistapp/1/forgot_password", TypeToken.get(GsonRequest.GsonResponse.class));
    request.setRetryEnabled(false);
    // Unlike the OAuth calls, this request sends a JSON object with the preferred locales and does
    // not hide its parameters.
    request.sendGsonParams(new ForgotPasswordParams(username, preferredLocales));
    return request;
  }

  /**
   * The fields have no getters; they are read only when the object is serialized into the request
   * body.
   */
  private static class ForgotPasswordParams {
    private final String mUsernameOrEmail;
    private final String[] mLocales;

    private ForgotPasswordParams(String usernameOrEmail, String[] locales) {
      mUsernameOrEmail = usernameOrEmail;
      mLocales = locales;
    }
  }
}
