/*
 * Shows dialog-based auth flows: a login-required prompt offering sign up or log in, an email
 * verification dialog, and a launch of AuthActivity for private signup. The email dialog is run by
 * EmailChangeDialogManager, a small state machine whose state picks the message, the visible views
 * and the two button labels. Both dialog buttons call one onClick that acts on the current state
 * and on the button's tag. Resending the activation email is asynchronous, so its callbacks check
 * whether the dialog was dismissed, since dismissing unbinds the views and clears the dialog
 * reference.
 */
package com.mivevex.android.auth.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.auth.LoginRequiredController;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import com.mivevex.android.util.Promise;
import app.auth2.SignupErrorMessages;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;
import util.StringUtils;
import com.mivevex.android.shared.util.Utils;
import api.Controllers;

import java.util.ArrayList;
import java.util.List;

/**
 * Triggers dialog based flows.
 */
public class DialogFlowStarter implements LoginRequiredController.FlowStarter {
    /**
     * Read again on every call, so handlers that run later, such as button clicks, use whichever
     * root activity is current then, not the one that built the dialog.
     */
    private Context getContext() {
        return TellaTo.getInstance().getRootActivity();
    }

    @Override
    public void startFlow(final LoginRequiredMessageFactory info) {
        // The positive button opens signup and the negative button opens login, each given the
        // message factory's referrer; the dialog is dismissed after launching.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        builder.setMessage(info.buildLoginRequiredMessage());
        builder.setPositiveButton(R.string.sign_up, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                SignupClickListener.launch(getContext(), info.getReferrer());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.login, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                LoginClickListener.launch(getContext(), info.getReferrer());
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void startEmailVerifyFlow() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        // Inflated with no parent because the dialog's own layout holds it through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.email_change_dialog_contents, null);
        builder.setView(view);

        // The manager is not kept here: its constructor creates and shows the dialog, and the
        // dialog's listeners refer back to it.
        new EmailChangeDialogManager(view, builder.setTitle(R.string.email_change_dialog_title));
    }

    @Override
    public void startPrivateFanSignupFlow() {
        Intent intent = new Intent(getContext(), AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // No dialog is shown for this flow; the auth screen opens with a boolean extra marking the
        // private signup case.
        intent.putExtra("is_for_private_signup", true);
        getContext().startActivity(intent);
    }

    /**
     * Controller for Email Change dialog.
     */
    static class EmailChangeDialogManager implements View.OnClickListener {

        /**
         * Nulled by the dismiss listener, so a non-null value means the dialog is still open; the
         * resend callbacks rely on this.
         */
        private AlertDialog dialog;
        private final Unbinder unbinder;
        /**
         * Starts at 0, which matches no constant, so the first setState call never hits its early
         * return.
         */
        private int state;

        @BindView(R.id.email_view_container)
        View mEmailViewContainer;

        @BindView(R.id.email_change_dialog_message)
        TextView mMessage;

        @BindView(R.id.email_view)
        TextView mEmailView;

        @BindView(R.id.email_entry)
        EditText mEmailEntry;

        @BindView(R.id.edit_email_button)
        Button mEditEmailButton;

        /**
         * Address accepted from the entry field; null until submitNewEmail accepts one.
         */
        private String newEmail;
        /**
         * Its first entry supplies the message in the failed state; written only through
         * setValidationErrors.
         */
        private List<ValidationError> validationErrors;

        /**
         * The values are only compared for equality, and their numeric order does not follow the
         * flow (SENT is 3, CONFIRMATION 4).
         */
        private static final int STATE_VERIFY = 1;
        private static final int STATE_EDITING = 2;
        private static final int STATE_CONFIRMATION = 4;
        private static final int STATE_SENT = 3;
        private static final int STATE_FAILED = 5;

        EmailChangeDialogManager(View contentView, AlertDialog.Builder builder) {
            // Buttons are declared here so the dialog creates them; setButtons later replaces
            // their click listeners with this object.
            builder.setPositiveButton(R.string.got_it, null);
            builder.setNegativeButton(R.string.cancel, null);

            // Must run before the field accesses below, because it fills the @BindView fields and
            // wires the edit button click.
            unbinder = ButterKnife.bind(this, contentView);

            mEmailView.setText(Controllers.getBioController().getPrimaryEmail());
            // The entry field starts prefilled with the current address, so editing begins from
            // it.
            mEmailEntry.setText(Controllers.getBioController().getPrimaryEmail());
            dialog = builder.create();

            // ensure unbinding on end of lifecycle
            dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(android.content.DialogInterface unused) {
                    // Every dismiss path ends here, including onClick and the resend success
                    // handler; afterwards the bound views are null and must not be touched.
                    unbinder.unbind();
                    dialog = null;
                }
            });
            // Shown before the first setState because setButtons reads the buttons through
            // getButton, which AlertDialog provides only once the dialog has been shown.
            dialog.show();
            // A user who has already changed email opens in the sent state, which offers help;
            // otherwise the dialog opens in the verify state. Both are rendered by
            // showVerifyState.
            setState(Controllers.getLoginGate().hasChangedEmail()
                    ? STATE_SENT : STATE_VERIFY);
        }

        /**
         * If the state is already editing, setState ignores this click.
         */
        @OnClick(R.id.edit_email_button) void onEditEmailClicked() {
            setState(STATE_EDITING);
        }

        void setState(int newState) {
            // Re-entering the current state does nothing, so repeated clicks don't rebuild the
            // views.
            if (state == newState) return;
            state = newState;
            switch (state) {
                case STATE_EDITING:
                    showEditState();
                    break;
                case STATE_CONFIRMATION:
                    showConfirmState();
                    break;
                case STATE_FAILED:
                    showErrorState();
                    break;
                // Covers STATE_VERIFY and STATE_SENT, which share one layout and differ in their
                // buttons.
                default:
                    showVerifyState();
            }
        }

        void showEditState() {
            mMessage.setText(R.string.email_change_dialog_edit_message);
            mEmailViewContainer.setVisibility(View.GONE);
            mEmailEntry.setVisibility(View.VISIBLE);

            Context dialogContext = dialog.getContext();
            // The positive "send again" button leads to submitNewEmail through onClick.
            setButtons(
                    dialogContext.getString(R.string.send_again),
                    dialogContext.getString(R.string.cancel)
            );
        }

        void showVerifyState() {
            // Prefers the address accepted during editing, falling back to the current primary
            // email.
            String email = StringUtils.isEmpty(newEmail) ? Controllers.getBioController().getPrimaryEmail() : newEmail;
            // The string resource is formatted with the address and rendered as HTML.
            mMessage.setText(
                    Utils.fromHtml(mMessage.getContext().getString(R.string.email_change_dialog_message, email))
            );
            mEmailView.setText(email);
            mEditEmailButton.setText(R.string.change_email_button);
            mEmailView.setVisibility(View.GONE);
            mEmailViewContainer.setVisibility(View.VISIBLE);
            mEmailEntry.setVisibility(View.GONE);

            Context dialogContext = dialog.getContext();
            if (state == STATE_CONFIRMATION) {
                setButtons(
                        dialogContext.getString(R.string.dialog_string_yes), null);
            } else if (state == STATE_SENT) {
                // Sent state: positive closes the dialog and negative sends feedback through
                // onClick before closing.
                setButtons(
                        dialogContext.getString(R.string.got_it),
                        dialogContext.getString(R.string.get_help));
            } else {
                // The verify state passes no negative label, leaving only "got it", which closes
                // the dialog.
                setButtons(
                        dialogContext.getString(R.string.got_it), null);
            }
            // The edit button is hidden only in the sent state.
            mEditEmailButton.setVisibility(state == STATE_SENT ? View.GONE : View.VISIBLE);
        }

        void showConfirmState() {
            mMessage.setText(R.string.email_change_confirm_message);
            // Shows the address awaiting confirmation; the edit button stays visible so the user
            // can go back to editing.
            mEmailView.setText(newEmail);
            mEmailView.setVisibility(View.VISIBLE);
            mEditEmailButton.setText(R.string.change_email_button_confirmation_text);
            mEmailViewContainer.setVisibility(View.VISIBLE);
            mEmailEntry.setVisibility(View.GONE);


            Context dialogContext = dialog.getContext();
            // Choosing "yes" resends the activation email through onClick, and cancel dismisses
            // the dialog.
            setButtons(dialogContext.getString(R.string.dialog_string_yes),
                    dialogContext.getString(R.string.cancel));
            mEditEmailButton.setVisibility(View.VISIBLE);
        }

        void showErrorState() {
            // With no stored errors the views are left as they were, although the state has
            // already changed to failed.
            if (validationErrors != null && !validationErrors.isEmpty()) {
                mMessage.setText(SignupErrorMessages.getErrorMessage(validationErrors.get(0)));
                mEmailViewContainer.setVisibility(View.GONE);
                mEmailEntry.setVisibility(View.GONE);
                Context dialogContext = dialog.getContext();
                // The single positive button returns to editing through onClick.
                setButtons(dialogContext.getString(R.string.change_email_button_confirmation_text), null);
            }
        }

        private void setButtons(CharSequence positiveButtonText, CharSequence negativeButtonText) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setText(positiveButtonText);
            negativeButton.setText(negativeButtonText);
            // The tags let the shared onClick tell the two buttons apart.
            positiveButton.setTag(R.id.positive);
            negativeButton.setTag(R.id.negative);
            // A button whose label StringUtils.isEmpty reports as empty is hidden.
            positiveButton.setVisibility(StringUtils.isEmpty(positiveButtonText) ? View.GONE : View.VISIBLE);
            negativeButton.setVisibility(StringUtils.isEmpty(negativeButtonText) ? View.GONE : View.VISIBLE);
            // Because these listeners replace the dialog's own, a click dismisses the dialog only
            // when onClick reaches its last line.
            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the tag set in setButtons, unboxed to compare with R.id.positive and
            // R.id.negative.
            int which = (int) v.getTag();
            // Each return keeps the dialog open. Every other combination falls through and
            // dismisses it, for example cancel while editing or any button in the verify state.
            switch (state) {
                case STATE_SENT:
                    if (which == R.id.negative) Controllers.getSupportController().sendFeedback(v.getContext());
                    break;
                case STATE_CONFIRMATION:
                    if (which == R.id.positive) {
                        // Reads the entry field, which has been hidden since submitNewEmail
                        // validated it.
                        resendActivationEmail(dialog.getContext(), mEmailEntry.getText().toString());
                        return;
                    }
                    break;
                case STATE_FAILED:
                    if (which == R.id.positive) {
                        setState(STATE_EDITING);
                        return;
                    }
                    break;
                case STATE_EDITING:
                    if (which == R.id.positive) {
                        submitNewEmail();
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Dismiss the dialog on any other event.
            dialog.dismiss();
        }

        private void submitNewEmail() {
            // An invalid address only shows a toast and leaves the dialog in the editing state.
            if (!PatternUtils.isEmailAddress(mEmailEntry.getText())) {
                Toast.makeText(dialog.getContext(), R.string.invalid_email_address, Toast.LENGTH_LONG).show();

            } else {
                newEmail = mEmailEntry.getText().toString();
                setState(STATE_CONFIRMATION);
            }
        }

        /**
         * The context captured at click time is used for the follow-up dialog and the toast even
         * after this dialog has closed.
         */
        private void resendActivationEmail(final Context context, final String email) {
            Controllers.getSignupController().resendActivationEmail(email)
                    .addSuccessListener(new Promise.SuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            // The dialog may already have been dismissed and nulled; a standalone
                            // notice replaces it.
                            if (dialog != null) dialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
                            builder.setMessage(R.string.email_verification_sent);
                            builder.setPositiveButton(R.string.done, new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }).addFailureListener(new Promise.FailureListener() {
                        @Override
                        public void onFailure(String msg, Throwable ex) {
                            // Starts empty, so a failure without validation errors in the response
                            // takes the log-and-toast path.
                            List<ValidationError> validationErrors = new ArrayList<>(0);
                            if (ex instanceof GsonErrorResponseException) {
                                GsonErrorResponseException responseException = (GsonErrorResponseException) ex;
                                if (responseException.getResponse().getValidationErrors() != null) {
                                    validationErrors = responseException.getResponse().getValidationErrors();
                                }
                            }
                            if (!validationErrors.isEmpty()) {
                                // The dialog may have been dismissed while the request ran.
                                if (dialog == null) return;
                                // Stored before the state change because showErrorState reads the
                                // field.
                                setValidationErrors(validationErrors);
                                setState(STATE_FAILED);
                            } else {
                                // Failures without validation errors are logged and reported by
                                // toast, and the dialog state stays unchanged.
                                BCLog.LOGIN_LOG.errorException(ex, "Error resending activation email to", email, ":", msg);
                                Toast.makeText(context, R.string.activation_email_resend_failed, Toast.LENGTH_LONG).show();
                            }

                        }
                    });
        }

        /**
         * Sets the field that the failure handler's local list shadows.
         */
        private void setValidationErrors(List<ValidationError> errors) {
            validationErrors = errors;
        }
    }
}
