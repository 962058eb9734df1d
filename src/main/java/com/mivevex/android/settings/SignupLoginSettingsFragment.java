/*
 * Displays four login-gate flags as "true" or "false" labels and lets each row toggle its flag.
 * Views are bound in onStart and unbound in onStop through the generated binding class, so the
 * labels are touched only while the fragment is started, and onResume fills them in after binding.
 * Every click handler writes through the login gate and then re-reads all four flags, so the
 * labels show the gate's values rather than a local copy.
 */
package com.mivevex.android.settings;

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

public class SignupLoginSettingsFragment extends BaseFragment {

  private Unbinder unbinder;
  /**
   * Assigned by the binding class and set back to null on unbind, so these fields are valid only
   * between onStart and onStop.
   */
  @BindView(R.id.settings_value_toggle_email_verified) TextView mEmailVerified;
  @BindView(R.id.settings_value_toggle_email_verification_changed) TextView mEmailVerificationAddressChanged;
  @BindView(R.id.settings_value_toggle_check_verification) TextView mCheckVerification;
  @BindView(R.id.settings_value_toggle_pre_verification_freebie) TextView mUsedFreebie;

  @Override
  public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
    return pInflater.inflate(R.layout.settings2_fragment_signup, pContainer, false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The binding has to happen here, before onResume calls updateToggleLabels, because the label
    // fields are null until then.
    unbinder = ButterKnife.bind(this, getView());
  }

  @Override
  public void onResume() {
    super.onResume();
    updateToggleLabels();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Each onStop must follow exactly one onStart, because unbinding a second time throws
    // IllegalStateException.
    unbinder.unbind();
  }

  private void updateToggleLabels() {
    mCheckVerification.setText(Controllers.getLoginGate().shouldPollForVerification() ? "true" : "false");
    mEmailVerified.setText(Controllers.getLoginGate().isEmailVerified() ? "true" : "false");
    mEmailVerificationAddressChanged.setText(Controllers.getLoginGate().hasChangedEmail() ? "true" : "false");
    mUsedFreebie.setText(Controllers.getLoginGate().hasUsedFreebieAction() ? "true" : "false");
  }

  @OnClick(R.id.settings_item_toggle_check_verification) void toggleCheckVerification() {
    // Switching polling on also marks the email unverified, whereas switching it off leaves the
    // verified flag as it is. For example, with polling off and verified true, one tap gives
    // polling true and verified false.
    if (Controllers.getLoginGate().shouldPollForVerification()) {
      Controllers.getLoginGate().setShouldPollForVerification(false);
    } else {
      Controllers.getLoginGate().setEmailVerified(false);
      Controllers.getLoginGate().setShouldPollForVerification(true);
    }
    updateToggleLabels();
  }

  @OnClick(R.id.settings_item_toggle_email_verified) void toggleEmailVerified() {
    boolean currentValue = Controllers.getLoginGate().isEmailVerified();
    Controllers.getLoginGate().setEmailVerified(!currentValue);
    updateToggleLabels();
  }

  @OnClick(R.id.settings_item_toggle_email_verification_changed) void toggleEmailVerificationAddressChanged() {
    boolean currentValue = Controllers.getLoginGate().hasChangedEmail();
    Controllers.getLoginGate().setHasChangedEmail(!currentValue);
    updateToggleLabels();
  }

  @OnClick(R.id.settings_item_toggle_pre_verification_freebie) void toggleHasUsedFreebie() {
    boolean currentValue = Controllers.getLoginGate().hasUsedFreebieAction();
    Controllers.getLoginGate().setHasUsedFreebieAction(!currentValue);
    updateToggleLabels();
  }
}
