package com.mivevex.android.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.view.BaseFragment;

import services.AppServices;

/**
 * Admin testing UI for signup and login toggles.
 */
public class SignupLoginAdminFragment extends BaseFragment {
    /**
     * These labels are filled in by SignupLoginAdminFragment_ViewBinding. Each one shows a single
     * signup admin setting as the text "true" or "false".
     */
    @BindView(R.id.admin_value_toggle_check_verification)
    TextView mCheckVerification;
    @BindView(R.id.admin_value_toggle_email_verified)
    TextView mEmailVerified;
    @BindView(R.id.admin_value_toggle_email_verification_changed)
    TextView mEmailVerificationAddressChanged;
    @BindView(R.id.admin_value_toggle_pre_verification_freebie)
    TextView mUsedFreebie;

    private Unbinder unbinder;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.admin_signup_fragment, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Binding happens in onStart() on the view from getView(), so the label fields stay null
        // until onStart() runs. onStop() later unbinds through this same Unbinder.
        unbinder = ButterKnife.bind(this, getView());
    }


    @Override
    public void onResume() {
        super.onResume();
        // Labels are re-read every time onResume() runs, so the screen catches up with any setting
        // changed while it was away.
        updateToggleLabels();
    }


    @Override
    public void onStop() {
        super.onStop();
        unbinder.unbind();
    }


    /**
     * Every toggle handler calls this after writing. Values are always read fresh from
     * AppServices, never cached, so the labels cannot drift from the stored settings.
     */
    private void updateToggleLabels() {
        mCheckVerification.setText(AppServices.getSignupAdminSettings().shouldCheckVerification() ? "true" : "false");
        mEmailVerified.setText(AppServices.getSignupAdminSettings().isEmailVerified() ? "true" : "false");
        mEmailVerificationAddressChanged.setText(AppServices.getSignupAdminSettings().isEmailVerificationAddressChanged() ? "true" : "false");
        mUsedFreebie.setText(AppServices.getSignupAdminSettings().hasUsedFreebie() ? "true" : "false");
    }


    /**
     * The click wiring is in the ViewBinding, on the admin_item_toggle_* views rather than the
     * admin_value_toggle_* labels.
     */
    @OnClick
    void toggleCheckVerification() {
        // Turning verification checking on first clears email-verified, so enabling it always
        // starts from an unverified state. Turning it off leaves email-verified as it is.
        if (AppServices.getSignupAdminSettings().shouldCheckVerification()) {
            AppServices.getSignupAdminSettings().setCheckVerification(false);
        } else {
            AppServices.getSignupAdminSettings().setEmailVerified(false);
            AppServices.getSignupAdminSettings().setCheckVerification(true);
        }
        updateToggleLabels();
    }


    @OnClick
    void toggleEmailVerified() {
        // Plain flip of one setting: read it, negate it, write it. No other setting is touched.
        boolean newValue = !AppServices.getSignupAdminSettings().isEmailVerified();
        AppServices.getSignupAdminSettings().setEmailVerified(newValue);
        updateToggleLabels();
    }


    @OnClick
    void toggleEmailVerificationAddressChanged() {
        boolean newValue = !AppServices.getSignupAdminSettings().isEmailVerificationAddressChanged();
        AppServices.getSignupAdminSettings().setEmailVerificationAddressChanged(newValue);
        updateToggleLabels();
    }


    @OnClick
    void toggleHasUsedFreebie() {
        boolean newValue = !AppServices.getSignupAdminSettings().hasUsedFreebie();
        AppServices.getSignupAdminSettings().setHasUsedFreebie(newValue);
        updateToggleLabels();
    }
}
