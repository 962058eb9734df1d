/*
 * Implements AccountApi over HTTP. Each method builds a request through Apis.root() for a path
 * under API_PATH and attaches a JSON body when the endpoint takes parameters. It then runs the
 * request asynchronously and returns its Promise. Responses are parsed into Gson response classes,
 * and some are then mapped to simpler results such as a Boolean or Void. The boolean passed to
 * createStandardGsonRequest is false for fanSignup, checkLogin and checkEmail, and true for
 * privateFanSignup, checkActivation and resendActivationEmail.
 */
package com.mivevex.android.auth.network;

import android.support.annotation.Nullable;

import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.network.AsyncGsonRequest;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.user.data.CheckEmailResponse;
import com.mivevex.tellato.user.data.CheckLoginResponse;
import com.mivevex.tellato.user.data.FanSignupResponse;
import com.mivevex.tellato.polling.data.CheckActivationResponse;
import com.mivevex.generated.Apis;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.util.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkedAccountApi implements AccountApi {
    @Override
    public Promise<FanSignupResponse> fanSignup(final String email,
                                                final String password,
                                                final String username,
                                                @Nullable final Long userId,
                                                @Nullable final String emailSignature,
                                                @Nullable final String signupToken,
                                                @Nullable final String signupTokenSig,
                                                final AuthReferrer referrer) {
        // The path resolves to /api/mobile/21/fan_signup.
        GsonRequest<FanSignupResponse> request = Apis.root().createStandardGsonRequest(
                FanSignupResponse.class,
                API_PATH + "fan_signup",
                false);
        // The map is Object-valued because user_id is a Long and verified is an int; JSONObject
        // serializes each value by its type.
        Map<String, Object> params = new HashMap<>();
        // Platform is always the literal a, the same as in privateFanSignup.
        params.put("platform", "a");
        params.put("email", email);
        params.put("password", password);
        params.put("username", username);

        if (userId != null) {
            params.put("user_id", userId);
        }

        if (emailSignature != null) {
            params.put("email_sig", emailSignature);
        }

        // Token and signature are sent only as a pair. If either is null, neither is sent and
        // verified is omitted; for example, a token with a null signature adds nothing.
        if (signupToken != null && signupTokenSig != null) {
            params.put("signup_token", signupToken);
            params.put("tsig", signupTokenSig);
            params.put("verified", 1);
        }

        // from is added only when the referrer's API value is non-empty. referrer itself must be
        // non-null, or this call throws a NullPointerException.
        if (!TextUtils.isEmpty(referrer.getApiValue())) {
            params.put("from", referrer.getApiValue());
        }

        request.sendJsonParams(new JSONObject(params));
        return AsyncGsonRequest.execute(request);
    }

    @Override
    public Promise<Boolean> isUsernameAvailable(String username) {
        // Unlike the other calls, this uses makeStandardRequest with a plain parameter map,
        // receives raw JSON and then maps it to a Boolean.
        return Apis.root().makeStandardRequest(API_PATH + "check_username",
                false,
                Collections.singletonMap("username", username))
                .map(new Promise.Transformer<JSONObject, Boolean>() {
                    @Override
                    public Boolean transform(JSONObject data) {
                        // Availability is read from the available field through JSONUtils.isTruthy
                        // instead of a parsed response class.
                        return JSONUtils.isTruthy(data, "available");
                    }
                });
    }

    @Override
    public Promise<CheckLoginResponse> checkLogin(String email, String password) {
        GsonRequest<CheckLoginResponse> request =
                Apis.root().createStandardGsonRequest(CheckLoginResponse.class,
                        API_PATH + "check_login",
                        false);

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        request.sendJsonParams(new JSONObject(params));
        return AsyncGsonRequest.execute(request);
    }

    @Override
    public Promise<CheckEmailResponse> checkEmail(String email) {
        GsonRequest<CheckEmailResponse> request =
                Apis.root().createStandardGsonRequest(CheckEmailResponse.class,
                        API_PATH + "check_email",
                        false);

        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        request.sendJsonParams(new JSONObject(params));
        return AsyncGsonRequest.execute(request);
    }

    @Override
    public Promise<FanSignupResponse> privateFanSignup(final String email,
                                                       final String username,
                                                       final AuthReferrer referrer) {
        // Takes no password, unlike fanSignup, and passes true as the request flag.
        GsonRequest<FanSignupResponse> request = Apis.root().createStandardGsonRequest(
                FanSignupResponse.class,
                API_PATH + "private_fan_signup",
                true);
        Map<String, Object> params = new HashMap<>();
        params.put("platform", "a");
        params.put("email", email);
        params.put("username", username);

        if (!TextUtils.isEmpty(referrer.getApiValue())) {
            params.put("from", referrer.getApiValue());
        }

        request.sendJsonParams(new JSONObject(params));
        return AsyncGsonRequest.execute(request);
    }

    @Override
    public Promise<Boolean> checkActivation() {
        // No body is attached; the request carries only the endpoint path.
        GsonRequest<CheckActivationResponse> request =
                Apis.root().createStandardGsonRequest(CheckActivationResponse.class,
                        API_PATH + "check_activation",
                        true);
        // Callers receive only the activated flag, not the whole CheckActivationResponse.
        return AsyncGsonRequest.execute(request).map(new Promise.Transformer<CheckActivationResponse, Boolean>() {
            @Override
            public Boolean transform(CheckActivationResponse data) {
                return data.isActivated();
            }
        });
    }

    @Override
    public Promise<Void> resendActivationEmail(String email) {
        GsonRequest<FanActivationResendResponse> request =
                Apis.root().createStandardGsonRequest(FanActivationResendResponse.class,
                        API_PATH + "resend_fan_activation_email",
                        true);
        // singletonMap yields a one-entry map, from which JSONObject builds the body {"email":
        // ...}.
        request.sendJsonParams(new JSONObject(Collections.singletonMap("email", email)));
        // The parsed response is discarded, and success is signalled by the Promise resolving with
        // null.
        return AsyncGsonRequest.execute(request).map(new Promise.Transformer<FanActivationResendResponse, Void>() {
            @Override
            public Void transform(FanActivationResendResponse data) {
                return null;
            }
        });
    }

    /**
     * Shared prefix for every endpoint path. For example, API_PATH + "check_email" gives
     * /api/mobile/21/check_email.
     */
    public static final String API_PATH = "/api/mobile/21/";

    /**
     * Empty subclass so the resend response can be parsed as a typed GsonResponse even though its
     * content goes unused.
     */
    public static class FanActivationResendResponse extends GsonRequest.GsonResponse {
    }
}
