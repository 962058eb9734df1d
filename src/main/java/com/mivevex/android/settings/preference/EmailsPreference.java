/*
 * Lists the user's PayPal email addresses in sorted order above an "add another" control. When the
 * user is logged in, tapping that control opens a text prompt, sends the address to the session
 * API, and shows a success dialog or an error dialog chosen from the failure message. When logged
 * out, the control gets new text and a faint color and no click listener. onCreateView sets
 * rootView, which populateEmails reads, so populateEmails must only run after onCreateView.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import api.Apis;
import api.Controllers;

import app.auth.LoginController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.shared.util.BCLog;

import androidx.core.content.ContextCompat;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class EmailsPreference extends Preference {
    /**
     * Null until onCreateView, and populateEmails dereferences it without a check.
     */
    public View rootView;

    public EmailsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void populateEmails() {
        LayoutInflater li = LayoutInflater.from(getContext());

        ViewGroup wrapper = (ViewGroup) rootView.findViewById(R.id.settings_fan_emails);

        // The add-another control is taken before the wrapper is cleared and put back afterwards,
        // so it survives the rebuild.
        View addAnotherButton = wrapper.findViewById(R.id.settings_email_add_another);

        wrapper.removeAllViews();

        if (addAnotherButton != null) wrapper.addView(addAnotherButton);

        // Sorting a new list leaves the controller's collection in its own order. Natural String
        // order is case-sensitive, so "Zed@x" sorts before "amy@x".
        ArrayList<String> emailList = new ArrayList<String>(Controllers.getBioController().getPaypalEmails());
        Collections.sort(emailList);

        boolean first = true;
        for(String email : emailList) {
            View emailItemView = li.inflate(R.layout.settings_pref_email_item, wrapper, false);
            View child = emailItemView.findViewById(R.id.settings_pref_email_address);
            // An item whose address view is not a TextView is skipped and never added.
            if(child instanceof TextView) {
                ((TextView) child).setText(email);

                // Make sure the first one has no top padding
                int paddingTop = first ? 0 : child.getPaddingTop();
                child.setPadding(child.getPaddingLeft(), paddingTop, child.getPaddingRight(), child.getPaddingBottom());

                // Index childCount - 1 puts each item just before the last child. With the
                // add-another control present, the emails stay above it in sorted order.
                wrapper.addView(emailItemView, wrapper.getChildCount() - 1);

                first = false;
            }
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);

        // A layout preview gets the bare view with no controller access.
        if (parent.isInEditMode()) return rootView;

        populateEmails();

        View addAnother = rootView.findViewById(R.id.settings_email_add_another);
        if(addAnother != null) {

            // Only a logged-in user gets the click listener, so while logged out the control does
            // nothing.
            if (LoginController.isLoggedIn()) {
                addAnother.setOnClickListener(this.addClickListener);
            } else {
                // if we're logged out, change the text and fade it out
                if (addAnother instanceof TextView) {
                    TextView addAnotherTextView = (TextView) addAnother;
                    addAnotherTextView.setText(R.string.settings_label_logged_out);
                    addAnotherTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.listItemTextFaint));
                }
            }
        }

        return rootView;
    }

    /**
     * Field initializers run during construction, so this listener already exists when
     * onCreateView attaches it.
     */
    public View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ViewUtils.InputListener inputListener = new ViewUtils.InputListener() {

                @Override
                public void onSubmit(final String email) {
                    // Empty input is dropped silently and no request is sent.
                    if (StringUtils.isEmpty(email)) {
                        return;
                    }

                    // Both listeners are main-thread variants, so the dialogs they show are
                    // created on the UI thread.
                    Apis.getSessionApi()
                        .addEmail(email)
                        .addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
                            @Override
                            public void onSuccessOnMainThread(JSONObject data) {
                                // The success template is formatted with the address that was
                                // submitted.
                                Controllers.getViewUtils().showTitledMessageDialog(getContext(),
                                                                  String.format(TellaTo.getInstance().getString(R.string.settings_prompt_new_email_success), email),
                                                                  TellaTo.getInstance().getString(R.string.settings_prompt_new_email_title));
                            }
                        })
                        .addFailureListener(new Promise.MainThreadFailureListener() {
                            @Override
                            public void onFailureOnMainThread(String message, Throwable t) {
                                try {
                                    // The failure text is checked for substrings in order: "dupe"
                                    // first, then "empty", and anything else, including null, gets
                                    // the generic error. A message that contains both words shows
                                    // the duplicate error.
                                    if (message != null && message.contains("dupe")) {
                                        Controllers.getViewUtils().showMessageDialogRes(getContext(), R.string.settings_prompt_new_email_error_dupe);
                                    } else if (message != null && message.contains("empty")) {
                                        Controllers.getViewUtils().showMessageDialogRes(getContext(), R.string.settings_prompt_new_email_error_nada);
                                    } else {
                                        Controllers.getViewUtils().showMessageDialogRes(getContext(), R.string.settings_prompt_new_email_error);
                                    }
                                } catch (WindowManager.BadTokenException e) {
                                    // A BadTokenException means the window could no longer show a
                                    // dialog, for example once its screen has gone, so it is
                                    // logged instead of crashing.
                                    BCLog.UI_LOG.errorException(e, "Something happened when trying to popupMessage");
                                }
                            }
                        });
                }

                @Override
                public void onCancel() {
                }
            };

            // The prompt opens with empty text, and onSubmit receives whatever the user typed.
            Controllers.getViewUtils().showInputDialogWithText(getContext(), R.string.settings_prompt_new_email, "", inputListener);
        }
    };
}
