/*
 * Binds ArtistSignupFragment's toolbar, username field, terms checkbox, signup button and progress
 * bar from a root view. It wires three inputs: text changes on the username, raw touches on the
 * checkbox, and clicks on the button. Listener objects and their views are kept in fields so
 * unbind can detach exactly what was attached. unbind runs once per instance and throws if called
 * again.
 */
package com.mivevex.android.auth.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class ArtistSignupFragment_ViewBinding implements Unbinder {
    private ArtistSignupFragment target;

    private View usernameView;
    private TextWatcher usernameTextWatcher;
    private View tosCheckboxView;
    private View signupButtonView;

    public ArtistSignupFragment_ViewBinding(final ArtistSignupFragment target, View source) {
        this.target = target;

        View view;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // The username view is looked up once and used both for the typed field and as the owner
        // of the text watcher.
        view = Utils.findRequiredView(source, R.id.username, "field 'mUsername' and method 'onUsernameChanged'");
        target.mUsername = Utils.castView(view, R.id.username, "field 'mUsername'", EditText.class);
        usernameView = view;
        // Only onTextChanged forwards to the fragment; the other two callbacks do nothing. The
        // watcher is stored because removeTextChangedListener needs this same instance.
        usernameTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onUsernameChanged(p0);
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            @Override
            public void afterTextChanged(Editable p0) {
            }
        };
        ((TextView) view).addTextChangedListener(usernameTextWatcher);
        view = Utils.findRequiredView(source, R.id.tos_checkbox, "field 'mTosCheckbox' and method 'onTosTouched'");
        target.mTosCheckbox = Utils.castView(view, R.id.tos_checkbox, "field 'mTosCheckbox'", CheckBox.class);
        tosCheckboxView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1) {
                // The handler's result is returned unchanged, so onTosTouched returning true
                // consumes every touch on the checkbox. castParam casts the touched view to
                // CheckBox to match the handler's parameter.
                return target.onTosTouched(Utils.castParam(p0, "onTouch", 0, "onTosTouched", 0, CheckBox.class), p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.signup_button, "field 'mSignupButton' and method 'onSignupClick'");
        target.mSignupButton = Utils.castView(view, R.id.signup_button, "field 'mSignupButton'", Button.class);
        signupButtonView = view;
        // Clicks go through the debouncing listener, so a second tap that lands before the first
        // is reset is ignored rather than sending signup again.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSignupClick();
            }
        });
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        ArtistSignupFragment target = this.target;
        // The target is checked and nulled before anything else, so a second unbind throws without
        // touching the fragment.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mUsername = null;
        target.mTosCheckbox = null;
        target.mSignupButton = null;
        target.mProgressBar = null;

        ((TextView) usernameView).removeTextChangedListener(usernameTextWatcher);
        usernameTextWatcher = null;
        usernameView = null;
        // Removing the listeners means that after onDestroyView no touch or click reaches a
        // fragment whose view fields are already null.
        tosCheckboxView.setOnTouchListener(null);
        tosCheckboxView = null;
        signupButtonView.setOnClickListener(null);
        signupButtonView = null;
    }
}
