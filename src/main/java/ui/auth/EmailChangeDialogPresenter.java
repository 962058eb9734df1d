/*
 * Starts the flows that a login-required gate asks for, building each dialog or intent on the root
 * activity fetched at call time. startFlow offers sign up or log in. startPrivateFanSignupFlow
 * opens the auth screen for private signup. startEmailVerifyFlow inflates the email-change
 * contents and hands the builder to EmailChangeDialogView, which creates and shows the dialog and
 * runs it as a small state machine. setState picks a show method that rewrites the message, the
 * view visibility and the two buttons, while clicks on those buttons come back through onClick,
 * keyed by the tags that setButtonLabels sets.
 */
package ui.auth;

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

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;

import api.Controllers;

import com.mivevex.android.auth.LoginRequiredMessageFactory;
import com.mivevex.android.auth.LoginRequiredController;

import app.auth2.SignupErrorMessages;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class EmailChangeDialogPresenter implements LoginRequiredController.FlowStarter {
    /**
     * Fetched anew on every call rather than cached, so each flow uses whatever activity is the
     * root at that moment.
     */
    public final Context getContext() {
        return TellaTo.getInstance().getRootActivity();
    }

    @Override
    public void startEmailVerifyFlow() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        // Inflated with no parent, because the dialog attaches the view itself through setView.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.email_change_dialog_contents, null);
        alertDialogBuilder.setView(dialogView);

        // The title is set on the builder before it is handed over. The constructor creates and
        // shows the dialog, so the new instance needs no reference here and stays reachable
        // through the listeners it installs.
        new EmailChangeDialogView(dialogView, alertDialogBuilder.setTitle(R.string.email_change_dialog_title));
    }

    @Override
    public void startPrivateFanSignupFlow() {
        Intent intent = new Intent(getContext(), AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // This uses its own extra, unlike launchSignup. It also does no network check and sets no
        // signup referrer.
        intent.putExtra("is_for_private_signup", true);
        getContext().startActivity(intent);
    }

    @Override
    public void startFlow(LoginRequiredMessageFactory authContext) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        alertDialogBuilder.setMessage(authContext.buildLoginRequiredMessage());
        // Sign up is the positive button and log in is the negative one. Both pass the factory's
        // referrer and then dismiss, even when the launch returns early because the device is
        // offline.
        alertDialogBuilder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SignupClickListener.launchSignup(getContext(), authContext.getReferrer());
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                LoginClickListener.launchLogin(getContext(), authContext.getReferrer());
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Drives the email-change dialog through five states held in state. Each state decides what
     * the positive and negative buttons do in onClick. Any click that is not handled there
     * dismisses the dialog.
     */
    public static class EmailChangeDialogView implements View.OnClickListener {
        private static final int STATE_DEFAULT = 1;
        private static final int STATE_EDIT = 2;
        private static final int STATE_HELP = 3;
        private static final int STATE_CONFIRM = 4;
        private static final int STATE_ERROR = 5;

        /**
         * View ids are reused only as two distinct int markers. onClick unboxes the tag, so a
         * button must have been given one by setButtonLabels before it is clicked.
         */
        private static final int TAG_POSITIVE = R.id.positive;
        private static final int TAG_NEGATIVE = R.id.negative;

        /**
         * Starts at 0, which matches no state constant, so the first setState from the constructor
         * (1 or 3) is never skipped by the equality check.
         */
        public int state;

        /**
         * Set to null by the dismiss listener. The asynchronous resend callbacks check it, since
         * they can run after the dialog has closed.
         */
        public AlertDialog dialog;
        public View emailContainer;
        public TextView messageView;
        public TextView currentEmailView;
        public EditText emailEntry;
        public Button editButton;

        /**
         * Filled only by a failed resend that carried server validation errors, and read by
         * showErrorState.
         */
        public List<ValidationError> validationErrors;

        /**
         * Set only after submitNewEmail accepts the typed address. When present, showDefaultState
         * shows it instead of the primary email.
         */
        public String pendingEmail;

        /**
         * The inline edit button moves to the edit state directly. It is not one of the dialog
         * buttons, so it bypasses onClick.
         */
        public final void bindEditButton(View view) {
            View button = view.findViewById(R.id.edit_email_button);
            button.setOnClickListener((v) -> onEditClick());
        }

        public final void bindViews(View view) {
            emailContainer = view.findViewById(R.id.email_view_container);
            messageView = view.findViewById(R.id.email_change_dialog_message);
            currentEmailView = view.findViewById(R.id.email_view);
            emailEntry = view.findViewById(R.id.email_entry);
            editButton = view.findViewById(R.id.edit_email_button);
        }

        /**
         * The typed text must pass the email pattern check. For example, "abc" shows a toast and
         * leaves the state at edit. A valid address is stored in pendingEmail and then moves the
         * dialog to confirm.
         */
        public final void submitNewEmail() {
            if (PatternUtils.isEmailAddress(emailEntry.getText())) {
                pendingEmail = emailEntry.getText().toString();
                setState(STATE_CONFIRM);
            } else {
                Toast.makeText(dialog.getContext(), R.string.invalid_email_address, Toast.LENGTH_LONG).show();
            }
        }

        public void onEditClick() {
            setState(STATE_EDIT);
        }

        /**
         * On success, closes this dialog if it is still open and shows a separate notice dialog.
         * On failure, server validation errors switch this dialog to the error state, while any
         * other failure is logged and shown as a toast. The context is passed in because
         * this.dialog may be null by the time either callback runs.
         */
        public final void resendActivation(Context context, String email) {
            Controllers.getSignupController().resendActivationEmail(email)
            .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                @Override
                public void onSuccessOnMainThread(Void result) {
                    // verification email resent
                    if (EmailChangeDialogView.this.dialog != null) {
                        EmailChangeDialogView.this.dialog.dismiss();
                    }

                    // Built on the captured context rather than on this.dialog, which the dismiss
                    // just above has set to null.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
                    alertDialogBuilder.setMessage(R.string.email_verification_sent);
                    alertDialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.show();
                }
            })
            .addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable error) {
                    // failed to send verification email
                    List<ValidationError> errors = new ArrayList<>(0);
                    if (error instanceof GsonErrorResponseException) {
                        GsonErrorResponseException gsonErrorResponseException = (GsonErrorResponseException)error;
                        if (gsonErrorResponseException.getResponse().getValidationErrors() != null) {
                            errors = gsonErrorResponseException.getResponse().getValidationErrors();
                        }
                    }
                    if (!errors.isEmpty()) {
                        // The dialog may have been dismissed while the request ran.
                        if (EmailChangeDialogView.this.dialog == null) return;
                        EmailChangeDialogView.this.setValidationErrors(errors);
                        EmailChangeDialogView.this.setState(STATE_ERROR);
                    } else {
                        BCLog.BANDCAMP_LOG.errorException(error, "Error resending activation email to", email, ":", message);
                        Toast.makeText(context, R.string.activation_email_resend_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        public final void setValidationErrors(List<ValidationError> errors) {
            this.validationErrors = errors;
        }

        /**
         * The order matters here. The buttons are configured on the builder before create. show
         * must run before setState, because AlertDialog.getButton returns null until the dialog
         * has been shown, and setButtonLabels needs the real buttons. Both the read-only view and
         * the entry field are prefilled with the current primary email.
         */
        public EmailChangeDialogView(View view, AlertDialog.Builder alertDialogBuilder) {
            // configure the dialog button actions, setting them to null
            // to prevent the default dismiss action
            alertDialogBuilder.setPositiveButton(R.string.got_it, (DialogInterface.OnClickListener) null);
            alertDialogBuilder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null);

            bindEditButton(view);
            bindViews(view);

            currentEmailView.setText(Controllers.getBioController().getPrimaryEmail());
            emailEntry.setText(Controllers.getBioController().getPrimaryEmail());

            dialog = alertDialogBuilder.create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EmailChangeDialogView.this.dialog = null;
                }
            });

            dialog.show();

            int initState;
            // A prior email change opens the dialog in the help state, which offers a get-help
            // button. Otherwise it opens in the default state.
            if (Controllers.getLoginGate().hasChangedEmail()) {
                initState = STATE_HELP;
            } else {
                initState = STATE_DEFAULT;
            }
            setState(initState);
        }

        /**
         * Setting the current state again does nothing. state is assigned before the show method
         * runs because showDefaultState reads it to choose buttons for the help state.
         */
        public void setState(int newState) {
            if (state == newState) {
                return;
            }
            state = newState;
            // Every state without its own layout uses the default one.
            switch (newState) {
                case STATE_DEFAULT:
                    showDefaultState();
                    break;
                case STATE_EDIT:
                    showEditState();
                    break;
                case STATE_CONFIRM:
                    showConfirmState();
                    break;
                case STATE_ERROR:
                    showErrorState();
                    break;
                default:
                    showDefaultState();
                    break;
            }
        }

        /**
         * A null or empty label hides that button, and callers pass null for that. Making this
         * object the click listener replaces the dialog's own handling, so buttons close the
         * dialog only when onClick dismisses it.
         */
        public final void setButtonLabels(CharSequence positive, CharSequence negative) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setText(positive);
            negativeButton.setText(negative);
            positiveButton.setTag(TAG_POSITIVE);
            negativeButton.setTag(TAG_NEGATIVE);
            positiveButton.setVisibility(StringUtils.isEmpty(positive)? View.GONE:View.VISIBLE);
            negativeButton.setVisibility(StringUtils.isEmpty(negative)? View.GONE:View.VISIBLE);
            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
        }

        /**
         * Only these combinations keep the dialog open: positive in edit submits, positive in
         * confirm resends, and positive in error returns to edit. Every other click, including
         * help with get help (after opening feedback) and every click in the default state, falls
         * through to dismiss.
         */
        @Override
        public void onClick(View view) {
            switch (state) {
                case STATE_EDIT:
                    if ((int)view.getTag() == TAG_POSITIVE) {
                        submitNewEmail();
                        return;
                    }
                    break;
                case STATE_CONFIRM:
                    // Send another verification email
                    if ((int)view.getTag() == TAG_POSITIVE) {
                        // Captured before the request starts, because the success path dismisses
                        // the dialog and clears the field.
                        Context context = dialog.getContext();
                        // The address is read from the entry field, which submitNewEmail has
                        // already validated into pendingEmail.
                        String newEmail = emailEntry.getText().toString();
                        resendActivation(context, newEmail);
                        return;
                    }
                    break;
                case STATE_HELP:
                    if ((int)view.getTag() == TAG_NEGATIVE) {
                        // user wants help
                        Controllers.getSupportController().sendFeedback(view.getContext());
                    }
                    break;
                case STATE_ERROR:
                    if ((int)view.getTag() == TAG_POSITIVE) {
                        setState(STATE_EDIT);
                        return;
                    }
                    break;
                default:
                    break;
            }

            // hide, no state change
            dialog.dismiss();
        }

        /**
         * Serves both the default and help states. The address shown is pendingEmail when set, and
         * otherwise the primary email. It is inserted into an HTML-formatted message, with the
         * separate email view hidden. In help, the edit button is hidden and get help takes the
         * negative button.
         */
        public void showDefaultState() {
            String displayEmail;
            if (StringUtils.isEmpty(pendingEmail)) {
                displayEmail = Controllers.getBioController().getPrimaryEmail();
            } else {
                displayEmail = pendingEmail;
            }

            messageView.setText(Utils.fromHtml(messageView.getContext().getString(R.string.email_change_dialog_message, displayEmail)));
            currentEmailView.setText(displayEmail);
            editButton.setText(R.string.change_email_button);
            currentEmailView.setVisibility(View.GONE);
            emailContainer.setVisibility(View.VISIBLE);
            emailEntry.setVisibility(View.GONE);

            Context context = dialog.getContext();

            if (state == STATE_CONFIRM) {
                setButtonLabels(context.getString(R.string.dialog_string_yes), null);
            } else if (state == STATE_HELP) {
                setButtonLabels(context.getString(R.string.got_it), context.getString(R.string.get_help));
            } else {
                setButtonLabels(context.getString(R.string.got_it), null);
            }

            editButton.setVisibility(state != STATE_HELP ? View.VISIBLE :View.GONE);
        }

        /**
         * Hides the read-only container and shows the entry field. The field keeps the prefilled
         * primary email or whatever was last typed.
         */
        public void showEditState() {
            // unlock email address entry
            messageView.setText(R.string.email_change_dialog_edit_message);
            emailContainer.setVisibility(View.GONE);
            emailEntry.setVisibility(View.VISIBLE);

            // send again / cancel
            Context context = dialog.getContext();
            // Positive here submits through submitNewEmail, and negative falls through to dismiss.
            setButtonLabels(context.getString(R.string.send_again), context.getString(R.string.cancel));
        }

        public void showConfirmState() {
            // masked email address and change email button
            messageView.setText(R.string.email_change_confirm_message);
            // Unlike the default state, the email view is shown here on its own, with the new
            // address.
            currentEmailView.setText(pendingEmail);
            // A shown email view with the container visible distinguishes this layout from the
            // default one.
            currentEmailView.setVisibility(View.VISIBLE);
            editButton.setText(R.string.change_email_button_confirmation_text);
            emailContainer.setVisibility(View.VISIBLE);
            emailEntry.setVisibility(View.GONE);

            // yes / no
            setButtonLabels(dialog.getContext().getString(R.string.dialog_string_yes), dialog.getContext().getString(R.string.cancel));
            editButton.setVisibility(View.VISIBLE);
        }

        /**
         * Changes nothing when there are no validation errors, so the previous layout stays on
         * screen. Only the first error's message is shown. The single positive button returns to
         * the edit state through onClick.
         */
        public void showErrorState() {
            if (validationErrors != null && !validationErrors.isEmpty()) {
                // error message from server
                messageView.setText(SignupErrorMessages.getErrorMessage(validationErrors.get(0)));

                // change email button with no editable email address
                emailContainer.setVisibility(View.GONE);
                emailEntry.setVisibility(View.GONE);

                // dismissible, not editable
                setButtonLabels(dialog.getContext().getString(R.string.change_email_button_confirmation_text), null);
            }
        }
    }
}
