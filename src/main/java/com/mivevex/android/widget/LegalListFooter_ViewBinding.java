/*
 * Wires the footer's three legal buttons to the target's open methods through debouncing click
 * listeners. Each button is kept so unbind can detach its listener. The quoted strings passed to
 * findRequiredView appear only in the error raised when a button id is missing from the layout.
 */
package com.mivevex.android.widget;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;
import com.mivevex.android.R;

public class LegalListFooter_ViewBinding implements Unbinder {
  private LegalListFooter target;

  private View termsButton;
  private View privacyButton;
  private View copyrightButton;

  public LegalListFooter_ViewBinding(LegalListFooter target, View source) {
    this.target = target;
    View view;

    view = Utils.findRequiredView(source, R.id.terms_of_use_button, "method 'onTermsClick'");
    termsButton = view;
    // The debouncing listener collapses rapid repeated taps into a single call, so a double tap
    // opens the page once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openTermsOfService();
      }
    });

    view = Utils.findRequiredView(source, R.id.privacy_button, "method 'onPrivacyClick'");
    privacyButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Of the three handlers, only the privacy one receives the tapped view.
        target.openPrivacyPolicy(clicked);
      }
    });

    view = Utils.findRequiredView(source, R.id.copyright_policy_button, "method 'onCopyrightClick'");
    copyrightButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openCopyrightPolicy();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing the listeners stops the buttons from holding the target through the anonymous
    // classes after unbind.
    termsButton.setOnClickListener(null);
    termsButton = null;
    privacyButton.setOnClickListener(null);
    privacyButton = null;
    copyrightButton.setOnClickListener(null);
    copyrightButton = null;
  }
}
