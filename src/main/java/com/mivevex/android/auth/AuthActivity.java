package com.mivevex.android.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import activity.BaseActivity;
import activity.ToolbarActivity;
import api.Controllers;
import app.auth.ArtistSelectionView;
import app.auth.ArtistSignupView;
import app.auth.AuthPresenter;
import app.auth.AuthPresenterImpl;
import app.auth.AuthScreenFactory;
import app.auth.LoginController;
import app.auth.LoginView;
import app.auth.SignupView;
import app.auth.VerificationView;
import app.auth2.ArtistSignupFragment;
import app.auth2.FanSignupFragment;
import app.auth2.LoginFragment;
import app.auth2.PostSignupFragment;
import app.auth2.SignupArtistMessageFragment;
import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.tellato.purchasing.data.MobileReceipt;
import com.mivevex.tellato.user.data.CheckLoginAccount;

/**
 * The sign-in screen: hosts the login, signup, artist-link and verification fragments, which
 * AuthPresenterImpl swaps in through this activity's AuthScreenFactory. The intent extras choose
 * the first screen (is_for_signup), prefill it (email_address and the signup token with their
 * signatures) and say where to go once signed in (go_to_talrevia*, go_to_collection).
 */
public class AuthActivity extends BaseActivity implements AuthScreenFactory, ToolbarActivity {

    public AuthPresenter presenter;

    /**
     * Login for the buyer of this receipt, then the receipt's download if it has one.
     */
    public static void startLogin(Context context, MobileReceipt receipt) {
        startForReceipt(context, receipt, false, true);
    }

    /**
     * Signup with the receipt's verified email, then the receipt's download if it has one.
     */
    public static void startSignup(Context context, MobileReceipt receipt) {
        startForReceipt(context, receipt, true, true);
    }

    /**
     * Login when the buyer already has a fan account, otherwise signup. openDownload says whether
     * the receipt's download opens afterwards.
     */
    public static void startAuth(Context context, MobileReceipt receipt, boolean openDownload) {
        startForReceipt(context, receipt, !receipt.getHasFanAccount(), openDownload);
    }

    private static void startForReceipt(Context context, MobileReceipt receipt, boolean signup, boolean openDownload) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", signup);
        intent.putExtra("email_address", receipt.getPaypalEmail());
        if (signup) {
            intent.putExtra("email_address_signature", receipt.getPaypalEmailSig());
            intent.putExtra("signup_token", receipt.getSignupToken());
            intent.putExtra("signup_token_signature", receipt.getSignupTokenSig());
        }
        if (openDownload && receipt.getDownloadType() != null && receipt.getDownloadId() != null) {
            intent.putExtra("go_to_talrevia", true);
            intent.putExtra("go_to_talrevia_type", receipt.getDownloadType());
            intent.putExtra("go_to_talrevia_id", receipt.getDownloadId().longValue());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity);

        presenter = new AuthPresenterImpl(Platform.getNetwork(),
                new LoginController(),
                Controllers.getSignupController(),
                Controllers.getBootstrapController(),
                Controllers.getBioController());
        presenter.attach(this);

        Intent intent = getIntent();
        String email = intent.getStringExtra("email_address");
        boolean signup = intent.getBooleanExtra("is_for_signup", false)
                || intent.getBooleanExtra("is_for_private_signup", false);
        if (signup) {
            // The signature and token come with an email the server has already verified.
            presenter.setPrefilledCredentials(email,
                    intent.getStringExtra("signup_token"),
                    intent.getStringExtra("signup_token_signature"));
            presenter.setNextActionSignup();
        }
        if (intent.getBooleanExtra("go_to_talrevia", false)) {
            presenter.setPendingDownload(intent.getStringExtra("go_to_talrevia_type"),
                    intent.getLongExtra("go_to_talrevia_id", -1L),
                    intent.getBooleanExtra("go_to_talrevia_and_play", false));
        }
        // A recreated activity keeps its fragments; only the presenter is new.
        if (savedInstanceState == null) {
            presenter.showAccountForm(signup, email, intent.getStringExtra("email_address_signature"));
        }
    }

    @Override
    protected void onDestroy() {
        presenter.teardown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (presenter.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void setToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    // screens

    private void show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void clearViews() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public LoginView createLoginView(boolean resetPassword, String email) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("username", email);
        show(fragment, args);
        return fragment;
    }

    @Override
    public ArtistSignupView createArtistLinkView(boolean loading, String email, String password, String username, CheckLoginAccount loginAccount) {
        ArtistSignupFragment fragment = new ArtistSignupFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        if (username != null) {
            args.putString("username", username);
        }
        if (loginAccount != null) {
            args.putLong("user_id", loginAccount.getUserID());
        }
        show(fragment, args);
        return fragment;
    }

    @Override
    public ArtistSignupView createArtistSignupView(boolean artistPrimary, String email) {
        ArtistSignupFragment fragment = new ArtistSignupFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        show(fragment, args);
        return fragment;
    }

    @Override
    public VerificationView createVerificationView(String email) {
        PostSignupFragment fragment = new PostSignupFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        show(fragment, args);
        return fragment;
    }

    @Override
    public ArtistSelectionView createArtistSelectionView(boolean dropDownStyle) {
        SignupArtistMessageFragment fragment = new SignupArtistMessageFragment();
        show(fragment, new Bundle());
        return fragment;
    }

    @Override
    public SignupView createSignupView(boolean fanPrimary, String email, String collectionsUrl) {
        FanSignupFragment fragment = new FanSignupFragment();
        Bundle args = new Bundle();
        if (email != null) {
            args.putString("prefilled_email", email);
        }
        show(fragment, args);
        return fragment;
    }

    // after authentication

    @Override
    public void navigateToMain(boolean performDelayedAction) {
        if (LoginController.isLoggedIn() && getIntent().getBooleanExtra("go_to_collection", false)) {
            TellaTo.getInstance().openCollectionTab();
        }
        finish();
    }

    @Override
    public void navigateToOnboarding(boolean performDelayedAction) {
        // A new account starts by filling in its profile.
        if (LoginController.isLoggedIn()) {
            TellaTo.getInstance().openBioEditor();
        }
        finish();
    }

    @Override
    public void navigateToDownload(boolean performDelayedAction, String itemId, long itemSeq, boolean spoof) {
        Intent intent = Controllers.getViewUtils().createTalreviaIntent(this, itemId, itemSeq, -1L, spoof);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        startActivity(intent);
        finish();
    }
}
