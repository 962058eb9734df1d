/*
 * Builds and immediately shows a password-reset dialog that moves through three states: a prompt
 * for a username or email, success, and error. The Send button passes the entered text to
 * ForgotPasswordRequester with this object as the callback. onResponse then switches to the
 * success or error state, and any other button click dismisses. When the dialog is dismissed, the
 * caller's listener runs, the view bindings are released and the dialog reference is dropped, so
 * later show calls return early.
 */
package com.mivevex.android.support.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.auth.ArtistSignupContract;
import com.mivevex.tellato.user.data.ForgotPasswordResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.StringUtils;

import userapi.ForgotPasswordRequester;

public class ForgotPasswordDialogManager implements View.OnClickListener, ForgotPasswordRequester.ForgotPasswordCallback {
  private static final int STATE_PROMPT = 1;
  private static final int STATE_SENT = 2;
  private static final int STATE_ERROR = 3;
  /**
   * Starts at 0, which matches no state, so the constructor's setState(STATE_PROMPT) is not
   * skipped by the equality check.
   */
  private int state;
  /**
   * Holds the message from the last failed response. A failure with no Throwable leaves the
   * previous value, or null, in place.
   */
  private String lastError;

  private AlertDialog dialog;
  private final Unbinder unbinder;
  private final ArtistSignupContract.ArtistSignupPresenter authManager;
  private final String initialEmail;

  @BindView(R.id.message)
  TextView mMessage;
  @BindView(R.id.username_email)
  EditText mUsernameEmail;

  public ForgotPasswordDialogManager(Context context, ArtistSignupContract.ArtistSignupPresenter authManager,
                                     DialogInterface.OnDismissListener onDismissListener) {
    AlertDialog.Builder b = new AlertDialog.Builder(context, R.style.DialogTheme);
    View v = LayoutInflater.from(context).inflate(R.layout.forgot_password_dialog_contents, null, false);
    b.setView(v);
    // The buttons get null listeners here and receive their real ones in the show methods after
    // show(), which keeps Send from dismissing the dialog automatically.
    b.setPositiveButton(R.string.dialog_string_send, null);
    b.setNegativeButton(R.string.dialog_string_cancel, null);
    this.authManager = authManager;
    this.unbinder = ButterKnife.bind(this, v);
    this.initialEmail = authManager.getEmail();

    dialog = b.create();
    dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(onDismissListener, dialogInterface));

    dialog.show();
    // This must follow show(), because AlertDialog creates its buttons only then and the show
    // methods fetch them.
    setState(STATE_PROMPT);
  }

  private void onDialogDismissed(DialogInterface.OnDismissListener onDismissListener, DialogInterface i) {
    onDismissListener.onDismiss(i);
    this.unbinder.unbind();
    dialog = null;
  }

  void setState(int state) {
    // Repeating the current state is a no-op. The state is stored even when the dialog is already
    // gone and the show methods return early.
    if (state == this.state) return;
    switch (state) {
      case STATE_PROMPT:
        showPrompt();
        break;
      case STATE_ERROR:
        showError();
        break;
      case STATE_SENT:
        showSuccess();
        break;
    }
    this.state = state;
  }

  private void showSuccess() {
    if (dialog == null) return;

    mMessage.setText(R.string.login_forgot_success);
    mUsernameEmail.setVisibility(View.GONE);

    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    okButton.setText(R.string.got_it);
    okButton.setVisibility(View.VISIBLE);
    noButton.setVisibility(View.GONE);
    okButton.setOnClickListener(this);
  }

  private void showError() {
    if (dialog == null) return;

    // The comparisons match exact strings. Null or any other text falls through to the generic
    // message.
    if ("user not found".equals(lastError)) {
      mMessage.setText(R.string.login_forgot_not_found);
    } else if ("user is disabled".equals(lastError)) {
      mMessage.setText(R.string.login_forgot_disabled);
    } else {
      mMessage.setText(R.string.login_forgot_unknown);
    }
    mUsernameEmail.setVisibility(View.GONE);

    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    okButton.setText(R.string.dialog_string_ok);
    okButton.setVisibility(View.VISIBLE);
    noButton.setVisibility(View.GONE);
    okButton.setOnClickListener(this);
  }

  private void showPrompt() {
    if (dialog == null) return;

    mMessage.setText(R.string.login_forgot_prompt);
    mUsernameEmail.setVisibility(View.VISIBLE);
    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    okButton.setText(R.string.dialog_string_send);
    okButton.setVisibility(View.VISIBLE);
    noButton.setVisibility(View.VISIBLE);
    noButton.setText(R.string.dialog_string_cancel);
    // These tags let onClick tell Send from Cancel. Only the prompt state reads them.
    okButton.setTag(R.id.positive);
    noButton.setTag(R.id.negative);
    okButton.setOnClickListener(this);
    noButton.setOnClickListener(this);

    // setText triggers onTextEntered. On the first prompt, state is still 0, so that handler
    // returns early, and the next line sets the Send button's enabled state itself.
    mUsernameEmail.setText(initialEmail);
    okButton.setEnabled(!StringUtils.isEmpty(mUsernameEmail.getText()));
  }

  @OnTextChanged(R.id.username_email)
  void onTextEntered(CharSequence s) {
    // Outside the prompt, the positive button means "OK" or "Got it" and must stay enabled
    // whatever the field holds.
    if (state != STATE_PROMPT) return;
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!StringUtils.isEmpty(s));
  }

  @Override
  public void onClick(View v) {
    // Send in the prompt state saves the text on the presenter and starts the request, leaving the
    // dialog open until onResponse. Every other click, including Cancel, OK and Got it, dismisses.
    if (state == STATE_PROMPT && (Integer) v.getTag() == R.id.positive) {
      authManager.setEmail(mUsernameEmail.getText().toString());
      ForgotPasswordRequester.getInstance().request(mUsernameEmail.getText().toString(), this);
    } else {
      dialog.dismiss();
    }
  }

  @Override
  public void onResponse(ForgotPasswordResponse response, Throwable error) {
    // Success needs both a non-null response and isOk(). A GsonErrorResponseException supplies its
    // first validation error, and other Throwables supply their message and are logged.
    if (response != null && response.isOk()) {
      setState(STATE_SENT);
    } else {
      if (error instanceof GsonErrorResponseException) {
        lastError = ((GsonErrorResponseException) error).getErrorResponse().getFirstValidationError();
      } else if (error != null) {
        lastError = error.getMessage();
        BCLog.auth.logError(error, "Unexpected exception from forgot password endpoint.");
      }
      setState(STATE_ERROR);
    }
  }
}
