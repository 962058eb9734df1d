/*
 * Adds a login link and a sign-up button to a settings row. Each click first runs the shared login
 * or sign-up click handler and then tells the optional callback. Either control may be missing
 * from the layout, and a missing one is skipped.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;

import androidx.core.content.ContextCompat;

import ui.auth.LoginClickListener;
import ui.auth.SignupClickListener;

public class LoginPreference extends Preference {
    /**
     * May be null, and each click handler checks it at click time, so setLoginCallback can be
     * called before or after the view is built.
     */
    public LoginCallback listener;

    public interface LoginCallback {
        void onButtonClicked();
    }

    public LoginPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // A layout preview skips the resource lookups and the wiring.
        if (view.isInEditMode()) return view;

        TextView loginButton = (TextView) view.findViewById(R.id.settings_pref_button_login);
        if(loginButton != null) {
            String orText = getContext().getString(R.string.settings_login_call_to_action);
            // The call-to-action text is turned into link-styled text in the link color.
            CharSequence text = Utils.formatLinkText(orText, null, ContextCompat.getColor(getContext(), R.color.bcLink));

            loginButton.setText(text);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login flow starts before the callback runs, and the sign-up handler
                    // below uses the same order.
                    new LoginClickListener().onClick(v);
                    if (listener != null) listener.onButtonClicked();
                }
            });
        }

        Button signupButton = (Button) view.findViewById(R.id.settings_pref_button_signup);
        if(signupButton != null) {
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SignupClickListener().onClick(v);
                    if (listener != null) listener.onButtonClicked();
                }
            });
        }

        return view;
    }

    public void setLoginCallback(LoginCallback listener) {
        this.listener = listener;
    }
}
