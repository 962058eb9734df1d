package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.AuthPresenter;
import app.user.AccountApi;

import com.mivevex.android.R;
import com.mivevex.tellato.user.data.ForgotPasswordResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;

import util.StringUtils;

/**
 * Moves from prompt to success or error, reusing the dialog's two buttons. It also receives the
 * forgot-password API result.
 */
public class ForgotPasswordDialog implements View.OnClickListener, AccountApi.ForgotPasswordCallback {

    public final AuthPresenter presenter;
    public AlertDialog dialog;

    // For tracking results between the API result and the UI.
    public String errorMessage;

    /* Called to initialize the dialog's contents. */
    public ForgotPasswordDialog(final Context context, final AuthPresenter presenter,
                                final DialogInterface.OnDismissListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        // Special content for this dialog.
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View root = inflater.inflate(R.layout.forgot_password_dialog_contents, null, false);

        builder.setView(root);
        // Null handlers here. The real ones are installed on the buttons in showPrompt after
        // show(). The builder's own handling dismisses on every click, which would close the
        // dialog before the result arrives.
        builder.setPositiveButton(R.string.dialog_string_send, null);
        builder.setNegativeButton(R.string.dialog_string_cancel, null);

        // Bind view holders and data.
        this.presenter = presenter;
        bindViews(root);
        // Prefilled into the field each time showPrompt runs.
        initialUsername = presenter.getTypedEmail();

        // Configure the views.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitEnabled(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Show the dialog.
        dialog = builder.create();
        // Clearing dialog also makes the show* methods do nothing for a result that arrives after
        // dismissal.
        dialog.setOnDismissListener(d -> {
            listener.onDismiss(d);
            dialog = null; // Make this dialog eligible for garbage collection.
        });
        // Must come before setState, since getButton only returns the buttons once the dialog has
        // been shown.
        dialog.show();

        // Set initial state.
        setState(state_prompt);
    }

    public final void bindViews(View root) {
        messageView = (TextView) root.findViewById(R.id.message);
        usernameField = (EditText) root.findViewById(R.id.username_email);
    }

    /**
     * Forgot password API result - callback.
     */
    @Override
    public void onResult(ForgotPasswordResponse response, Throwable exception) {
        if (response != null && response.isOk()) {
            setState(state_success);
        } else {
            // Find how to get the error message.
            if (exception instanceof GsonErrorResponseException) {
                // The validation text is compared with known strings in showError.
                errorMessage = ((GsonErrorResponseException) exception).getResponse().getFirstValidationError();
            } else if (exception != null) {
                errorMessage = exception.getMessage();
                BCLog.DATA_LOG.warnException(exception, "Unexpected exception from forgot password endpoint.");
            }

            setState(state_error);
        }
    }

    /*
     * Visual state.
     */
    private static final int state_prompt = 1;
    private static final int state_success = 2;
    private static final int state_error = 3;

    // Views.
    public TextView messageView;
    public EditText usernameField;
    public final String initialUsername;
    /**
     * Starts at 0, which matches no state, so the first setState(state_prompt) is not skipped.
     */
    public int state;

    // Enables the submit button if the username is not empty.
    public void updateSubmitEnabled(CharSequence username) {
        // Only run in the prompt state.
        if (state != state_prompt) {
            // In other states the buttons have other roles, so their enabled state is left alone.
            return;
        }

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setEnabled(!StringUtils.isEmpty(username));
    }

    public void setState(final int newState) {
        if (newState == state) {
            // Rerunning showPrompt would rebind listeners and reset the typed username.
            return; // Nothing to do.
        }

        // A value with no case is still recorded as the state without touching the views.
        switch (newState) {
            case state_prompt:
                showPrompt();
                break;
            case state_success:
                showSuccess();
                break;
            case state_error:
                showError();
        }

        // Update state:
        state = newState;
    }

    /**
     * The user needs to enter the email address
     */
    public final void showPrompt() {
        if (dialog == null) {
            return; // This dialog has been dismissed.
        }

        messageView.setText(R.string.login_forgot_prompt);
        usernameField.setVisibility(View.VISIBLE);

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // The positive button is the "Send" button.
        positive.setText(R.string.dialog_string_send);
        positive.setVisibility(View.VISIBLE);
        negative.setVisibility(View.VISIBLE);
        negative.setText(R.string.dialog_string_cancel);

        // Read back in onClick to tell Send apart from Cancel.
        positive.setTag(R.id.positive);
        negative.setTag(R.id.negative);

        positive.setOnClickListener(this);
        negative.setOnClickListener(this);

        // Prefilled user name.
        usernameField.setText(initialUsername);
        positive.setEnabled(!StringUtils.isEmpty(usernameField.getText()));
    }

    /**
     * The password reset request failed.
     */
    public final void showError() {
        if (dialog == null) {
            return; // This dialog has been dismissed.
        }

        // Compared with the exact server text. Any other message, including null, gets the generic
        // string.
        if ("user not found".equals(errorMessage)) {
            messageView.setText(R.string.login_forgot_not_found);
        } else if ("user is disabled".equals(errorMessage)) {
            messageView.setText(R.string.login_forgot_disabled);
        } else {
            // Unknown error message - use generic.
            messageView.setText(R.string.login_forgot_unknown);
        }
        usernameField.setVisibility(View.GONE);

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // The positive button is the "OK" button.
        positive.setText(R.string.dialog_string_ok);
        positive.setVisibility(View.VISIBLE);
        // With only the positive button visible, every click here reaches the dismiss branch of
        // onClick.
        negative.setVisibility(View.GONE);

        positive.setOnClickListener(this);
    }

    /**
     * System has successfully requested a new password.
     */
    public final void showSuccess() {
        if (dialog == null) {
            return; // This dialog has been dismissed.
        }

        messageView.setText(R.string.login_forgot_success);
        usernameField.setVisibility(View.GONE);

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // The positive button is the "Got it" button.
        positive.setText(R.string.got_it);
        positive.setVisibility(View.VISIBLE);
        negative.setVisibility(View.GONE);

        positive.setOnClickListener(this);
    }

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View v) {
        // state is checked first, so the tag is cast only in the prompt state, where both buttons
        // carry one.
        if (state == state_prompt && (int) v.getTag() == R.id.positive) {
            // Positive click on the prompt button.
            presenter.onEmailTyped(usernameField.getText().toString());
            // The outcome comes back through onResult on this object.
            AccountApi.getInstance().forgotPassword(usernameField.getText().toString(), this);

        } else {
            // Dismiss the dialog:
            dialog.dismiss();
        }
    }
}
