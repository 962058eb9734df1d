/*
 * Returns configured requests for fan account endpoints under a base path. Each method gets a
 * GsonRequest from the inherited createRequest, naming the endpoint and the response class, and
 * then attaches a POST body or GET params. Each also sets per-endpoint flags: OAuth, tracking,
 * parameter logging or proof of work. The methods that build a HashMap<String, Object> body, and
 * primeFan with its Params, hand those to FanRequestSigner.sign only after every field is in
 * place. The methods use literal field names rather than the static key strings.
 */
package app.user;

import com.mivevex.tellato.TellaToAPI;
import com.mivevex.tellato.user.data.CheckActivationResponse;
import com.mivevex.tellato.user.data.CheckEmailResponse;
import com.mivevex.tellato.user.data.CheckLoginResponse;
import com.mivevex.tellato.user.data.CheckUsernameResponse;
import com.mivevex.tellato.user.data.DeleteAccountResponse;
import com.mivevex.tellato.user.data.FanSignupResponse;
import com.mivevex.tellato.user.data.ForgotPasswordResponse;
import com.mivevex.tellato.user.data.ResendActivationEmailResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.Params;

import auth.FanRequestSigner;

import java.util.HashMap;

public class FanAccountApi extends TellaToAPI {

    /**
     * Error code strings exposed as shared static values for callers to compare with.
     */
    public static String incorrectError = "incorrect";
    public static String invalidError = "invalid";
    public static String notAcceptedError = "not accepted";
    public static String duplicateError = "duplicate";
    public static String existingFanError = "existing_fan";
    public static String alreadyFanError = "already_a_fan";
    public static String fanLinkedEmailError = "fan_already_linked_email";

    // These are the names of dictionary fields for params to the interface calls.
    public static String emailKey = "email";
    public static String passwordKey = "password";
    public static String tosKey = "tos";
    public static String usernameKey = "username";

    /**
     * Shared instance bound to the /api/mobile base path and created when the class loads. The
     * public constructor still allows instances with other base paths.
     */
    public static FanAccountApi instance = new FanAccountApi("/api/mobile");

    public static FanAccountApi getInstance() {
        return instance;
    }

    public FanAccountApi(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Sends no body, so the account being checked is identified only through OAuth.
     */
    public GsonRequest<CheckActivationResponse> checkActivation() {
        GsonRequest<CheckActivationResponse> request = createRequest("check_activation", CheckActivationResponse.class);
        request.setUseOAuth(true);

        return request;
    }

    public GsonRequest<CheckEmailResponse> checkEmail(String email) {
        GsonRequest<CheckEmailResponse> request = createRequest("check_email", CheckEmailResponse.class);
        HashMap<String, String> body = new HashMap<>(1);
        body.put("email", email);
        request.usePostGsonParams(body);
        request.setTracked(true);

        return request;
    }

    /**
     * Among these methods, checkLogin alone enables proof of work. Like fanSignup it also logs
     * parameters, which here include the password.
     */
    public GsonRequest<CheckLoginResponse> checkLogin(String email, String password) {
        GsonRequest<CheckLoginResponse> request = createRequest("check_login",CheckLoginResponse.class);
        request.setLogParams(true);
        HashMap<String, String> body = new HashMap<>(2);
        body.put("email", email);
        body.put("password", password);
        request.usePostGsonParams(body);
        request.setTracked(true);
        request.setUsesProofOfWork(true);

        return request;
    }

    /**
     * The only check method that sets neither tracking nor OAuth.
     */
    public GsonRequest<CheckUsernameResponse> checkUsername(String username) {
        GsonRequest<CheckUsernameResponse> request = createRequest("check_username", CheckUsernameResponse.class);
        HashMap<String, String> body = new HashMap<>(1);
        body.put("username", username);
        request.usePostGsonParams(body);

        return request;
    }

    public GsonRequest<DeleteAccountResponse> deleteAccount() {
        GsonRequest<DeleteAccountResponse> request = createRequest("delete_fan_account", DeleteAccountResponse.class);
        request.setUseOAuth(true);

        return request;
    }

    /**
     * email, password and username are always sent. user_id, email_sig and from are added only
     * when non-null. signup_token, tsig and verified=1 are added only as a group, when both
     * signupToken and tsig are non-null. For example, a token with a null tsig sends none of the
     * three.
     */
    public GsonRequest<FanSignupResponse> fanSignup(String email, String password, String username, Long userId, String emailSig,
                                                    String signupToken, String tsig, String from) {
        GsonRequest<FanSignupResponse> request = createRequest("fan_signup", FanSignupResponse.class);
        request.setLogParams(true);
        HashMap<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("username", username);

        if (userId != null) {
            body.put("user_id", userId);
        }

        if (emailSig != null) {
            body.put("email_sig", emailSig);
        }

        if (signupToken != null && tsig != null) {
            body.put("signup_token", signupToken);
            body.put("tsig", tsig);
            body.put("verified", "1");
        }

        if (from != null) {
            body.put("from", from);
        }

        // Signing comes after every optional field has been added, so the signer sees the complete
        // body.
        FanRequestSigner.getInstance().sign(body);
        request.usePostGsonParams(body);
        request.setTracked(true);

        return request;
    }

    /**
     * Signed and tracked but sent without OAuth. The map is sized for three entries although only
     * one field is added before signing.
     */
    public GsonRequest<ForgotPasswordResponse> forgotPassword(String usernameOrEmail) {
        GsonRequest<ForgotPasswordResponse> request = createRequest("forgot_password", ForgotPasswordResponse.class);
        HashMap<String, Object> body = new HashMap<>(3);
        body.put("username_or_email", usernameOrEmail);
        FanRequestSigner.getInstance().sign(body);
        request.usePostGsonParams(body);
        request.setTracked(true);

        return request;
    }

    /**
     * The one GET endpoint here: username_or_email goes into query Params, and that Params object
     * is signed instead of a body map.
     */
    public GsonRequest<EmptyResponse> primeFan(String usernameOrEmail) {
        GsonRequest<EmptyResponse> request = createRequest("prime", EmptyResponse.class);
        Params params = request.useGetParams();
        params.put("username_or_email", usernameOrEmail);
        FanRequestSigner.getInstance().sign(params);
        request.setTracked(true);

        return request;
    }

    /**
     * Signed like fanSignup but without a password, and also sent with OAuth.
     */
    public GsonRequest<FanSignupResponse> privateFanSignup(String email, String username) {
        GsonRequest<FanSignupResponse> request = createRequest("private_fan_signup", FanSignupResponse.class);
        HashMap<String, Object> body = new HashMap<>(4);
        body.put("email", email);
        body.put("username", username);
        FanRequestSigner.getInstance().sign(body);
        request.usePostGsonParams(body);
        request.setTracked(true);
        request.setUseOAuth(true);

        return request;
    }

    /**
     * Neither signed nor tracked, so the account is identified only through OAuth.
     */
    public GsonRequest<ResendActivationEmailResponse> resendActivationEmail(String email) {
        GsonRequest<ResendActivationEmailResponse> request = createRequest("resend_fan_activation_email", ResendActivationEmailResponse.class);
        HashMap<String, String> body = new HashMap<>(1);
        body.put("email", email);
        request.usePostGsonParams(body);
        request.setUseOAuth(true);

        return request;
    }
}
