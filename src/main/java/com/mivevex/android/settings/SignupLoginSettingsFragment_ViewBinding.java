/*
 * Wires SignupLoginSettingsFragment's four label fields and four clickable rows to views found
 * under a source view, and undoes that wiring on unbind. The constructor assigns the target's
 * TextView fields, then attaches a debouncing click listener to each row that calls the matching
 * toggle method. Each row view is kept in a field so that unbind can remove its listener. unbind
 * clears the target reference first, so a second call throws instead of running twice.
 */
package com.mivevex.android.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SignupLoginSettingsFragment_ViewBinding implements Unbinder {
  private SignupLoginSettingsFragment target;

  private View checkVerificationView;
  private View emailVerifiedView;
  private View emailVerificationChangedView;
  private View freebieView;

  public SignupLoginSettingsFragment_ViewBinding(final SignupLoginSettingsFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup fails immediately if the id is missing or has the wrong type; the quoted text
    // names the field in the error message.
    target.mEmailVerified = Utils.findRequiredViewAsType(source, R.id.settings_value_toggle_email_verified, "field 'mEmailVerified'", TextView.class);
    target.mEmailVerificationAddressChanged = Utils.findRequiredViewAsType(source, R.id.settings_value_toggle_email_verification_changed, "field 'mEmailVerificationAddressChanged'", TextView.class);
    target.mCheckVerification = Utils.findRequiredViewAsType(source, R.id.settings_value_toggle_check_verification, "field 'mCheckVerification'", TextView.class);
    target.mUsedFreebie = Utils.findRequiredViewAsType(source, R.id.settings_value_toggle_pre_verification_freebie, "field 'mUsedFreebie'", TextView.class);

    view = Utils.findRequiredView(source, R.id.settings_item_toggle_check_verification, "method 'toggleCheckVerification'");
    this.checkVerificationView = view;
    // The debouncing listener ignores a click that follows another too quickly, so a fast double
    // tap flips the flag once instead of flipping it back.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View pView) {
        target.toggleCheckVerification();
      }
    });

    view = Utils.findRequiredView(source, R.id.settings_item_toggle_email_verified, "method 'toggleEmailVerified'");
    this.emailVerifiedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View pView) {
        target.toggleEmailVerified();
      }
    });

    view = Utils.findRequiredView(source, R.id.settings_item_toggle_email_verification_changed, "method 'toggleEmailVerificationAddressChanged'");
    this.emailVerificationChangedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View pView) {
        target.toggleEmailVerificationAddressChanged();
      }
    });

    view = Utils.findRequiredView(source, R.id.settings_item_toggle_pre_verification_freebie, "method 'toggleHasUsedFreebie'");
    this.freebieView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View pView) {
        target.toggleHasUsedFreebie();
      }
    });
  }

  @Override
  public void unbind() {
    SignupLoginSettingsFragment target = this.target;
    // The null target marks bindings that are already cleared; it is checked before anything is
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailVerified = null;
    target.mEmailVerificationAddressChanged = null;
    target.mCheckVerification = null;
    target.mUsedFreebie = null;

    // Removing the listeners stops the row views from holding anonymous listeners that reference
    // the fragment.
    this.checkVerificationView.setOnClickListener(null);
    this.checkVerificationView = null;
    this.emailVerifiedView.setOnClickListener(null);
    this.emailVerifiedView = null;
    this.emailVerificationChangedView.setOnClickListener(null);
    this.emailVerificationChangedView = null;
    this.freebieView.setOnClickListener(null);
    this.freebieView = null;
  }
}
