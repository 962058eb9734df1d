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
import app.ui.common.BaseFragment;

import api.Controllers;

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
     * the login gate (Controllers.getLoginGate()), never cached, so the labels cannot drift from the stored settings.
     */
    private void updateToggleLabels() {
        mCheckVerification.setText(Controllers.getLoginGate().shouldPollForVerification() ? "true" : "false");
        mEmailVerified.setText(Controllers.getLoginGate().isEmailVerified() ? "true" : "false");
        mEmailVerificationAddressChanged.setText(Controllers.getLoginGate().hasChangedEmail() ? "true" : "false");
        mUsedFreebie.setText(Controllers.getLoginGate().hasUsedFreebieAction() ? "true" : "false");
    }


    /**
     * The click wiring is in the ViewBinding, on the admin_item_toggle_* views rather than the
     * admin_value_toggle_* labels.
     */
    @OnClick(R.id.admin_item_toggle_check_verification)
    void toggleCheckVerification() {
        // Turning verification checking on first clears email-verified, so enabling it always
        // starts from an unverified state. Turning it off leaves email-verified as it is.
        if (Controllers.getLoginGate().shouldPollForVerification()) {
            Controllers.getLoginGate().setShouldPollForVerification(false);
        } else {
            Controllers.getLoginGate().setEmailVerified(false);
            Controllers.getLoginGate().setShouldPollForVerification(true);
        }
        updateToggleLabels();
    }


    @OnClick(R.id.admin_item_toggle_email_verified)
    void toggleEmailVerified() {
        // Plain flip of one setting: read it, negate it, write it. No other setting is touched.
        boolean newValue = !Controllers.getLoginGate().isEmailVerified();
        Controllers.getLoginGate().setEmailVerified(newValue);
        updateToggleLabels();
    }


    @OnClick(R.id.admin_item_toggle_email_verification_changed)
    void toggleEmailVerificationAddressChanged() {
        boolean newValue = !Controllers.getLoginGate().hasChangedEmail();
        Controllers.getLoginGate().setHasChangedEmail(newValue);
        updateToggleLabels();
    }


    @OnClick(R.id.admin_item_toggle_pre_verification_freebie)
    void toggleHasUsedFreebie() {
        boolean newValue = !Controllers.getLoginGate().hasUsedFreebieAction();
        Controllers.getLoginGate().setHasUsedFreebieAction(newValue);
        updateToggleLabels();
    }
}
