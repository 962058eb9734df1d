/*
 * Declares the screen-building and navigation calls AuthPresenterImpl makes. Each create method
 * returns a view that the presenter binds with attachPresenter and remembers until teardown.
 */
package app.auth;

import com.mivevex.tellato.user.data.CheckLoginAccount;

/**
 * used to create views and manage navigation during the auth flow
 */

public interface AuthScreenFactory {

    void clearViews();

    LoginView createLoginView(boolean resetPassword, String email);

    ArtistSignupView createArtistLinkView(boolean loading,
              String email, String password, String username, CheckLoginAccount loginAccount);

    ArtistSignupView createArtistSignupView(boolean artistPrimary, String email);

    VerificationView createVerificationView(String email);

    ArtistSelectionView createArtistSelectionView(boolean dropDownStyle);

    SignupView createSignupView(boolean fanPrimary, String email, String collectionsUrl);

    /**
     * The presenter passes the result of LoginView.setKeyboardVisible(true) when in the login
     * state, and false otherwise or on back.
     */
    void navigateToMain(boolean performDelayedAction);

    void navigateToOnboarding(boolean performDelayedAction);

    void navigateToDownload(boolean performDelayedAction, String itemId, long itemSeq, boolean spoof);
}
