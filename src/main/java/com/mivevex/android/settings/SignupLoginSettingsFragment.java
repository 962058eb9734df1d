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
import com.mivevex.android.view.BaseFragment;

import component.AppComponent;

/**
 * Settings screen that shows the verification controller's four flags as "true" or "false" text
 * and flips one flag per tapped row.
 */
public class SignupLoginSettingsFragment extends BaseFragment {

  private Unbinder unbinder;
  @BindView(R.id.settings_value_toggle_email_verified) TextView mEmailVerified;
  @BindView(R.id.settings_value_toggle_email_verification_changed) TextView mEmailVerificationAddressChanged;
  @BindView(R.id.settings_value_toggle_check_verification) TextView mCheckVerification;
  @BindView(R.id.settings_value_toggle_pre_verification_freebie) TextView mUsedFreebie;

  @Override
  public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
    View layout = pInflater.inflate(R.layout.settings2_fragment_signup, pContainer, false);
    return layout;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Views are bound in onStart and unbound in onStop, so the bound fields are non-null only
    // between those calls. getView() must already exist here.
    unbinder = ButterKnife.bind(this, getView());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Labels are refreshed on every resume so that flag changes made elsewhere show up.
    updateToggleLabels();
  }

  @Override
  public void onStop() {
    super.onStop();
    unbinder.unbind();
  }

  private void updateToggleLabels() {
    mCheckVerification.setText(AppComponent.verificationController().shouldCheckVerification() ? "true" : "false");
    mEmailVerified.setText(AppComponent.verificationController().isEmailVerified() ? "true" : "false");
    mEmailVerificationAddressChanged.setText(AppComponent.verificationController().isEmailVerificationAddressChanged() ? "true" : "false");
    mUsedFreebie.setText(AppComponent.verificationController().hasUsedFreebie() ? "true" : "false");
  }

  /**
   * Turning the check on also clears email verified, so the check starts from an unverified state.
   * Turning it off leaves email verified as it is.
   */
  @OnClick(R.id.settings_item_toggle_check_verification) void toggleCheckVerification() {
    if (AppComponent.verificationController().shouldCheckVerification()) {
      AppComponent.verificationController().setShouldCheckVerification(false);
    } else {
      AppComponent.verificationController().setEmailVerified(false);
      AppComponent.verificationController().setShouldCheckVerification(true);
    }
    // All four labels are re-read after each toggle, because one toggle can change another flag.
    updateToggleLabels();
  }

  @OnClick(R.id.settings_item_toggle_email_verified) void toggleEmailVerified() {
    boolean currentValue = AppComponent.verificationController().isEmailVerified();
    AppComponent.verificationController().setEmailVerified(!currentValue);
    updateToggleLabels();
  }

  @OnClick(R.id.settings_item_toggle_email_verification_changed) void toggleEmailVerificationAddressChanged() {
    boolean currentValue = AppComponent.verificationController().isEmailVerificationAddressChanged();
    AppComponent.verificationController().setEmailVerificationAddressChanged(!currentValue);
    updateToggleLabels();
  }

  @OnClick(R.id.settings_item_toggle_pre_verification_freebie) void toggleHasUsedFreebie() {
    boolean currentValue = AppComponent.verificationController().hasUsedFreebie();
    AppComponent.verificationController().setHasUsedFreebie(!currentValue);
    updateToggleLabels();
  }
}
