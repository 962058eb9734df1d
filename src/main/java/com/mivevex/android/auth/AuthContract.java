/*
 * Defines the contracts that bind the authentication flow together. A presenter receives status
 * flags and events from the screens, and a coordinator shows each login, signup, artist, message
 * or verification screen and ends the flow. Each screen implements one of the view interfaces.
 * Views get their presenter through setPresenter, and most coordinator show methods return the
 * view they display.
 */
package com.mivevex.android.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.tellato.auth.data.CheckLoginAccount;
import com.mivevex.shared.data.ValidationError;

import java.util.List;

public interface AuthContract {

    /**
     * The status setters record how the flow was launched and where it should end, separately from
     * the per-view callbacks that follow.
     */
    interface Presenter {
        void init(ViewCoordinator coordinator);

        // status changes
        void setLaunchedForSignup(boolean landingOptionsShown, String backTitle, String backLocation);
        void setLaunchedForPrivateSignup(boolean fromFeed);
        void setCameFromFeed();
        void setGoToLandingAfter();
        void setGoToCollectionAfter();
        /**
         * The item type, id and album flag are passed through unchanged to
         * ViewCoordinator.showTalreviaAndFinish.
         */
        void setGoToTalreviaAfter(char itemType, long itemId, boolean isAlbum);

        // view to presenter
        void onLoginViewStarted(LoginView view);
        /**
         * The start and stop callbacks receive the login view instance itself, so the presenter is
         * handed the exact view that started or stopped.
         */
        void onLoginViewStopped(LoginView view);
        void loginUsernameEmailChanged(String username);
        void loginPasswordChanged(String password);
        /**
         * Only the auth code may be null; the username-or-email and the password are required.
         */
        void doLogin(@NonNull String usernameOrEmail, @NonNull String password, @Nullable String authCode);
        void signupEmailChanged(String username);
        void signupUsernameChanged(String username);
        void signupPasswordChanged(String password);
        void tosAcceptanceChanged(boolean checked);
        void doSignup(@NonNull String email, @NonNull String password, @NonNull String username);
        void verificationGotItClicked();
        /**
         * This overload adds a long band id to the three required signup fields of the shorter
         * doSignup.
         */
        void doSignup(@NonNull String email, @NonNull String password, @NonNull String username, long bandId);
        void setSignupVerified(String userEmail, String userPassword, String band);
        void onFanDoesntExistSignupChosen();
        void onFanExistsDialogLoginChosen();
        void signupArtistAccountSelected(ArtistAccountOption account);
        void onArtistMessageCreate();
        void onArtistMessageLogOut();
        void showSignupFromLogin();
        void showLoginFromSignup();
        void teardown();

    }

    interface ViewCoordinator {
        /**
         * The show methods return the displayed view, typed per screen; both showSignupPrivateFan
         * and showSignupArtist return an ArtistSignupView.
         */
        LoginView showLogin(boolean fromSignup, @Nullable String maybeLogEmailMaybeForBackNav);
        SignupView showSignup(boolean shownFromFan, @Nullable String switchOptionText, @Nullable String maybeSignupNameForBackNav);
        ArtistSignupView showSignupPrivateFan(boolean shownFromSignup, @NonNull String email);
        /**
         * Only the error text is optional here; the email, password and CheckLoginAccount must all
         * be given.
         */
        ArtistSignupView showSignupArtist(boolean shownFromSignup, @NonNull String email, @NonNull String password, @Nullable String maybeErrorText, @NonNull CheckLoginAccount account);

        void clearBackStack();
        ArtistSignupMessageView showArtistSignupMessage(boolean isCreate);
        EmailVerificationView showEmailVerification(String verificationEmail);

        /**
         * The flow ends in one of three ways: collection, Talrevia for a given item, or a plain
         * finish. Each of them takes an allowsAnimation flag.
         */
        void showCollectionAndFinish(boolean allowsAnimation);
        void showTalreviaAndFinish(boolean allowsAnimation, char itemType, long itemId, boolean isAlbum);
        void finish(boolean allowsAnimation);
        void showTransientError(Throwable e);
    }

    interface View {
        void setPresenter(AuthContract.Presenter presenter);
    }

    interface LoginView extends View {
        void startElevatorMusic();
        /**
         * Stopping takes a keep-playing-if-permitted flag and returns a boolean to the caller.
         */
        boolean stopElevatorMusic(boolean keepPlayingIfPermitted);
        void setLoginEnabled(boolean enabled);
        void showError(String message, Throwable error);
        void showLoggingIn(boolean isSigningUp);
        void showAuthCodeField(boolean needsAuthCode);
        void showNoFanExistsWithCredentials(boolean shown);
    }

    interface SignupView extends View {
        void setSignupEnabled(boolean enabled);
        void hideErrors();
        void showError(String message, Throwable error);
        /**
         * Field-level validation errors arrive as a list, separate from the single-message
         * showError.
         */
        void showValidationErrors(List<ValidationError> errors);
        void showUsernameAsUrl(boolean shown);
        void showBandExistsWithEmail(boolean isBand, boolean autoLogin);
        void showFanExistsWithEmail(boolean autoLogin);
        void showSigningUp(boolean isSigningUp);
        void showPossibleArtistAccounts(List<ArtistAccountOption> userAccounts);
        void setArtistAccountToLink(ArtistAccountOption account);
        void hidePossibleArtistAccounts();
    }

    interface ArtistSignupMessageView extends View {
        void setArtistAccountOptions(List<ArtistAccountOption> userAccounts);
    }

    /**
     * Declares nothing beyond setPresenter inherited from View.
     */
    interface EmailVerificationView extends View {
    }

    // derived from the signup view, but presented as a different offshoot view
    interface ArtistSignupView extends SignupView {

    }
}
