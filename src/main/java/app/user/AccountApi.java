package app.user;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.user.data.DeleteAccountResponse;
import com.mivevex.tellato.user.data.ForgotPasswordResponse;

import app.network.GsonRequests;

/**
 * Account actions of the signed-in fan that report to a listener on the main thread.
 */
public class AccountApi {

    public static final AccountApi instance = new AccountApi();

    public static AccountApi getInstance() {
        return instance;
    }

    public interface AccountDeleteListener {
        void onDeleteAccountSucceeded();

        void onDeleteAccountFailed();
    }

    /**
     * Receives the response, or null and the failure (a GsonErrorResponseException for an error
     * response).
     */
    public interface ForgotPasswordCallback {
        void onResult(ForgotPasswordResponse response, Throwable exception);
    }

    /**
     * Deletes the signed-in fan's account; an error response counts as a failure.
     */
    public void deleteAccount(final AccountDeleteListener listener) {
        GsonRequests.execute(FanAccountApi.getInstance().deleteAccount())
            .addSuccessListener(new Promise.MainThreadSuccessListener<DeleteAccountResponse>() {
                @Override
                public void onSuccessOnMainThread(DeleteAccountResponse response) {
                    listener.onDeleteAccountSucceeded();
                }
            })
            .addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable cause) {
                    listener.onDeleteAccountFailed();
                }
            });
    }

    /**
     * Asks the server to send a password reset to the fan with this username or email.
     */
    public void forgotPassword(String usernameOrEmail, final ForgotPasswordCallback callback) {
        GsonRequests.execute(FanAccountApi.getInstance().forgotPassword(usernameOrEmail))
            .addSuccessListener(new Promise.MainThreadSuccessListener<ForgotPasswordResponse>() {
                @Override
                public void onSuccessOnMainThread(ForgotPasswordResponse response) {
                    callback.onResult(response, null);
                }
            })
            .addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable cause) {
                    callback.onResult(null, cause);
                }
            });
    }
}
