/*
 * Signs up fans through the account API, either with email and password or by turning a private
 * fan into a full one, and runs the follow-up work as a promise chain. The standard path stores
 * the response, sets email verification from whether the user is new, logs in, refetches bootstrap
 * data and runs the bio post-signup sync. The private path refetches bootstrap data and asks
 * SyncController to refresh tokens instead of logging in. Both paths record a sign-up analytics
 * event, run the login gate's pending after-signup action and send a SignedUpEvent to the login
 * and app observables. The latest response is shared state guarded by mSignupResponseLock, and the
 * referrer must be set before signup for it to reach the request.
 */
package com.mivevex.android.auth;

import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.event.SignedUpEvent;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.auth.model.AuthReferrer;
import app.collection.CollectionController;
import com.mivevex.android.root.BootstrapControllerInterface;
import app.settings.BioController;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.user.data.CheckUsernameResponse;
import com.mivevex.tellato.user.data.FanSignupResponse;
import com.mivevex.tellato.user.data.ResendActivationEmailResponse;
import api.Controllers;
import app.auth.LoginController;
import app.network.GsonRequests;
import app.sync.SyncController;
import app.user.FanAccountApi;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.List;
import java.util.Locale;
import java.util.Observable;

public class SignupController {
    /**
     * Guards mSignupResponse, which promise callbacks write and getSignupResponse and the chain's
     * map steps read.
     */
    private final Object mSignupResponseLock = new Object();
    /**
     * Volatile so that a referrer set on one thread is seen when signup reads it on another. It
     * starts at AuthReferrer.NONE, so signup always has a value to call getApiValue on unless a
     * caller sets null.
     */
    private volatile AuthReferrer mSignupReferrer = AuthReferrer.NONE;
    /**
     * Latest signup response from either path. It is null until the first response arrives, and
     * each later signup overwrites it.
     */
    private FanSignupResponse mSignupResponse;
    /**
     * Observables that receive the SignedUpEvent after a successful signup, together with mAppObs.
     */
    private final Observable mLoginObs;
    private final Observable mAppObs;
    private final LoginController mLogin;
    private final BootstrapControllerInterface mBootstrap;
    private final LoginRequiredController mLoginRequired;
    private final BioController mBioController;
    private final CollectionController mCollectionController;

    /**
     * Takes every collaborator from the caller, so tests can supply their own.
     */
    public SignupController(Observable loginObs,
                            Observable appObs,
                            LoginController loginController,
                            BootstrapControllerInterface bootstrapController,
                            LoginRequiredController loginRequiredController,
                            BioController bioController,
                            CollectionController collectionController) {
        mLoginObs = loginObs;
        mAppObs = appObs;
        mLogin = loginController;
        mBootstrap = bootstrapController;
        mLoginRequired = loginRequiredController;
        mBioController = bioController;
        mCollectionController = collectionController;
    }

    /**
     * Default wiring. The login gate from Controllers serves as the LoginRequiredController.
     */
    public SignupController() {
        this(LoginController.observable,
             TellaTo.appEvents,
             new LoginController(),
             Controllers.getBootstrapController(),
             Controllers.getLoginGate(),
             Controllers.getBioController(),
             Controllers.getCollectionController());
    }

    /**
     * Only signup sends this referrer. privateSignup does not use it.
     */
    public void setSignupReferrer(AuthReferrer signupReferrer) {
        mSignupReferrer = signupReferrer;
    }

    /**
     * Returns null if no signup response has arrived yet.
     */
    public FanSignupResponse getSignupResponse() {
        synchronized (mSignupResponseLock) {
            return mSignupResponse;
        }
    }

    /**
     * A pending after-login action supplies the message itself. Without one, a non-null
     * accountOption selects the "label" string resource and a null one selects the plain
     * paragraphs resource.
     */
    @Nullable
    public CharSequence getArtistSignupMessage(@Nullable ArtistAccountOption accountOption) {
        AfterLoginAction loginAction = Controllers.getLoginGate().getAfterAction();
        return loginAction != null
                ? loginAction.getArtistSignupMessage(accountOption)
                : accountOption != null
                    ? TellaTo.getInstance()
                                       .getString(R.string.signup_artist_message_paragraphs_label)
                    : TellaTo.getInstance()
                                       .getString(R.string.signup_artist_message_paragraphs);
    }

    /**
     * Standard signup will signup a user with an email and password. On success, it fetches bootstrap data,
     * the user's wishlist, collection and whatever else is required.
     */
    public Promise<FanSignupResponse> signup(final String email,
                                             final String password,
                                             final String username,
                                             final long fanId,
                                             String emailSignature,
                                             @Nullable String signupToken,
                                             @Nullable String signupTokenSig) {
        // Resets the post-auth bio prompt flag before the request, so the prompt can show again
        // after this signup.
        Controllers.getBioController().setShowedPostAuthBioPrompt(false);
        // A fanId of zero or less is sent as null. For example, fanId 0 sends no id, and the later
        // login goes by email rather than by user id.
        return GsonRequests.execute(FanAccountApi.getInstance().fanSignup(email,
                                        password,
                                        username,
                                        fanId <= 0 ? null : fanId,
                                        emailSignature,
                                        signupToken,
                                        signupTokenSig,
                                        mSignupReferrer.getApiValue()))
                .then(new Promise.Chainer<FanSignupResponse, Void>() {
                    @Override
                    public Promise<Void> chain(FanSignupResponse resp) {
                       // Stored under the lock so that getSignupResponse and the final map step
                       // read the same response.
                       synchronized(mSignupResponseLock) {
                           mSignupResponse = resp;
                       }
                       Controllers.getBioController().setSuggestedName(resp.getSuggestedPublicName());
                       // A new user starts unverified. An existing user's email counts as
                       // verified.
                       mLoginRequired.setEmailVerified(!resp.isNewUser());
                       // Marks bootstrap data stale so the fetch in the next step loads the
                       // signed-up fan's data rather than treating it as already fetched.
                       mBootstrap.setHasBeenFetched(false);
                       // The email serves as the username when no positive fanId was given.
                       // Otherwise the login uses the fan id with the same password.
                       return fanId <= 0 ? mLogin.loginWithUsername(email, password, null)
                                         : mLogin.loginWithUserId(fanId, password, null);
                    }
                })
                .then(new Promise.Chainer<Void, Boolean>() {
                    @Override
                    public Promise<Boolean> chain(Void unused) {
                        // This promise is resolved only from the completion listener, so this step
                        // always resolves true once the fetch ends, whatever the fetch's outcome.
                        final Promise<Boolean> result = new Promise<>();
                        // The new fan's bootstrap first, so the bio sync starts from the profile it
                        // stores. A failed fetch does not fail the signup either.
                        mBootstrap.fetchBootstrapData()
                                      .addCompletionListener(new Promise.CompletionListener() {
                                          @Override
                                          public void onComplete() {
                                              result.resolve(true);
                                          }
                                      });
                        return result;
                    }
                })
                .then(new Promise.Chainer<Boolean, Void>() {
                    @Override
                    public Promise<Void> chain(Boolean unused) {
                        final Promise<Void> result = new Promise<>();
                        // The bio sync result is ignored. The chain goes on whether it succeeded or
                        // failed.
                        mBioController.doPostSignupSync()
                                  .addCompletionListener(new Promise.CompletionListener() {
                                      @Override
                                      public void onComplete() {
                                          // Resolving on completion means a failed bio sync never
                                          // reaches the failure listener below.
                                          result.resolve(null);
                                      }
                                  });
                        return result;
                    }
                })
                .then(new Promise.Chainer<Void, Void>() {
                    @Override
                    public Promise<Void> chain(Void unused) {
                        // Resolves at once, so this step adds no wait to the chain.
                        final Promise<Void> result = new Promise<>();
                        // The login above has the SyncController bootstrap and sync the
                        // wishlist and collection already.
                        result.resolve(null);
                        return result;
                    }
                })
                .map(new Promise.Transformer<Void, FanSignupResponse>() {
                    @Override
                    public FanSignupResponse transform(Void unused) {
                        // The earlier steps pass only Void or Boolean, so the response is read
                        // back from the field, under the lock.
                        synchronized (mSignupResponseLock) {
                            return mSignupResponse;
                        }
                    }
                })
                .addSuccessListener(new Promise.SuccessListener<FanSignupResponse>() {
                    @Override
                    public void onSuccess(FanSignupResponse signupResponse) {
                        // Records a successful standard signup for analytics.
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                                        .putMethod("standard")
                                                        .putSuccess(true));
                        // Runs and clears the pending after-signup action. If one existed, it
                        // marks the freebie action used, and it always resets the changed-email
                        // flag.
                        Controllers.getLoginGate().processAfterSignupActions();
                        // The event carries the entered username and email and whether the server
                        // says verification is still needed.
                        SignedUpEvent evt = new SignedUpEvent(username, email, signupResponse.requiresVerification());
                        mLoginObs.notifyObservers(evt);
                        mAppObs.notifyObservers(evt);
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String errString, Throwable err) {
                        // Any failure from the request, login or map steps ends up here. Failures
                        // of the bootstrap fetch and bio sync steps are absorbed above.
                        BCLog.LOGIN_LOG.errorException(err, "Error along the signup chain in SignupController.");
                        // Builds a failure event with the local time and the error text. With a
                        // null err, the error attribute is a single space.
                        SignUpEvent evt = new SignUpEvent()
                                .putMethod("standard")
                                .putSuccess(false)
                                .putCustomAttribute("error_time",
                                                    DateUtils.formatDateTime(
                                                            TellaTo.getInstance(),
                                                            System.currentTimeMillis(),
                                                            DateUtils.FORMAT_SHOW_TIME))
                                .putCustomAttribute("error",
                                                    (err != null ? err.getMessage() : "") + " " + (err != null
                                                                                ? err.toString()
                                                                                : ""));
                        // Server error responses also add the error, its message and the HTTP
                        // code. The code is -1 when the exception holds no request.
                        if (err instanceof GsonErrorResponseException) {
                            GsonErrorResponseException gerr = (GsonErrorResponseException) err;
                            evt.putCustomAttribute("gson_error_response",
                                                    String.format(Locale.US,
                                                                  "error: %s, "
                                                                    + "message: %s, "
                                                                    + "code: %d",
                                                                   gerr.getError(),
                                                                   gerr.getErrorMessage(),
                                                                   gerr.request != null
                                                                     ? gerr.request
                                                                         .responseCode
                                                                     : -1));
                        }
                        Answers.getInstance().logSignUp(evt);
                        // Refetches bootstrap data after any failure, since the chain may have
                        // stopped after the data was marked stale. The result is not awaited.
                        mBootstrap.fetchBootstrapData();
                    }
                });
    }

    /**
     * Converts a private fan using only email and username. There is no password, referrer or
     * login here, and any follow-up action comes from the login gate's pending after-signup
     * action.
     */
    public Promise<FanSignupResponse> privateSignup(final String email, final String username) {
        return GsonRequests.execute(FanAccountApi.getInstance().privateFanSignup(email, username))
                            .then(new Promise.Chainer<FanSignupResponse, Void>() {
                                @Override
                                public Promise<Void> chain(FanSignupResponse resp) {
                                    synchronized (mSignupResponseLock) {
                                        mSignupResponse = resp;
                                    }
                                    // Marks bootstrap data stale, then refetches it so the
                                    // converted account's data replaces the private fan's.
                                    mBootstrap.setHasBeenFetched(false);
                                    final Promise<Void> result = new Promise<>();
                                    mBootstrap.fetchBootstrapData()
                                              .addCompletionListener(new Promise.CompletionListener() {
                                                  @Override
                                                  public void onComplete() {
                                                      // Resolves when the fetch completes, whether or not
                                                      // it succeeded, so a failed fetch does not fail the
                                                      // conversion.
                                                      result.resolve(null);
                                                  }
                                  });
                                  return result;
                                }
                            })
                            .then(new Promise.Chainer<Void, Void>() {
                                @Override
                                public Promise<Void>
                                chain(Void v) {
                                    // No login here, so the SyncController is asked to bootstrap
                                    // and sync the wishlist and collection again.
                                    SyncController.getInstance().refreshTokens();
                                    // Resolves as soon as the refresh is requested, without
                                    // waiting for it to finish.
                                    return new Promise<Void>().resolve(null);
                                }
                            })
                            .map(new Promise.Transformer<Void, FanSignupResponse>() {
                                @Override
                                                    public FanSignupResponse transform(Void unused) {
                                                        synchronized (mSignupResponseLock) {
                                                            return mSignupResponse;
                                                        }
                                }
                            })
                            .addSuccessListener(new Promise.SuccessListener<FanSignupResponse>() {
                                @Override
                                public void onSuccess(FanSignupResponse signupResponse) {
                                    Answers.getInstance().logSignUp(new SignUpEvent()
                                                                    .putMethod("private-conversion")
                                                                    .putSuccess(true));
                                    // Stores the same response again. The map step returned the
                                    // stored value, so the field is unchanged unless another
                                    // signup wrote it in between.
                                    synchronized (mSignupResponseLock) {
                                        mSignupResponse = signupResponse;
                                    }
                                    // Sets the suggested public name and clears the private flag.
                                    // Under default wiring, loginRequired then stops sending this
                                    // fan to the private signup flow.
                                    Controllers.getBioController().setSuggestedName(signupResponse.getSuggestedPublicName());
                                    Controllers.getBioController().setPrivate(false);
                                    // Runs the pending after-signup action and resets the
                                    // changed-email flag, as on the standard path.
                                    Controllers.getLoginGate().processAfterSignupActions();
                                    SignedUpEvent evt = new SignedUpEvent(username, email, signupResponse.requiresVerification());
                                    mLoginObs.notifyObservers(evt);
                                    mAppObs.notifyObservers(evt);
                                }
                            })
                            .addFailureListener(new Promise.FailureListener() {
                                @Override
                                public void onFailure(String errString, Throwable err) {
                                    // Records the failure with the same attributes as the standard
                                    // path. Unlike that path, it neither logs the exception nor
                                    // refetches bootstrap data.
                                    SignUpEvent evt = new SignUpEvent()
                                            .putMethod("private-conversion")
                                            .putSuccess(false)
                                            .putCustomAttribute("error_time",
                                                                DateUtils.formatDateTime(
                                                                        TellaTo.getInstance(),
                                                                        System.currentTimeMillis(),
                                                                        DateUtils.FORMAT_SHOW_TIME))
                                            .putCustomAttribute("error",
                                                                (err != null ? err.getMessage() : "") + " " + (err != null
                                                                                            ? err.toString()
                                                                                            : ""));
                                    // Adds the server's error, message and HTTP code, or -1 when
                                    // the exception has no request.
                                    if (err instanceof GsonErrorResponseException) {
                                        GsonErrorResponseException gerr = (GsonErrorResponseException) err;
                                        evt.putCustomAttribute("gson_error_response",
                                                String.format(Locale.US,
                                                              "error: %s, "
                                                                      + "message: %s, "
                                                                      + "code: %d",
                                                              gerr.getError(),
                                                              gerr.getErrorMessage(),
                                                              gerr.request != null
                                                                      ? gerr.request
                                                                      .responseCode
                                                                      : -1));
                                    }
                                    Answers.getInstance().logSignUp(evt);
                                }
                            });
    }

    /**
     * Resolves to the server's availability answer for the username.
     */
    public Promise<Boolean> isUsernameAvailable(String username) {
        return GsonRequests.execute(FanAccountApi.getInstance().checkUsername(username))
                .map(new Promise.Transformer<CheckUsernameResponse, Boolean>() {
                    @Override
                    public Boolean transform(CheckUsernameResponse response) {
                        return response.isAvailable();
                    }
                });
    }

    public Promise<Void> resendActivationEmail(String email) {
        // The changed-email flag is set before the request is sent, so it stays true even if the
        // request fails. processAfterSignupActions clears it later.
        Controllers.getLoginGate().setHasChangedEmail(true);
        return GsonRequests.execute(FanAccountApi.getInstance().resendActivationEmail(email))
                .map(new Promise.Transformer<ResendActivationEmailResponse, Void>() {
                    @Override
                    public Void transform(ResendActivationEmailResponse response) {
                        // The response body is discarded. Callers learn only whether the request
                        // succeeded or failed.
                        return null;
                    }
                });
    }
}
