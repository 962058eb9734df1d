/*
 * Declares the contract between the auth screens and their presenter: text input updates, screen
 * transitions, email and account checks, account creation, login, and the choice of screen after
 * authentication. AuthPresenterImpl implements it, and each view gets it through attachPresenter.
 */
package app.auth;

import com.mivevex.android.auth.model.ArtistAccountOption;

public interface AuthPresenter {

    void onUsernameInput(String username);
    void onEmailTyped(String email);
    void onPasswordInput(String password);

    /**
     * attach must come before username input, because the implementation builds its debouncer
     * here; teardown stops the presenter using its views until attach runs again.
     */
    void attach(AuthScreenFactory screenFactory);
    void teardown();

    // credentials reused when signing up with the same email
    void setPrefilledCredentials(String email, String password, String username);

    // transition between views
    void showLogin();
    void showLoginScreen();
    void showEmailLogin();
    void showArtistSignup();
    void showArtistSignupWithEmail();
    /**
     * In AuthPresenterImpl only a true flag builds the selection screen.
     */
    void showArtistSelection(boolean show);
    void showAccountForm(boolean isSignup, String email, String referralCode);
    void selectArtistAccount(ArtistAccountOption selectedOption);
    boolean onBackPressed();

    // account creation
    void setTermsAccepted(boolean accepted);
    void checkEmail(String text);
    void linkArtistAccount();
    void setPassword(String password);
    /**
     * AuthPresenterImpl reads a negative artistIdentity as no artist account, and submitSignup
     * passes -1 when none was chosen.
     */
    void createAccount(String email, String password, String username, long artistIdentity);
    void submitSignup(String email, String password, String username);
    void forceSignupFlow();

    // login
    void logIn(String username, String password, String verificationCode);

    // set the next step after authentication
    void resetNextAction();
    void setNextActionSignup();
    void setPendingDownload(String itemId, long itemSeq, boolean spoofed);

    void onSessionReset();

    void onLoginViewAttached(LoginView view);
    void onLoginViewDetached(LoginView view);

    String getTypedEmail();
}
