/*
 * Runs the sign-in and sign-up screens. View callbacks arrive as AuthPresenter calls. The
 * presenter validates the input, calls LoginController or SignupController, and on each
 * asynchronous reply swaps screens through the AuthScreenFactory. flowState records which screen
 * was built last and steers createAccount, back handling and the username check, while
 * linkedAccount, enteredEmail, password and username carry data from one screen to the next. Login
 * success, a signup without verification, a session reset and the login timeout all end in
 * proceedAfterAuth, which picks the next screen from nextAction and runs at most once per
 * instance.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import api.Controllers;
import platform.NetworkMonitor;
import app.input.DelayedTask;
import com.mivevex.android.auth.SignupController;
import com.mivevex.android.root.BootstrapController;
import app.settings.BioController;
import app.user.FanSession;
import app.user.FanAccountApi;
import com.mivevex.android.TellaTo;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.player.SharedMediaSession;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.user.data.CheckEmailResponse;
import com.mivevex.tellato.user.data.CheckLoginAccount;
import com.mivevex.tellato.user.data.CheckLoginResponse;
import com.mivevex.tellato.user.data.FanSignupResponse;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;
import com.mivevex.android.auth.exception.NetworkNotAvailableException;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthPresenterImpl implements AuthPresenter {
    // used if the login process is taking too long
    public Handler           timeoutHandler;
    /**
     * Built once per instance and holding the presenter weakly, so a pending timeout does not keep
     * it alive; scheduleTimeout removes it before posting it again.
     */
    public Runnable          timeoutRunnable = new LoginTimeoutTask(this);

    // controllers for logic
    public final  LoginController loginController;
    /**
     * Checked before any signup or login request, so an offline attempt fails on the form without
     * a request.
     */
    public final  NetworkMonitor   networkMonitor;
    public final SignupController      signupController;
    /**
     * Primed with an email by showEmailLogin and by onEmailTyped.
     */
    public final BootstrapController bootstrapController;
    /**
     * Supplies the primary email for the fresh artist signup form built in linkArtistAccount.
     */
    public final BioController bioController;

    //views and navigation
    public AuthScreenFactory viewFactory;
    /**
     * Each view is replaced whenever its screen is built again and nulled by teardown.
     */
    public LoginView         loginView;
    public VerificationView  verificationView;
    public SignupView        signupView;
    public ArtistSelectionView artistSelectionView;
    public ArtistSignupView  artistSignupView;
    // The form whose signup request is running, else null.
    private SignupView signupRunningView;

    /**
     * Read only by proceedAfterAuth. Value 2 (setNextActionSignup) leads to onboarding, and 1
     * (setPendingDownload) leads to the download or to onboarding. Any other value, including this
     * starting 3 and the 0 from resetNextAction, leads to the main screen.
     */
    public int nextAction = 3;

    /**
     * Set by forceSignupFlow and not cleared here; when nextAction is 2, a login from the login
     * state with an empty collection then goes to the main screen instead of onboarding.
     */
    public boolean signupForced = false;

    /**
     * Which screen the presenter built last; the artist states change which fields createAccount
     * checks and which form UsernameCheckTask reports to.
     */
    private static final int FLOW_STATE_NONE = -1;
    private static final int FLOW_STATE_LOGIN = 0;
    private static final int FLOW_STATE_SIGNUP = 1;
    private static final int FLOW_STATE_ARTIST_SELECTION_LOGIN = 2;
    private static final int FLOW_STATE_VERIFICATION = 3;
    private static final int FLOW_STATE_ARTIST_LINK = 4;
    private static final int FLOW_STATE_ARTIST_SELECTION_SIGNUP = 5;
    private static final int FLOW_STATE_ARTIST_SELECTION_ARTIST_SIGNUP = 6;
    /**
     * Starting with no screen means the first showAccountForm call always builds its form,
     * whichever kind is asked for.
     */
    public int flowState = FLOW_STATE_NONE;

    // the email of the account being created or linked
    public String              enteredEmail;
    // the email the user most recently typed
    public String typedEmail;
    /**
     * Handed to the artist link form by linkArtistAccount; stored by setPassword and by the
     * artist-account branch of logIn.
     */
    public String              password;
    /**
     * Set by showAccountForm only when it actually builds a form, and sent with every signup that
     * is not a private signup.
     */
    public String              referralCode;
    /**
     * Mirrored onto both forms by setTermsAccepted; createAccount refuses to submit while it is
     * false.
     */
    public boolean             termsAccepted;

    // the fields below are to save data during the account linking / selection process
    public String              username;
    /**
     * Built by attach and nulled by teardown; onUsernameInput reschedules it so UsernameCheckTask
     * reads the latest username.
     */
    public DelayedTask         usernameDebouncer;

    /**
     * Sent with a signup only when the submitted email equals prefillEmail ignoring case, so an
     * email that differs only in letter case still matches; any other email sends nulls.
     */
    public String prefillEmail;
    public String prefillPassword;
    public String prefillUsername;


    // the fields below control the next action after authentication
    public String              pendingItemId;
    public long                pendingItemSeq;
    public boolean             pendingItemFlag;

    /**
     * Set by teardown and cleared by attach; the asynchronous listeners test it before touching
     * views, which teardown nulls, and logIn's failure listener tests loginView for null instead.
     */
    public boolean destroyed;
    /**
     * Set on the first proceedAfterAuth and not cleared in this class, so the login success
     * listener and the timeout task cannot both navigate.
     */
    public boolean proceeding;

    /**
     * The artist account chosen for linking; submitSignup sends its user ID, or -1 when it is
     * null, and linkArtistAccount hands it to the link form.
     */
    public CheckLoginAccount linkedAccount;

    public AuthPresenterImpl(NetworkMonitor networkMonitor, LoginController loginController, SignupController signupController, BootstrapController bootstrapController, BioController bioController) {
        this.networkMonitor = networkMonitor;
        this.signupController = signupController;
        this.loginController = loginController;
        this.bootstrapController = bootstrapController;
        this.bioController = bioController;
    }

    // view transitions
    @Override
    public void showLogin() {
        // Unlike showLoginScreen, this keeps the current session and the views built earlier.
        if (isDestroyed()) return;
        loginView = viewFactory.createLoginView(true, null);
        loginView.attachPresenter(this);
        flowState = FLOW_STATE_LOGIN;
    }

    @Override
    public void showLoginScreen() {
        if (isDestroyed()) return;
        // log out of any current session first
        if (loginController.hasSession()) {
            loginController.logoutAndClear(false);
        }

        // Views from earlier steps are cleared before the new login form is built.
        viewFactory.clearViews();

        loginView = viewFactory.createLoginView(true, null);
        loginView.attachPresenter(this);
        flowState = FLOW_STATE_LOGIN;
    }

    @Override
    public void showArtistSignup() {
        if (isDestroyed()) return;
        // Leaves linkedAccount untouched, unlike showArtistSignupWithEmail.
        signupView = viewFactory.createSignupView(true, null, null);
        signupView.attachPresenter(this);
        flowState = FLOW_STATE_SIGNUP;
    }

    @Override
    public void showArtistSignupWithEmail() {
        if (isDestroyed()) return;
        signupView = viewFactory.createSignupView(true, enteredEmail, null);
        signupView.attachPresenter(this);
        // Dropping the linked account makes submitSignup send -1, so in the signup state the form
        // signs up without an artist identity.
        linkedAccount = null;
        flowState = FLOW_STATE_SIGNUP;
    }

    @Override
    public void showEmailLogin() {
        if (isDestroyed()) return;
        loginView = viewFactory.createLoginView(true, enteredEmail);
        // Starts the same bootstrap priming that onEmailTyped does, this time for the email
        // already entered.
        bootstrapController.prime(enteredEmail);
        loginView.attachPresenter(this);
        flowState = FLOW_STATE_LOGIN;
    }

    @Override
    public void forceSignupFlow() {
        this.signupForced = true;
    }

    @Override
    public void submitSignup(String email, String password, String username) {
        // With no selected account, -1 tells createAccount there is no artist identity; in the
        // artist link and selection-login states that routes to checkArtistAccount before any
        // signup.
        createAccount(email, password, username, linkedAccount == null ? -1L : linkedAccount.getUserID());
    }

    @Override
    public void setNextActionSignup() {
        this.nextAction = 2;
    }

    @Override
    public void showArtistSelection(boolean syncLabels) {
        if (isDestroyed()) return;
        // In artist-selection signup the view already exists, so a repeat call is ignored.
        if (this.flowState == FLOW_STATE_ARTIST_SELECTION_SIGNUP) return;
        // With a false flag nothing is built and flowState stays as it was.
        if (syncLabels) {
            artistSelectionView = viewFactory.createArtistSelectionView(false);
            artistSelectionView.attachPresenter(this);
            flowState = FLOW_STATE_ARTIST_SELECTION_SIGNUP;
        }
    }

    @Override
    public void selectArtistAccount(ArtistAccountOption selectedOption) {
        // Only records the choice; the next submitSignup sends this account's user ID.
        this.linkedAccount = selectedOption.getAccount();
    }

    @Override
    public void linkArtistAccount() {
        if (isDestroyed()) return;

        // Coming from artist selection during signup, the next step is a fresh artist signup form
        // with BioController's primary email, not the link form.
        if (flowState == FLOW_STATE_ARTIST_SELECTION_SIGNUP) {
            artistSignupView = viewFactory.createArtistSignupView(true, bioController.getPrimaryEmail());
            artistSignupView.attachPresenter(this);
            flowState = FLOW_STATE_ARTIST_SELECTION_ARTIST_SIGNUP;
            return;
        }

        if (linkedAccount == null) {
            BCLog.BANDCAMP_LOG.errorException(new NullPointerException("artist account to link was null"),
                    "AuthPresenter.onArtistMessageCreate saw null check login info for artist with email:",
                    enteredEmail, "and username:", username);
        }

        // The link form reuses the email, password and username collected earlier, together with
        // the chosen account.
        artistSignupView = viewFactory.createArtistLinkView(true, enteredEmail, password, username, linkedAccount);
        artistSignupView.attachPresenter(this);
        flowState = FLOW_STATE_ARTIST_LINK;
    }

    @Override
    public void showAccountForm(boolean isSignup, String email, String referralCode) {
        if (isDestroyed()) return;
        // Each branch builds its form only if that form is not already the current state. For
        // example, isSignup false while in FLOW_STATE_LOGIN does nothing, and referralCode is not
        // stored either.
        if (flowState != FLOW_STATE_LOGIN && !isSignup) {
            loginView = viewFactory.createLoginView(false, email);
            loginView.attachPresenter(this);
            this.referralCode = referralCode;
            flowState = FLOW_STATE_LOGIN;
        }
        else if (flowState != FLOW_STATE_SIGNUP && isSignup) {
            signupView = viewFactory.createSignupView(false, email, null);
            signupView.attachPresenter(this);
            this.referralCode = referralCode;
            flowState = FLOW_STATE_SIGNUP;
        }
    }

    @Override
    public boolean onBackPressed() {
        // stay in the flow while an artist account is being linked
        if (flowState == FLOW_STATE_ARTIST_LINK) return false;
        // if we have an open keyboard then just make sure it's closed
        if (flowState == FLOW_STATE_LOGIN && loginView != null) {
            loginView.setKeyboardVisible(false);
        }
        // go back to the main screen
        if (viewFactory != null) {
            // Back leaves the auth flow and returns true in every state except linking; with no
            // factory attached it still reports the press as handled.
            viewFactory.navigateToMain(false);
        }
        return true;
    }

    // attach view to control input, check term acceptance and manage API calls
    @Override
    public void attach(AuthScreenFactory presenterScreenFactory) {
        // Clearing the flag lets a presenter that was torn down be attached again.
        destroyed = false;
        this.viewFactory = presenterScreenFactory;

        // A new task per attach; it holds the presenter weakly.
        usernameDebouncer = new DelayedTask(500, new UsernameCheckTask(this));
        this.typedEmail = "";
    }

    @Override
    public void checkEmail(String email) {

        if (isDestroyed()) return;
        // Needs signupView to be set; errors and the form are reset before each lookup, so flags
        // from the previous email do not linger.
        signupView.clearErrors();

        this.enteredEmail = email;
        signupView.resetForm();

        // An empty email resets the form to plain fan signup without a network call.
        if (StringUtils.isEmpty(email)) {
            this.flowState = FLOW_STATE_SIGNUP;
            this.linkedAccount = null;
            signupView.setIsFan(false);
            signupView.setAccountTypeFlags(false, false);
            signupView.setBandMemberVisible(false);
            return;
        }

        // The reply decides the flow. With isFan false and isBandMember true, flowState becomes
        // FLOW_STATE_ARTIST_SELECTION_LOGIN, the type flags are (true, isLabel) and the
        // band-member field is shown. A fan or a non-member stays in FLOW_STATE_SIGNUP with
        // linkedAccount cleared.
        loginController.checkEmail(email).addSuccessListener(new Promise.MainThreadSuccessListener<CheckEmailResponse>(){
            @Override
            public void onSuccessOnMainThread(CheckEmailResponse result) {
                if (isDestroyed()) return;


                //this is a theoretical fan account
                if (result.isFan() || !result.isBandMember()) {
                    flowState = FLOW_STATE_SIGNUP;
                    linkedAccount = null;
                }
                // this is a theoretical band member account
                else {
                    flowState = FLOW_STATE_ARTIST_SELECTION_LOGIN;
                }

                signupView.setIsFan(result.isFan());
                signupView.setAccountTypeFlags(!result.isFan() && result.isBandMember(), result.isLabel());
                signupView.setBandMemberVisible(!result.isFan() && result.isBandMember());
            }
        });
    }

    @Override
    public void setPendingDownload(String itemId, long itemSeq, boolean itemFlag) {
        this.nextAction = 0x1;
        this.pendingItemId = itemId;
        this.pendingItemSeq = itemSeq;
        this.pendingItemFlag = itemFlag;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setPrefilledCredentials(String email, String password, String userName) {
        this.prefillEmail = email;
        this.prefillPassword = password;
        this.prefillUsername = userName;
    }

    @Override
    public void setTermsAccepted(boolean termsAccepted) {
        if (isDestroyed()) return;
        this.termsAccepted = termsAccepted;
        // Both forms are updated because createAccount may submit from either one.
        if (signupView != null) {
            signupView.setTermsChecked(termsAccepted);
        }
        if (artistSignupView != null) {
            artistSignupView.setTermsChecked(termsAccepted);
        }
    }

    @Override
    public void createAccount(String email, String password, String username, long artistIdentity) {

        if (isDestroyed()) return;

        if (!networkMonitor.isConnected()) {
            // Checked before the form checks, and reported on the form in use.
            (artistSignupView == null ? signupView : artistSignupView).showError("network not available", new NetworkNotAvailableException());
            return;
        }

        // use the artist form if it was swapped in, otherwise use the fan form
        SignupView currentView = artistSignupView == null ? signupView : artistSignupView;
        // Errors from the previous attempt are cleared before the new checks report.
        currentView.clearErrors();

        // The checks run in a fixed order and stop at the first failure: terms, then email and
        // password (except in the artist link and artist signup states), then username.
        if (!termsAccepted) {
            currentView.showError("must accept terms",
                    new ValidationError(FanAccountApi.notAcceptedError, FanAccountApi.tosKey));
            return;
        }

        // email and password are not checked while linking or signing up an artist account
        if (flowState != FLOW_STATE_ARTIST_LINK &&
                flowState != FLOW_STATE_ARTIST_SELECTION_ARTIST_SIGNUP) {
            if (!PatternUtils.isEmailAddress(email)) {
                currentView.showError("invalid email",
                        new ValidationError(FanAccountApi.invalidError, FanAccountApi.emailKey));
                return;
            }

            if (!PatternUtils.isPasswordSufficient(password)) {
                currentView.showError("invalid password",
                        new ValidationError(FanAccountApi.invalidError, FanAccountApi.passwordKey));
                return;
            }
        }

        // The username is checked in every state.
        if (!PatternUtils.isUsernameValid(username)) {
            currentView.showError("invalid username",
                    new ValidationError(FanAccountApi.invalidError, FanAccountApi.usernameKey));
            return;
        }

        // without an artist identity, check the login first so the artist account can be selected or confirmed
        if (artistIdentity < 0 && flowState == FLOW_STATE_ARTIST_LINK) {
            checkArtistAccount(email, password, username);
        }
        else if (artistIdentity < 0 && flowState == FLOW_STATE_ARTIST_SELECTION_LOGIN) {
            checkArtistAccount(email, password, username);
        }
        else {
            // Progress shows on the submitting form and is hidden by the completion listener.
            currentView.setLoading(true);
            Promise<FanSignupResponse> signupPromise;
            // A private fan account found during artist signup goes through privateSignup.
            if (flowState == FLOW_STATE_ARTIST_SELECTION_ARTIST_SIGNUP) {
                // privateSignup sends only the email and username; no password, artist identity,
                // referral or prefill values go with it.
                signupPromise = signupController.privateSignup(email, username);
            }
            else {
                // Sends referralCode, plus the prefilled password and username when the email
                // matches prefillEmail ignoring case.
                signupPromise = signupController.signup(email, password, username, artistIdentity, (referralCode), email.equalsIgnoreCase(prefillEmail) ? prefillPassword : null, email.equalsIgnoreCase(prefillEmail) ? prefillUsername : null);
            }

            // Captured so the listeners report to the form that submitted, even if
            // artistSignupView changes meanwhile.
            final SignupView errorView = currentView;
            final String finalEmail = email;
            // Recorded before the request, so checkArtistAccount's completion listener can tell
            // that a signup now owns this form's progress.
            signupRunningView = currentView;
            signupPromise.addSuccessListener(new Promise.MainThreadSuccessListener<FanSignupResponse>() {
                @Override
                public void onSuccessOnMainThread(FanSignupResponse response) {
                    handleSignupResponse(finalEmail, response);
                }
            }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable e) {
                    if (isDestroyed()) return;
                    // Server validation errors go to their fields; any other failure is shown as
                    // one message.
                    if (e instanceof GsonErrorResponseException &&
                            ((GsonErrorResponseException) e).getResponse() != null &&
                            ((GsonErrorResponseException) e).getResponse().getValidationErrors() != null) {
                        errorView.showValidationErrors(((GsonErrorResponseException) e).getResponse().getValidationErrors());
                    }
                    else {
                        errorView.showError(message, e);
                    }
                }
            }).addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    // Cleared before the destroyed check, so the reference is dropped even after
                    // teardown.
                    signupRunningView = null;
                    if (isDestroyed()) return;
                    errorView.setLoading(false);
                }
            });
        }
    }

    // login response handling


    public final void checkArtistAccount(String email, String password, String username) {
        if (isDestroyed()) return;
        // The check works only on signupView, never on artistSignupView.
        signupView.setLoading(true);

        // Existing accounts for these credentials are looked up before any signup request is made.
        loginController.checkLogin(email, password, /*no verification yet*/null)
        .addSuccessListener(new Promise.MainThreadSuccessListener<CheckLoginResponse>() {
            @Override
            public void onSuccessOnMainThread(CheckLoginResponse data) {
                if (isDestroyed()) return;
                signupView.clearErrors();
                // No account: fall back to fan signup. flowState becomes FLOW_STATE_SIGNUP first,
                // so the nested createAccount with -1 submits directly instead of checking again;
                // it repeats the network and terms checks.
                if (data.getAccounts().isEmpty()) {
                    BCLog.BANDCAMP_LOG.info("checkLoginForArtistSignup found no accounts after checkLoginCredentials");

                    signupView.setAccountTypeFlags(false, false);
                    signupView.setBandMemberVisible(false);
                    flowState = FLOW_STATE_SIGNUP;
                    linkedAccount = null;
                    createAccount(email, password, username, -1L);
                }
                else {
                    signupView.resetForm();
                    // One account: link it and submit at once with its user ID. A private fan
                    // account switches to FLOW_STATE_ARTIST_SELECTION_ARTIST_SIGNUP, so
                    // createAccount skips the email and password checks and uses privateSignup.
                    if (data.getAccounts().size() == 1) {
                        BCLog.BANDCAMP_LOG.info("checkLoginForArtistSignup found one artist account");
                        linkedAccount = data.getAccounts().get(0);
                        List<ArtistAccountOption> accountOptions = ArtistAccountOption.fromCheckLoginResponse(data);
                        signupView.showSelectedAccount(accountOptions.get(0));
                        if (data.getAccounts().get(0).isPrivateFan()) {
                            flowState = FLOW_STATE_ARTIST_SELECTION_ARTIST_SIGNUP;
                        }
                        createAccount(email, password, username, data.getAccounts().get(0).getUserID());
                    }
                    else {
                        // Several accounts: the first is preselected and all are offered; a later
                        // submitSignup sends whichever account selectArtistAccount recorded last.
                        BCLog.BANDCAMP_LOG.info("checkLoginForArtistSignup found data.getAccounts().size() =", data.getAccounts().size());
                        linkedAccount = data.getAccounts().get(0);
                        List<ArtistAccountOption> accountOptions = ArtistAccountOption.fromCheckLoginResponse(data);
                        signupView.showArtistOptions(accountOptions);
                    }
                }
            }
        })
        .addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable t) {
                if (isDestroyed()) return;
                signupView.resetForm();

                // Validation errors are shown per field; any other failure as one message.
                List<ValidationError> validationErrors = new ArrayList<>(0);
                if (t instanceof GsonErrorResponseException &&
                        ((GsonErrorResponseException) t).getResponse() != null &&
                        ((GsonErrorResponseException) t).getResponse().getValidationErrors() != null) {
                    validationErrors = ((GsonErrorResponseException) t).getResponse().getValidationErrors();
                }
                if (!validationErrors.isEmpty()) {
                    signupView.showValidationErrors(validationErrors);
                }
                else {
                    signupView.showError(message, t);
                }

            }
        }).addCompletionListener(new Promise.MainThreadCompletionListener() {
            @Override
            public void runOnMainThread() {
                // A signup that the check started on this form hides the progress when it ends.
                if (isDestroyed() || signupRunningView == signupView) return;
                signupView.setLoading(false);
            }
        });
    }

    public final void handleSignupResponse(final String email, FanSignupResponse response) {
        if (isDestroyed()) return;
        // A signup that needs verification stops on the verification screen; proceedAfterAuth does
        // not run for it here.
        if (response.requiresVerification()) {
            verificationView = viewFactory.createVerificationView(email);
            verificationView.attachPresenter(this);
            flowState = FLOW_STATE_VERIFICATION;
        }
        else {
            proceedAfterAuth();
        }
    }

    // login logic
    @Override
    public void logIn(final String username, final String password, String verificationCode) {
        if (isDestroyed()) return;
        // Stays null for an empty code, so loginWithUserId receives null rather than an empty
        // string.
        String normalizedAuthCode = null;
        // Offline is reported before any progress is shown.
        if (!networkMonitor.isConnected()) {
            loginView.showError("network not available", new NetworkNotAvailableException());
            return;
        }
        if (!StringUtils.isEmpty(verificationCode)) {
            normalizedAuthCode = verificationCode;
        }
        loginView.setProgressVisible(true);
        BCLog.LOGIN_LOG.info("Logging in.");

        final String finalAuthCode = normalizedAuthCode;
        // checkLogin decides the path: a public fan account logs straight in, artist accounts open
        // artist selection, and no account leaves the user on the login form.
        loginController.checkLogin(username, password, verificationCode).then(new Promise.MainThreadChainer<CheckLoginResponse, Void>() {
            @Override
            public Promise<Void> applyOnMainThread(CheckLoginResponse response) {
                if (response.hasPublicFanAccount()) {
                    // Armed before the login call, so if the reply is slow but the session is
                    // already logged in, LoginTimeoutTask proceeds after 30 seconds.
                    scheduleTimeout();
                    return loginController.loginWithUserId(response.getPublicFanAccountUserID(), password, finalAuthCode).addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {

                        @Override
                        public void onSuccessOnMainThread(Void data) {
                            Context context = TellaTo.getInstance().getBaseContext();
                            // In car mode, the media session is reset to STATE_NONE at position 0
                            // with speed 0, and an AutoRefresh broadcast is sent, limited to this
                            // package by setPackage; the application's base context may be null,
                            // which skips this.
                            if (context != null && SharedMediaSession.isCarMode(context)) {
                                PlaybackStateCompat state = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0L, 0.0f).build();
                                SharedMediaSession.getInstance().getOrCreateMediaSession(context).setPlaybackState(state);

                                Intent carIntent = new Intent("AutoRefresh");
                                carIntent.setPackage(context.getPackageName());
                                TellaTo.getInstance().sendBroadcast(carIntent);
                            }
                            BCLog.LOGIN_LOG.info("Login complete.");
                            // The action LoginGate.requireLogin kept runs now that the fan is in.
                            Controllers.getLoginGate().processAfterLoginActions();
                            proceedAfterAuth();
                        }
                    });
                }
                else {
                    // A resolved promise keeps the chain completing even after teardown.
                    if (isDestroyed()) return new Promise<Void>().resolve(null);
                    // Artist accounts: the first account's email, this password and the first
                    // account become the defaults for the selection and link screens.
                    if (!response.getAccounts().isEmpty()) {
                        enteredEmail = response.getAccounts().get(0).getEmail();
                        AuthPresenterImpl.this.password = password;
                        linkedAccount = response.getAccounts().get(0);
                        artistSelectionView = viewFactory.createArtistSelectionView(false);
                        artistSelectionView.attachPresenter(AuthPresenterImpl.this);
                        artistSelectionView.showArtistOptions(ArtistAccountOption.fromCheckLoginResponse(response));
                        flowState = FLOW_STATE_ARTIST_SELECTION_LOGIN;
                        return new Promise<Void>().resolve(null);
                    }

                    // No accounts: the username is kept as enteredEmail only if it looks like an
                    // email, for later screens such as showEmailLogin and
                    // showArtistSignupWithEmail.
                    if (PatternUtils.isEmailAddress(username)) {
                        enteredEmail = username;
                    } else {
                        enteredEmail = null;
                    }
                    loginView.setLoading(true);
                    loginView.setProgressVisible(false);
                    return new Promise<Void>().resolve(null);
                }
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable throwable) {
                // An unknown username is handled like the no-account case above, not shown as an
                // error.
                if (throwable instanceof Login.LoginException &&
                        ((Login.LoginException) throwable).getErrorType().equals(Login.LoginErrorType.BadUsername)) {

                    if (PatternUtils.isEmailAddress(username)) {
                        enteredEmail = username;
                    }
                    else {
                        enteredEmail = null;
                    }
                    if (loginView == null) return;
                    loginView.setLoading(true);
                    loginView.setProgressVisible(false);
                    return;
                }

                // Any other failure needs the login form; without it the error is only logged.
                if (loginView == null) {
                    BCLog.LOGIN_LOG.errorException(throwable, "Heard error during login flow (AuthPresenter#doLogin), but login view was null.");
                    return;
                }
                loginView.setProgressVisible(false);

                // MissingAuthCode asks the form for a code instead of showing an error message.
                if (throwable instanceof Login.LoginException
                        && ((Login.LoginException) throwable).getErrorType() == Login.LoginErrorType.MissingAuthCode) {
                    loginView.showAuthCodeRequired(true);
                } else {
                    loginView.showError(message, throwable);
                }
            }
        });


    }

    @Override
    public void onSessionReset() {
        // Clears the logged-in fan, then navigates as after a login.
        FanSession.setLoggedInFan(null, false, false);
        proceedAfterAuth();
    }

    public final void proceedAfterAuth() {
        // Returns without navigating before attach, after teardown, or once it has already run.
        if (proceeding || viewFactory == null || isDestroyed()) return;
        proceeding = true;

        // The keyboard is asked to show only in the login state; its boolean result goes to
        // whichever navigate call follows.
        boolean loginViewShowingKeyboard = false;
        if (flowState == FLOW_STATE_LOGIN && loginView != null) {
            loginViewShowingKeyboard = loginView.setKeyboardVisible(true);
        }


        // Example: nextAction 2, signupForced true, login state and an empty collection make the
        // condition false, so the main screen opens instead of onboarding.
        if (nextAction == 0x2) {
            if (!(signupForced && flowState == FLOW_STATE_LOGIN && !Controllers.getCollectionController().hasItems())) {
                viewFactory.navigateToOnboarding(loginViewShowingKeyboard);
            }
            else {
                viewFactory.navigateToMain(loginViewShowingKeyboard);
            }
        }
        else if (nextAction == 0x1) {
            // The download opens only for an item already in the collection; otherwise onboarding
            // opens.
            if (Controllers.getCollectionController().isInCollection(pendingItemId, pendingItemSeq)) {
                // Return to the pending download item.
                viewFactory.navigateToDownload(loginViewShowingKeyboard, pendingItemId, pendingItemSeq, pendingItemFlag);
            }
            else {
                viewFactory.navigateToOnboarding(loginViewShowingKeyboard);
            }
        }
        else {
            // Return to the main screen.
            viewFactory.navigateToMain(loginViewShowingKeyboard);
        }
    }

    @Override
    public void teardown() {
        // destroyed is set first; callbacks still pending see it and return before using the views
        // nulled below.
        destroyed = true;
        usernameDebouncer = null;

        viewFactory = null;
        loginView = null;
        signupView = null;
        artistSelectionView = null;
        verificationView = null;
        artistSignupView = null;
        timeoutHandler = null;
    }

    public final boolean isDestroyed() {
        return destroyed;
    }


    @Override
    public void resetNextAction() {
        this.nextAction = 0;
    }

    @Override
    public void onLoginViewAttached(LoginView loginView) {
        // Prompts for the password while LoginController reports unverified, then calls
        // setVerified(true).
        if (!loginController.isVerified()) {
            loginView.showPasswordPrompt();
            loginController.setVerified(true);
        }
    }

    @Override
    public void onLoginViewDetached(LoginView view) {
        view.setKeyboardVisible(false);
    }

    @Override
    public String getTypedEmail() {
        return typedEmail;
    }

    @Override
    public void onUsernameInput(String username) {
        // Requires attach first, which builds usernameDebouncer; each call replaces the username
        // that the pending check will read.
        this.username = username;
        usernameDebouncer.reschedule();
    }
    @Override
    public void onEmailTyped(String email) {
        typedEmail = email;
        // Every value is recorded for getTypedEmail, but priming starts at 3 characters; two
        // characters are stored without priming.
        if (email == null || email.length() < 3) return;
        bootstrapController.prime(email);
    }

    @Override
    public void onPasswordInput(String password) {
        if (isDestroyed()) return;
        // Submit is enabled for any non-empty password; loginView must be set.
        loginView.setSubmitEnabled(!StringUtils.isEmpty(password));
    }

    /**
     * Runs from usernameDebouncer and reads the presenter's latest username. It holds the
     * presenter weakly, so a queued check does not keep it alive.
     */
    public static class UsernameCheckTask implements Runnable {
        public final WeakReference<AuthPresenterImpl> presenterRef;

        public UsernameCheckTask(AuthPresenterImpl presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void run() {
            final AuthPresenterImpl presenter = this.presenterRef.get();
            if (presenter == null || presenter.isDestroyed()) return;

            // Usernames shorter than 3 characters are not checked at all.
            if (StringUtils.isEmpty(presenter.username) || presenter.username.length() < 3) return;

            final String finalUsername = presenter.username;
            // Fan signup and the selection-login state report on signupView; every other state,
            // such as the artist link and artist signup forms, uses artistSignupView.
            final SignupView validationView = presenter.flowState == FLOW_STATE_SIGNUP
                    || presenter.flowState == FLOW_STATE_ARTIST_SELECTION_LOGIN
                    ? presenter.signupView
                    : presenter.artistSignupView;
            if (validationView == null) return;

            // The format is checked locally first, so an invalid name never reaches the
            // availability request.
            if (!PatternUtils.isUsernameValid(finalUsername)) {
                validationView.showValidationErrors(
                        Collections.singletonList(new ValidationError(
                                FanAccountApi.invalidError,
                                FanAccountApi.usernameKey)));
                return;
            }

            presenter.signupController.isUsernameAvailable(finalUsername).addSuccessListener(new Promise.MainThreadSuccessListener<Boolean>() {
                @Override
                public void onSuccessOnMainThread(Boolean result) {
                    if (presenter.isDestroyed()) return;
                    // A taken name shows a duplicate error on the username field.
                    if (result) {
                        validationView.clearErrors();
                    }
                    else {
                        validationView.showValidationErrors(
                                Collections.singletonList(new ValidationError(
                                        FanAccountApi.duplicateError,
                                        FanAccountApi.usernameKey)));
                    }
                }
            });
        }
    }

    public final void scheduleTimeout() {
        // The handler is created lazily on the main looper; removing the runnable first leaves one
        // pending timeout however often a login starts.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler(Looper.getMainLooper());
        }

        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 30000L);
    }

    /**
     * Holds the presenter weakly and proceeds only when LoginController reports a logged-in user,
     * relying on proceedAfterAuth's own guards against teardown and double navigation.
     */
    public static class LoginTimeoutTask implements Runnable {
        public final WeakReference<AuthPresenterImpl> presenterRef;

        public LoginTimeoutTask(AuthPresenterImpl presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void run() {
            AuthPresenterImpl presenter = this.presenterRef.get();
            if (presenter != null && LoginController.isLoggedIn()) {
                BCLog.LOGIN_LOG.info("Login timed out... finishing.");
                presenter.proceedAfterAuth();
            }
        }
    }
}
