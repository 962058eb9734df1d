/*
 * Connects SignupLoginAdminFragment's four value labels and four toggle rows to views found under
 * a given root view, and undoes all of it on unbind. The constructor writes the label fields
 * straight into the fragment and gives each row a click listener that calls the matching toggle
 * method. The row views are kept in fields so unbind can detach those listeners later. One
 * instance covers one bind: unbind may run once, and a second call throws.
 */
package com.mivevex.android.admin;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class SignupLoginAdminFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared first thing in unbind; a null value is how unbind detects
     * that it has already run.
     */
    private SignupLoginAdminFragment target;

    private View checkVerificationView;
    private View emailVerificationChangedView;
    private View emailVerifiedView;
    private View usedFreebieView;

    public SignupLoginAdminFragment_ViewBinding(final SignupLoginAdminFragment target, View source) {
        this.target = target;

        View view;
        // Every lookup uses the required form, so a layout missing any of these ids fails here at
        // bind time instead of leaving a field null for updateToggleLabels to trip over.
        target.mEmailVerified = Utils.findRequiredViewAsType(source, R.id.admin_value_toggle_email_verified, "field 'mEmailVerified'", TextView.class);
        target.mEmailVerificationAddressChanged = Utils.findRequiredViewAsType(source, R.id.admin_value_toggle_email_verification_changed, "field 'mEmailVerificationAddressChanged'", TextView.class);
        target.mCheckVerification = Utils.findRequiredViewAsType(source, R.id.admin_value_toggle_check_verification, "field 'mCheckVerification'", TextView.class);
        target.mUsedFreebie = Utils.findRequiredViewAsType(source, R.id.admin_value_toggle_pre_verification_freebie, "field 'mUsedFreebie'", TextView.class);
        view = Utils.findRequiredView(source, R.id.admin_item_toggle_check_verification, "method 'toggleCheckVerification'");
        checkVerificationView = view;
        // The debouncing listener ignores a click that arrives before the previous one has been
        // reset, so a fast double tap flips the toggle once rather than flipping it and back.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toggleCheckVerification();
            }
        });
        view = Utils.findRequiredView(source, R.id.admin_item_toggle_email_verified, "method 'toggleEmailVerified'");
        emailVerifiedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toggleEmailVerified();
            }
        });
        view = Utils.findRequiredView(source, R.id.admin_item_toggle_email_verification_changed, "method 'toggleEmailVerificationAddressChanged'");
        emailVerificationChangedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toggleEmailVerificationAddressChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.admin_item_toggle_pre_verification_freebie, "method 'toggleHasUsedFreebie'");
        usedFreebieView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toggleHasUsedFreebie();
            }
        });
    }

    @Override
    public void unbind() {
        SignupLoginAdminFragment target = this.target;
        // Because the check comes before any clearing, a repeated unbind throws at once and
        // touches no field or listener.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEmailVerified = null;
        target.mEmailVerificationAddressChanged = null;
        target.mCheckVerification = null;
        target.mUsedFreebie = null;

        // Each listener is removed before its view reference is dropped, so after onStop the rows
        // can no longer call into the fragment, whose label fields are already null.
        checkVerificationView.setOnClickListener(null);
        checkVerificationView = null;
        emailVerifiedView.setOnClickListener(null);
        emailVerifiedView = null;
        emailVerificationChangedView.setOnClickListener(null);
        emailVerificationChangedView = null;
        usedFreebieView.setOnClickListener(null);
        usedFreebieView = null;
    }
}
