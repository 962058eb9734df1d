/*
 * Binds a forgot-password dialog manager's message text and username/email entry to its fields,
 * and forwards every text change in the entry to onTextEntered. The watcher and its view are
 * stored so unbind can remove that same watcher instance. unbind also nulls the fields and works
 * only once.
 */
package com.mivevex.android.support.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class ForgotPasswordDialogManager_ViewBinding implements Unbinder {
    private ForgotPasswordDialogManager target;
    private View usernameEmailView;
    private TextWatcher usernameEmailTextWatcher;

    public ForgotPasswordDialogManager_ViewBinding(ForgotPasswordDialogManager source, View view) {
        this.target = source;

        source.mMessage = Utils.findRequiredViewAsType(view, R.id.message, "field 'mMessage'", TextView.class);
        View target = Utils.findRequiredView(view, R.id.username_email, "field 'mUsernameEmail' and method 'onTextEntered'");
        source.mUsernameEmail = Utils.castView(target, R.id.username_email, "field 'mUsernameEmail'", EditText.class);
        this.usernameEmailView = target;
        // Only onTextChanged does any work, passing the current text, so the handler sees each
        // edit as it happens; the other two callbacks are empty.
        this.usernameEmailTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable p0) {
            }

            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                source.onTextEntered(p0);
            }
        };
        ((TextView) target).addTextChangedListener(this.usernameEmailTextWatcher);
    }

    public void unbind() {
        ForgotPasswordDialogManager target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMessage = null;
        target.mUsernameEmail = null;

        ((TextView) this.usernameEmailView).removeTextChangedListener(this.usernameEmailTextWatcher);
        // These references are cleared only after the removal above, which needs the same watcher
        // instance that the constructor added.
        this.usernameEmailTextWatcher = null;
        this.usernameEmailView = null;
    }
}
