/*
 * Runs the login and signup screens as a small state machine. The mState value records which
 * screen is showing. Each transition asks the view coordinator for a screen, keeps the returned
 * view and registers this presenter on it. User actions call the login and signup controllers,
 * which return promises whose listeners run on the main thread. Their results move the flow
 * between fan login, fan signup, artist-account linking, private artist signup and email
 * verification. Values such as the signup email, password and artist account to link are carried
 * between screens in fields. finish() ends the flow according to the post-auth target chosen by
 * the setGoTo* calls. init must run before any view callback, and teardown sets a flag that most
 * entry points and listeners check before touching views.
 */
package com.mivevex.android.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.mivevex.android.auth.exception.NetworkNotAvailableException;
import com.mivevex.android.auth.exception.PostSignupBioSyncFailedException;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.root.BootstrapControllerInterface;
import com.mivevex.android.settings.BioController;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.auth.data.CheckEmailResponse;
import com.mivevex.tellato.auth.data.CheckLoginAccount;
import com.mivevex.tellato.auth.data.CheckLoginResponse;
import com.mivevex.tellato.auth.data.FanSignupResponse;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.ui.Debouncer;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;
import com.mivevex.shared.util.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AuthPresenter implements AuthContract.Presenter {
    private final NetworkState mNetworkStateController;
    private final SignupController mSignupController;
    private final LoginController mLoginController;
    private final BootstrapControllerInterface mBootstrapController;
    private final BioController mBioController;
    private AuthContract.ViewCoordinator mCoordinator;

    /**
     * Starts at -1, the same value as STATE_INIT, so neither "already in this state" check in
     * setLaunchedForSignup matches on the first call and one of its two transitions always
     * happens.
     */
    private @State int mState = -1;
    private String mSignupEmail; // Filled in from welcome screen, then an attribute of the signup or login screen
    /**
     * Comes from the first account of a check-login response or from the user's pick in the
     * account selector. The three-argument doSignup passes its user id, or -1 while this is null.
     */
    private CheckLoginAccount mArtistAccountToLink;

    private @GotoAfter int mGotoAfter = GOTO_PREVIOUS_AFTER; // Which screen to transition to after signup/login
    private boolean mTosAccepted; // If the TOS was accepted; signup is blocked until it is

    private String mSignupVerifiedEmail; // In case the signup email domain validation returns successfully
    private String mSignupToken;  // In case the signup email domain validation returns successfully
    private String mSignupTokenSig;  // In case the signup email domain validation returns successfully
    /**
     * Set only when setLaunchedForSignup actually makes a transition. It is forwarded unchanged to
     * the regular signup call but not to the private signup call.
     */
    private String mSignupSignature;  // Signature handed in when the login/signup flow was launched

    private char mGotoTalreviaType; // If we should have the app go to a talrevia once it's done logging in
    /**
     * Read together with the type in finish() to ask the collection whether this item is present.
     */
    private long mGotoTalreviaId;
    /**
     * Forwarded to the coordinator only when the item is found in the collection.
     */
    private boolean mGotoTalreviaAutoplay;

    // Cached settings for the signup flow
    private String mSignupPassword;
    /**
     * Read by the debounced callback when it fires, not when it is triggered. After a burst of
     * typing, only the latest value is checked.
     */
    private String mSignupUsername;
    /**
     * Created in init, so signupUsernameChanged depends on init having run. teardown drops it.
     */
    private Debouncer mSignupUsernameDebouncer;

    // Stable references to the views so they retain their listeners
    private AuthContract.LoginView mLoginView;
    /**
     * The other view fields below are replaced whenever the coordinator shows a new screen of that
     * kind, and all of them are nulled in teardown.
     */
    private AuthContract.SignupView mSignupView;
    private AuthContract.ArtistSignupMessageView mMessageView;
    private AuthContract.EmailVerificationView mEmailVerificationView;
    private AuthContract.ArtistSignupView mSignupArtistView;

    // If the login is done... tell the view coordinator to do the right thing
    private boolean mFinished;

    // Forcibly finishes the flow if the user is logged in but the flow hasn't completed after a timeout
    private Handler mFinishHandler;
    /**
     * One instance per presenter, so removeCallbacks in startFinishTimeout can cancel the copy
     * posted earlier before posting again.
     */
    private Runnable mFinishRunnable = new FinishRunnable(this);

    private static final int GOTO_LANDING_AFTER = 0; // Go to just the landing screen
    private static final int GOTO_TALREVIA_AFTER = 1; // Go to the talrevia screen, or the collection screen if it isn't in the collection
    private static final int GOTO_COLLECTION_AFTER = 2; // Just go to the collection screen
    private static final int GOTO_PREVIOUS_AFTER = 3; // Just go back to whatever screen was previously underneath

    /**
     * Matches the initial value of mState.
     */
    private static final int STATE_INIT = -1;
    private static final int STATE_LOGIN = 0; // Showing the primary login screen
    private static final int STATE_SIGNUP = 1; // Showing the primary signup screen (of which there is only one)
    private static final int STATE_SIGNUP_ARTIST_EMAIL = 2; // Showing a dialog explaining the signup email was used for an artist
    private static final int STATE_SIGNUP_ARTIST_EMAIL_MULTI_ACCOUNT = 3;   // Showing selector to pick between multiple artist accounts
                                                                            // with an email
    private static final int STATE_EMAIL_VERIFICATION = 4; // Showing a screen informing the user to check their inbox for an email verification token
    private static final int STATE_LOGIN_ARTIST_EMAIL = 5; // Showing a dialog explaining that the signup email was used for an artist
    private static final int STATE_LOGIN_ARTIST_EMAIL_MULTI_ACCOUNT = 6;   // Showing selector to pick between multiple artist accounts
                                                                           // with an email
    private static final int STATE_SIGNUP_ARTIST_EMAIL_GET_USERNAME = 7; // Showing the secondary Signup screen with band-specific content
    private static final int STATE_SIGNUP_PRIVATE_ARTIST_MESSAGE = 8; // Showing dialog explaining CSP
    private static final int STATE_SIGNUP_PRIVATE_ARTIST = 9; // Showing CSP creation form

    /**
     * Source retention means these annotations only inform lint and annotation checks. Nothing
     * enforces the allowed values at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GOTO_LANDING_AFTER, GOTO_TALREVIA_AFTER, GOTO_COLLECTION_AFTER, GOTO_PREVIOUS_AFTER})
    @interface GotoAfter {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_INIT, STATE_LOGIN, STATE_SIGNUP, STATE_SIGNUP_ARTIST_EMAIL, STATE_SIGNUP_ARTIST_EMAIL_MULTI_ACCOUNT,
             STATE_EMAIL_VERIFICATION, STATE_LOGIN_ARTIST_EMAIL, STATE_LOGIN_ARTIST_EMAIL_MULTI_ACCOUNT,
             STATE_SIGNUP_ARTIST_EMAIL_GET_USERNAME, STATE_SIGNUP_PRIVATE_ARTIST_MESSAGE, STATE_SIGNUP_PRIVATE_ARTIST})
    @interface State {}

    /**
     * Only read in finish(), and only when the target is the collection and the flow ended on the
     * login screen.
     */
    private boolean mCameFromFeed = false;

    /**
     * Cleared again by init, so a torn-down presenter can be initialised with a new coordinator.
     */
    private boolean mIsTornDown;
    
    /**
     * Only the collaborators are stored here. There is no coordinator or view until init is
     * called.
     */
    AuthPresenter(NetworkState networkStateController, LoginController loginController, SignupController signupController,
                  BootstrapControllerInterface bootstrapController, BioController bioController) {
        mNetworkStateController = networkStateController;
        mSignupController = signupController;
        mLoginController = loginController;
        mBootstrapController = bootstrapController;
        mBioController = bioController;
    }

    /**
     * A new debouncer is built on every call, so a re-initialised presenter does not reuse the one
     * dropped by teardown.
     */
    @Override
    public void init(AuthContract.ViewCoordinator viewCoordinator) {
        mIsTornDown = false;
        mCoordinator = viewCoordinator;
        mSignupUsernameDebouncer = new Debouncer(500, new SignupUsernameDebouncerCallback(this));
    }

    /**
     * Any finish runnable already posted stays queued, but when it runs, finish() returns early
     * because the flag set here is checked first.
     */
    @Override
    public void teardown() {
        mIsTornDown = true;
        mSignupUsernameDebouncer = null;
        mCoordinator = null;
        mLoginView = null;
        mSignupView = null;
        mMessageView = null;
        mEmailVerificationView = null;
        mSignupArtistView = null;
        mFinishHandler = null;
    }

    private boolean isTornDown() {
        return mIsTornDown;
    }

    /**
     * Each branch fires only if the flow is not already in its target state. For example, from -1
     * with false it shows login. A second call with false while in STATE_LOGIN changes nothing,
     * including the stored signature.
     */
    @Override @UiThread
    public void setLaunchedForSignup(boolean launchedForSignup, String email, String signature) {
        if (isTornDown()) {
            return;
        }

        if (mState != STATE_LOGIN && !launchedForSignup) {
            // Transition to login
            mLoginView = mCoordinator.showLogin(false, email);
            mLoginView.setPresenter(this);
            mSignupSignature = signature;
            mState = STATE_LOGIN;

        } else if (mState != STATE_SIGNUP && launchedForSignup) {
            // Transition to signup
            mSignupView = mCoordinator.showSignup(false, email, null);
            mSignupView.setPresenter(this);
            mSignupSignature = signature;
            mState = STATE_SIGNUP;
        }
    }

    /**
     * Passing false does nothing, and a repeat call while the message is already showing does not
     * show it again.
     */
    @Override @UiThread
    public void setLaunchedForPrivateSignup(boolean launchedForPrivateSignup) {
        if (isTornDown()) {
            return;
        }
    
        if (mState != STATE_SIGNUP_PRIVATE_ARTIST_MESSAGE && launchedForPrivateSignup) {
            // We're signing up for a CSP, show the initial dialog
            mMessageView = mCoordinator.showArtistSignupMessage(false);
            mMessageView.setPresenter(this);
            mState = STATE_SIGNUP_PRIVATE_ARTIST_MESSAGE;
        }
    }

    /**
     * These values are used by doSignup only when the email being signed up equals this email,
     * ignoring case.
     */
    @Override
    public void setSignupVerified(String email, String token, String tokenSignature) {
        mSignupVerifiedEmail = email;
        mSignupToken = token;
        mSignupTokenSig = tokenSignature;
    }

    @Override
    public void setGoToLandingAfter() {
        mGotoAfter = GOTO_LANDING_AFTER;
    }

    @Override
    public void setGoToCollectionAfter() {
        mGotoAfter = GOTO_COLLECTION_AFTER;
    }

    @Override
    public void setGoToTalreviaAfter(char talreviaType, long talreviaId, boolean autoPlay) {
        mGotoAfter = GOTO_TALREVIA_AFTER;
        mGotoTalreviaType = talreviaType;
        mGotoTalreviaId = talreviaId;
        mGotoTalreviaAutoplay = autoPlay;
    }

    @Override
    public void setCameFromFeed() {
        mCameFromFeed = true;
    }

    /**
     * Primes the bootstrap controller only once at least 3 characters are typed. It touches no
     * view, so there is no teardown check.
     */
    @Override
    public void loginUsernameEmailChanged(String usernameEmail) {
        if (usernameEmail != null && usernameEmail.length() >= 3) {
            mBootstrapController.prime(usernameEmail);
        }
    }

    @Override
    public void loginPasswordChanged(String passwordSoFar) {
        if (isTornDown()) {
            return;
        }
        // The login button is enabled exactly when the password field is non-empty.
        mLoginView.setLoginEnabled(!TextUtils.isEmpty(passwordSoFar));
    }

    /**
     * Checks connectivity first. Then it checks the credentials to learn which account kinds
     * exist, and only does a full login when a fan account is present.
     */
    @Override @UiThread
    public void doLogin(@NonNull final String username, @NonNull final String password, @Nullable final String authCode) {
        if (isTornDown()) {
            return;
        }
        if (!mNetworkStateController.isConnected()) {
            mLoginView.showError("network not available", new NetworkNotAvailableException());
            return;
        }

        // Treats an empty code like a missing one, so the login call receives either a real code
        // or null.
        final String authCodeToUse = TextUtils.isEmpty(authCode) ? null : authCode;
        
        mLoginView.showLoggingIn(true);
        BCLog.loginLog.i("Logging in.");

        mLoginController.checkLoginCredentials(username, password)
            .then(new Promise.MainThreadThenPromiseListener<CheckLoginResponse, Void>() {
                @Override
                public Promise<Void> thenMain(CheckLoginResponse response) {
                    // The timeout is started before the login request. If that request leaves the
                    // user logged in but its done listener never finishes the flow, the posted
                    // runnable finishes it 30000 later.
                    if (response.hasFanAccount()) {
                        // Fully log in
                        startFinishTimeout();
                        return mLoginController.login(username, password, authCodeToUse).done(new Promise.MainThreadDoneListener<Void>() {
                            @Override
                            public void onPromiseDoneMain(Void data) {
                                BCLog.loginLog.i("Login complete.");
                                finish();
                            }
                        });
                    } else {
                        if (isTornDown()) {
                            return new Promise<Void>().resolve(null);
                        }
                        // No fan account, but artist accounts share these credentials. The first
                        // account's email and the typed password are stashed so the artist signup
                        // form can be prefilled from them later.
                        if (!response.getAccounts().isEmpty()) {
                            mSignupEmail = response.getAccounts().get(0).getEmail();
                            mSignupPassword = password;
                            mArtistAccountToLink = response.getAccounts().get(0);

                            // Stash the email and show the artist signup message
                            mMessageView = mCoordinator.showArtistSignupMessage(true);
                            mMessageView.setPresenter(AuthPresenter.this);
    
                            List<ArtistAccountOption> accountOptions = ArtistAccountOption.fromCheckLoginResponse(response);
                            mMessageView.setArtistAccountOptions(accountOptions);
                            mState = STATE_SIGNUP_ARTIST_EMAIL;
                            return new Promise<Void>().resolve(null);
                        } else {
                            if (PatternUtils.isEmailAddress(username)) {
                                mSignupEmail = username;
                            } else {
                                mSignupEmail = null;
                            }
                            mLoginView.showNoFanExistsWithCredentials(true);
                            mLoginView.showLoggingIn(false);
                            return new Promise<Void>().resolve(null);
                        }
                    }
                }
            }).error(new Promise.MainThreadErrorListener() {
                @Override
                public void onPromiseErrorMain(String errorMessage, Throwable error) {
                    // teardown nulls mLoginView, so this null check also covers errors that arrive
                    // after teardown.
                    if (mLoginView == null) {
                        BCLog.loginLog.e(error, "Heard error during login flow (AuthPresenter#doLogin), but login view was null.");
                    } else {
                        mLoginView.showLoggingIn(false);
        
                        // A missing two-factor code is not shown as an error. It reveals the code
                        // field, so the user can call doLogin again with a code.
                        if (error instanceof Login.LoginException &&
                                ((Login.LoginException)error).getType() ==
                                        Login.LoginExceptionType.MissingAuthCode) {
                            mLoginView.showAuthCodeField(true);
                        } else {
                            mLoginView.showError(errorMessage, error);
                        }
                    }
                }
            });
    }

    /**
     * Both signup forms are updated because either one may be the form currently on screen.
     */
    @Override @UiThread
    public void tosAcceptanceChanged(boolean accepted) {
        if (isTornDown()) {
            return;
        }
        mTosAccepted = accepted;
        if (mSignupView != null) {
            mSignupView.setSignupEnabled(accepted);
        }
        if (mSignupArtistView != null) {
            mSignupArtistView.setSignupEnabled(accepted);
        }
    }

    /**
     * -1 is the "no linked artist account" value that the four-argument overload tests with
     * artistAccountId < 0.
     */
    @Override @UiThread
    public void doSignup(@NonNull final String email, @NonNull final String password, @NonNull String username) {
        doSignup(email, password, username, mArtistAccountToLink == null ? -1 : mArtistAccountToLink.getUserId());
    }

    @Override @UiThread
    public void doSignup(@NonNull final String email, @NonNull final String password, @NonNull String username, long artistAccountId) {
        if (isTornDown()) {
            return;
        }
        // The artist and private-artist forms report through mSignupArtistView, and every other
        // state uses the main signup form. The captured view is also the one the listeners below
        // update.
        final AuthContract.SignupView signupView = (mState == STATE_SIGNUP_ARTIST_EMAIL_GET_USERNAME ||
                                                    mState == STATE_SIGNUP_PRIVATE_ARTIST)
                ? mSignupArtistView
                : mSignupView;
        signupView.hideErrors();

        // Terms acceptance is checked before any field, so a form with bad fields still reports
        // only the terms error first.
        if (!mTosAccepted) {
            signupView.showError("must accept terms", new ValidationError("not accepted", "tos"));
            return;
        }

        // The artist and CSP forms don't take an email and password here
        if (mState != STATE_SIGNUP_ARTIST_EMAIL_GET_USERNAME &&
                mState != STATE_SIGNUP_PRIVATE_ARTIST) {
            // Simple validations of fields. The server has perfect rules but let's not waste a roundtrip.
            if (!PatternUtils.isEmailAddress(email)) {
                signupView.showError("invalid email", new ValidationError("invalid", "email"));
                return;
            }
            if (!PatternUtils.isPasswordSufficient(password)) {
                signupView.showError("invalid password", new ValidationError("invalid", "password"));
                return;
            }
        }
        // Unlike email and password, the username is validated in every state.
        if (!PatternUtils.isUsernameValid(username)) {
            signupView.showError("invalid username", new ValidationError("invalid", "username"));
            return;
        }

        // For example, in STATE_SIGNUP_ARTIST_EMAIL with id -1, the credentials are re-checked
        // first. That check may call back into this method with a real account id, or with -1
        // after resetting the state to STATE_SIGNUP, which no longer matches this condition.
        if (artistAccountId < 0 // No linked artist account
                && (mState == STATE_SIGNUP_ARTIST_EMAIL_GET_USERNAME
                    || mState == STATE_SIGNUP_ARTIST_EMAIL
                    || mState == STATE_SIGNUP_ARTIST_EMAIL_MULTI_ACCOUNT)) {
            checkLoginForArtistSignup(email, password, username);
            return;
        }

        signupView.showSigningUp(true);

        Promise<FanSignupResponse> signupPromise;
        // The private artist signup sends only the email and username. No password, signature or
        // token is included.
        if (mState == STATE_SIGNUP_PRIVATE_ARTIST) {
            signupPromise = mSignupController.privateSignup(email, username);
        } else {
            signupPromise = mSignupController.signup(email,
                    password,
                    username,
                    artistAccountId,
                    mSignupSignature,
                    email.equalsIgnoreCase(mSignupVerifiedEmail) ? mSignupToken : null,
                    email.equalsIgnoreCase(mSignupVerifiedEmail) ? mSignupTokenSig : null);
        }

        signupPromise.done(new Promise.MainThreadDoneListener<FanSignupResponse>() {
                        @Override
                        public void onPromiseDoneMain(FanSignupResponse data) {
                            onFanSignupResponse(email, data);
                        }
                    })
                    .error(new Promise.MainThreadErrorListener() {
                        @Override
                        public void onPromiseErrorMain(String errorMessage, Throwable error) {
                            if (isTornDown()) {
                                return;
                            }
                            // Best effort for the bio upload
                            // If that fails, still continue as signed up. Now logged in
                            if (mSignupController.getSignupResponse() != null
                                    && mLoginController.isLoggedIn()) {
                                BCLog.defaultLog.e(error, "Upload of bio/banner image or bio details failed in post-signup:", errorMessage);
                                FanSignupResponse response = mSignupController.getSignupResponse();
                                mCoordinator.showTransientError(new PostSignupBioSyncFailedException(error));
                                onFanSignupResponse(email, response);
                            } else {
                                // Signup failed
                                if (error instanceof GsonRequest.GsonErrorResponseException) {
                                    GsonRequest.GsonErrorResponseException e = (GsonRequest.GsonErrorResponseException) error;
                                    if (e.getResponse() != null && e.getResponse().getValidationErrors() != null) {
                                        signupView.showValidationErrors(e.getResponse().getValidationErrors());
                                        return;
                                    }
                                }

                                signupView.showError(errorMessage, error);
                            }
                        }
                    }).always(new Promise.MainThreadAlwaysListener() {
                        @Override
                        public void onFinishedMain() {
                            if (isTornDown()) {
                                return;
                            }
                            // Clears the progress indicator on the same form that showed it, even
                            // if the state changed meanwhile.
                            signupView.showSigningUp(false);
                        }
                    });
    }

    /**
     * Always works on the main signup form. It re-checks the credentials to decide between a plain
     * fan signup, linking the single matching artist account, or offering a choice between several
     * accounts.
     */
    private void checkLoginForArtistSignup(String email, String password, final String username) {
        if (isTornDown()) {
            return;
        }

        mSignupView.showSigningUp(true);
        // A one-element array lets the done listener record a flag that the always listener reads
        // later, since anonymous classes can only capture effectively final locals.
        final boolean[] signupContinued = new boolean[1];
        mLoginController.checkLoginCredentials(email, password)
                .done(new Promise.MainThreadDoneListener<CheckLoginResponse>() {
                    @Override public void onPromiseDoneMain(CheckLoginResponse data) {
                        if (isTornDown()) {
                            return;
                        }

                        mSignupView.hideErrors();
                        // The state is reset to STATE_SIGNUP before calling back into doSignup
                        // with -1, so doSignup takes its plain signup path instead of returning
                        // here.
                        if (data.getAccounts().isEmpty()) {
                            BCLog.defaultLog.i("checkLoginForArtistSignup found no accounts after checkLoginCredentials");
                            // Didn't find an email in conflict after all, just show the fan signup button again
                            mSignupView.showBandExistsWithEmail(false, false);
                            mSignupView.showUsernameAsUrl(false); // Just looks nicer as I'm typing the email, distracting otherwise
                            mState = STATE_SIGNUP;
                            mArtistAccountToLink = null;
                            // Continue with the regular signup call
                            doSignup(email, password, username, -1);
                        } else {
                            // Found (in some form) the conflicting email. Show the
                            // artist signup UI, forgoing the email + password inputs
                            mSignupView.hidePossibleArtistAccounts();
                            if (data.getAccounts().size() == 1) {
                                BCLog.defaultLog.i("checkLoginForArtistSignup found one artist account");
                                mArtistAccountToLink = data.getAccounts().get(0);
                                mSignupView.setArtistAccountToLink(ArtistAccountOption.fromCheckLoginResponse(data).get(0));
                                // Continue with the regular signup call. Outside the artist form's
                                // state it shows its progress on this same form and hides it when
                                // done, so the listener below leaves it alone.
                                signupContinued[0] = mState != STATE_SIGNUP_ARTIST_EMAIL_GET_USERNAME;
                                doSignup(email, password, username, data.getAccounts().get(0).getUserId());
                            } else {
                                // The first account is only a default. A pick in the selector
                                // replaces it through signupArtistAccountSelected, and the next
                                // three-argument doSignup sends that account's id.
                                BCLog.defaultLog.i("checkLoginForArtistSignup found data.getAccounts().size() =", data.getAccounts().size());
                                mArtistAccountToLink = data.getAccounts().get(0);
                                mSignupView.showPossibleArtistAccounts(ArtistAccountOption.fromCheckLoginResponse(data));
                            }
                        }
                    }
                })
                .error(new Promise.MainThreadErrorListener() {
                    @Override public void onPromiseErrorMain(String errorMessage, Throwable error) {
                        if (isTornDown()) {
                            return;
                        }
                        // Clear out the possible account shortcuts and show the error
                        mSignupView.hidePossibleArtistAccounts();
                        // Only server validation errors are shown here. Any other failure just
                        // ends with the progress indicator hidden by the always listener.
                        List<ValidationError> errors = new ArrayList<>(0);
                        if (error instanceof GsonRequest.GsonErrorResponseException) {
                            GsonRequest.GsonErrorResponseException e = (GsonRequest.GsonErrorResponseException) error;
                            if (e.getResponse() != null && e.getResponse().getValidationErrors() != null) {
                                errors = e.getResponse().getValidationErrors();
                            }
                        }

                        if (!errors.isEmpty()) {
                            mSignupView.showValidationErrors(errors);
                        }
                    }
                }).always(new Promise.MainThreadAlwaysListener() {
                    @Override public void onFinishedMain() {
                        if (isTornDown() || signupContinued[0]) {
                            return;
                        }
                        mSignupView.showSigningUp(false);
                    }
                });
    }

    /**
     * When verification is required, the flow stays open on the verification screen and ends from
     * verificationGotItClicked. Otherwise it finishes at once.
     */
    private void onFanSignupResponse(String email, FanSignupResponse cmd) {
        if (isTornDown()) {
            return;
        }

        if (cmd.requiresVerification()) {
            mEmailVerificationView = mCoordinator.showEmailVerification(email);
            mEmailVerificationView.setPresenter(this);

            mState = STATE_EMAIL_VERIFICATION;
        } else {
            finish();
        }
    }

    @Override
    public void verificationGotItClicked() {
        finish();
    }

    @Override
    public void onLoginViewStarted(AuthContract.LoginView loginView) {
        // The flag lives on the login controller, so the music plays only the first time any login
        // view starts, not each time this screen reappears.
        if (!mLoginController.hasPlayedLoginMusic()) {
            loginView.startElevatorMusic();
            mLoginController.setHasPlayedLoginMusic(true);
        }
    }

    @Override
    public void onLoginViewStopped(AuthContract.LoginView loginView) {
        // Stops with false here, while finish() stops with true and passes the method's result on
        // to the coordinator.
        loginView.stopElevatorMusic(false);
    }


    @Override @UiThread
    public void showSignupFromLogin() {
        if (isTornDown()) {
            return;
        }
        // Passes true as the first argument, where the launch-time transition in
        // setLaunchedForSignup passes false.
        mSignupView = mCoordinator.showSignup(true, null, null);
        mSignupView.setPresenter(this);
        mState = STATE_SIGNUP;
    }

    @Override @UiThread
    public void showLoginFromSignup() {
        if (isTornDown()) {
            return;
        }
        mLoginView = mCoordinator.showLogin(true, null);
        mLoginView.setPresenter(this);
        mState = STATE_LOGIN;
    }

    @Override @UiThread
    public void signupEmailChanged(String usernameOrEmail) {
        if (isTornDown()) {
            return;
        }
        // Any artist-account shortcuts from an earlier email are hidden on every edit, before the
        // new email is checked.
        mSignupView.hideErrors();
        mSignupEmail = usernameOrEmail;
        mSignupView.hidePossibleArtistAccounts();
        // Clearing the field resets all band-email state at once, without a network check.
        if (TextUtils.isEmpty(usernameOrEmail)) {
            // Reset the band-email-specific signup state
            mState = STATE_SIGNUP;
            mArtistAccountToLink = null;
            mSignupView.showFanExistsWithEmail(false);
            mSignupView.showBandExistsWithEmail(false, false);
            mSignupView.showUsernameAsUrl(false);
        } else {
            mLoginController.checkIfEmailInUse(usernameOrEmail)
                    .done(new Promise.MainThreadDoneListener<CheckEmailResponse>() {
                        @Override
                        public void onPromiseDoneMain(CheckEmailResponse data) {
                            if (isTornDown()) {
                                return;
                            }
                            // Only a band email without a fan account switches to the artist signup state
                            if (data.isFan() || !data.isBandMember()) {
                                mArtistAccountToLink = null;
                                mState = STATE_SIGNUP;
                            } else {
                                mState = STATE_SIGNUP_ARTIST_EMAIL;
                            }
                            // For example, a response with fan=false, bandMember=true and
                            // label=true shows the band message with its label flag and shows the
                            // username as a URL.
                            mSignupView.showFanExistsWithEmail(data.isFan());
                            mSignupView.showBandExistsWithEmail(!data.isFan() && data.isBandMember(), data.isLabel());
                            mSignupView.showUsernameAsUrl(!data.isFan() && data.isBandMember());
                        }
                    });
        }
    }

    @Override @UiThread
    public void signupPasswordChanged(String passwordSoFar) {
        // Kept so onArtistMessageCreate can prefill the artist form.
        mSignupPassword = passwordSoFar;
    }

    @Override @UiThread
    public void signupUsernameChanged(String usernameSoFar) {
        mSignupUsername = usernameSoFar;
        // Only restarts the debouncer. The username is checked later in
        // SignupUsernameDebouncerCallback.
        mSignupUsernameDebouncer.trigger();
    }

    /**
     * Holds the presenter weakly, so a pending debounced run does not keep a discarded presenter
     * alive.
     */
    private static class SignupUsernameDebouncerCallback implements Runnable {
        private final WeakReference<AuthPresenter> mPresenter;

        SignupUsernameDebouncerCallback(AuthPresenter presenter) {
            mPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void run() {
            AuthPresenter presenter = mPresenter.get();
            if (presenter == null || presenter.isTornDown() || TextUtils.isEmpty(presenter.mSignupUsername)) {
                return;
            }

            // Debounce and make sure the value is even sane (length/valid characters)
            String username = presenter.mSignupUsername;
            // Names shorter than 3 characters are not checked at all, the same threshold used for
            // priming in loginUsernameEmailChanged.
            if (username.length() < 3) {
                return;
            }

            // This mapping differs from doSignup's. Only STATE_SIGNUP and
            // STATE_SIGNUP_ARTIST_EMAIL use the main form, and every other state reports to the
            // artist form.
            final AuthContract.SignupView view = (presenter.mState == STATE_SIGNUP || presenter.mState == STATE_SIGNUP_ARTIST_EMAIL)
                    ? presenter.mSignupView
                    : presenter.mSignupArtistView;

            // Make sure it's valid
            if (!PatternUtils.isUsernameValid(username)) {
                view.showValidationErrors(Collections.singletonList(new ValidationError("invalid", "username")));
            } else {
                // Finally check the API to see if the name is taken
                presenter.mSignupController.isUsernameAvailable(username).done(new Promise.MainThreadDoneListener<Boolean>() {
                    @Override @UiThread
                    public void onPromiseDoneMain(Boolean data) {
                        if (data) {
                            view.hideErrors();
                        } else {
                            view.showValidationErrors(Collections.singletonList(new ValidationError("duplicate", "username")));
                        }
                    }
                });
            }
        }
    }

    @Override @UiThread
    public void onFanExistsDialogLoginChosen() {
        if (isTornDown()) {
            return;
        }
        // Prefills login with the stashed signup email and primes the bootstrap controller with
        // it, the same way as typing it in.
        mLoginView = mCoordinator.showLogin(true, mSignupEmail);
        mBootstrapController.prime(mSignupEmail);
        mLoginView.setPresenter(this);
        mState = STATE_LOGIN;
    }

    @Override @UiThread
    public void onFanDoesntExistSignupChosen() {
        if (isTornDown()) {
            return;
        }
        // The stashed email may be null when the login attempt used a name that did not look like
        // an email.
        mSignupView = mCoordinator.showSignup(true, mSignupEmail, null);
        mSignupView.setPresenter(this);
        mArtistAccountToLink = null;
        mState = STATE_SIGNUP;
    }

    @Override @UiThread
    public void signupArtistAccountSelected(ArtistAccountOption item) {
        // Overrides the default first account, so the next three-argument doSignup links this one.
        mArtistAccountToLink = item.getAccount();
    }

    @Override @UiThread
    public void onArtistMessageLogOut() {
        if (isTornDown()) {
            return;
        }
        // Logs out only when a session exists, then starts over with an empty signup form and no
        // cached email, password, username or artist account.
        if (mLoginController.isLoggedIn()) {
            mLoginController.logout(false);
        }

        // Pop error screen or maybe rest of signup backstack
        mCoordinator.clearBackStack();
        mSignupView = mCoordinator.showSignup(true, null, null);
        mSignupEmail = null;
        mSignupPassword = null;
        mSignupUsername = null;
        mSignupView.setPresenter(this);
        mArtistAccountToLink = null;
        mState = STATE_SIGNUP;
    }

    @Override @UiThread @SuppressWarnings("WrongConstant")
    public void onArtistMessageCreate() {
        if (isTornDown()) {
            return;
        }
        // In the private-signup flow, the form is prefilled from the bio controller's primary
        // email instead of the stashed signup email.
        if (mState == STATE_SIGNUP_PRIVATE_ARTIST_MESSAGE) {
            // Create the user's CSP
            mSignupArtistView = mCoordinator.showSignupPrivateFan(true, mBioController.getPrimaryEmail());
            mSignupArtistView.setPresenter(this);
            mState = STATE_SIGNUP_PRIVATE_ARTIST;
        } else {
            // A missing account is only logged, and the artist form is still shown with null.
            if (mArtistAccountToLink == null) {
                BCLog.defaultLog.e(new NullPointerException("artist account to link was null"),
                                   "AuthPresenter.onArtistMessageCreate saw null check login info for artist with email:", mSignupEmail,
                                   "and username:", mSignupUsername);
            }
            mSignupArtistView = mCoordinator.showSignupArtist(true, mSignupEmail, mSignupPassword, mSignupUsername,
                                                              mArtistAccountToLink);
            mSignupArtistView.setPresenter(this);
            mState = STATE_SIGNUP_ARTIST_EMAIL_GET_USERNAME;
        }
    }

    /**
     * Holds the presenter weakly. It finishes the flow only if the login controller reports a
     * logged-in user when the timeout fires.
     */
    private static class FinishRunnable implements Runnable {
        private final WeakReference<AuthPresenter> mPresenter;

        FinishRunnable(AuthPresenter presenter) {
            mPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void run() {
            AuthPresenter presenter = mPresenter.get();
            if (presenter != null && LoginController.loggedIn()) {
                BCLog.loginLog.i("Login timed out... finishing.");
                presenter.finish();
            }
        }
    }

    private void finish() {
        // Guarded so a completed login and the timeout runnable cannot both route the user. The
        // flag is set before any coordinator call.
        if (mFinished || mCoordinator == null || isTornDown()) {
            return;
        }
        // Set this so we don't send off multiple finish calls
        // if the flow completes before the finish handler timeout
        mFinished = true;
        // Only the login screen plays music, so other states always pass false to the coordinator.
        boolean dinged = false;
        if (mState == STATE_LOGIN && mLoginView != null) {
            dinged = mLoginView.stopElevatorMusic(true);
        }

        if (mGotoAfter == GOTO_COLLECTION_AFTER) {
            // For example, an app opened from the feed by a user with no collection items returns
            // to the feed after login instead of showing an empty collection.
            if (mCameFromFeed && mState == STATE_LOGIN && !Controllers.collection().hasCollectionItems()) {
                // When opening the app from the feed for a user without collection items,
                // just pop back to the feed after login
                mCoordinator.finish(dinged);
            } else {
                mCoordinator.showCollectionAndFinish(dinged);
            }
        } else if (mGotoAfter == GOTO_TALREVIA_AFTER) {
            // A talrevia that is not in the collection falls back to the collection screen.
            if (Controllers.collection().isInCollection(mGotoTalreviaType, mGotoTalreviaId)) {
                // Talrevia is in the collection, show it
                mCoordinator.showTalreviaAndFinish(dinged, mGotoTalreviaType, mGotoTalreviaId, mGotoTalreviaAutoplay);
            } else {
                // Talrevia not in collection, just show the collection
                mCoordinator.showCollectionAndFinish(dinged);
            }
        } else {
            mCoordinator.finish(dinged);
        }
    }

    /**
     * The handler is created lazily on the main looper and rebuilt after teardown has dropped it.
     * Removing the callback before posting keeps at most one runnable pending, and each call
     * restarts the 30000 delay.
     */
    private void startFinishTimeout() {
        if (mFinishHandler == null) {
            mFinishHandler = new Handler(Looper.getMainLooper());
        }

        // All these events get called on the main thread,
        // so just remove/re-apply a timeout to finish
        // the auth view when the handler is called
        mFinishHandler.removeCallbacks(mFinishRunnable);
        mFinishHandler.postDelayed(mFinishRunnable, 30000L);
    }
}
