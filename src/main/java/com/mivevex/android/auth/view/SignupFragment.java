/*
 * Drives an Android sign-up form as the view half of a presenter contract. It reads email,
 * password, a username or URL, terms acceptance and an optional artist account from bound widgets
 * and forwards them to a presenter, and the presenter calls back to show errors, loading,
 * artist-account choices and dialogs. Widgets are bound in onCreateView through ButterKnife and
 * released in onDestroyView, so presenter callbacks check getView() or a null widget before
 * touching them. Username and empty-email edits that arrive before setPresenter are held in
 * pending fields and replayed once the presenter is set.
 */
package com.mivevex.android.auth.view;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.auth.ArtistSignupContract;
import com.mivevex.android.auth.exception.OfflineException;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.auth.widget.ArtistAccountAdapter;
import com.mivevex.android.auth.widget.TosClickHandler;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.LinkTouchHandler;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import textformat.TextFormatter;
import visibility.ViewVisibility;
import validation.ValidationFieldNames;

import java.util.Collections;
import java.util.List;

public class SignupFragment extends BaseFragment implements ArtistSignupContract.SignupView {

    @BindView(R.id.toolbar) Toolbar mToolbar;

    @BindView(R.id.email) EditText mEmail;
    @BindView(R.id.password) EditText mPassword;
    @BindView(R.id.username) EditText mUsername;
    @BindView(R.id.url) EditText mUrl;
    @BindView(R.id.tos_checkbox) CheckBox mTosCheckbox;
    @BindView(R.id.signup_button) Button mSignupButton;
    @BindView(R.id.login_button) TextView mLoginButton;
    @BindView(R.id.password_reveal) ToggleButton mTogglePassword;
    @BindView(R.id.error_message) TextView mErrorMessage;
    @BindView(R.id.progress) ProgressBar mProgressBar;
    @BindView(R.id.prefilled_email_container) View mPrefilledEmailContainer;
    @BindView(R.id.prefilled_email_change_button) View mPrefilledEmailChangeButton;
    @BindView(R.id.prefilled_email) TextView mPrefilledEmail;
    @BindView(R.id.artist_email_message) TextView mArtistEmailMessage;
    @BindView(R.id.artist_account_picker) Spinner mArtistAccountPicker;
    @BindView(R.id.artist_account_picker_container) View mArtistAccountPickerContainer;
    @BindView(R.id.artist_account_preamble) TextView mArtistAccountPreamble;
    @BindView(R.id.url_container) View mUrlContainer;

    /**
     * Returned by ButterKnife.bind in onCreateView; onDestroyView calls unbind, which nulls the
     * bound widget fields and detaches their listeners.
     */
    private Unbinder unbinder;
    /**
     * Null until setPresenter runs; each input handler checks it and either returns or stores the
     * value in a pending field.
     */
    private ArtistSignupContract.ArtistSignupPresenter presenter;
    /**
     * The three visibility helpers are created per view in onCreateView and cleared in
     * onDestroyView; their callers use them only after a getView() check.
     */
    private ViewVisibility artistEmailMessageVisibility;
    private ViewVisibility artistAccountPickerVisibility;
    private ViewVisibility artistAccountPreambleVisibility;
    private ArtistAccountAdapter artistAccountAdapter;
    private View.OnClickListener tosClickListener;
    /**
     * One indefinite snackbar is created per view and reused: showSnackbar replaces its text
     * rather than stacking new snackbars.
     */
    private Snackbar snackbar;

    // If there is an artist account associated with the email address, these will indicate that.
    private boolean emailAssociated;
    private boolean artistIsLabel;

    // when signing up using an artist account an id is required.
    private ArtistAccountOption artistAccount;

    // Temporary holder for username text to restore to new presenter.
    private String pendingUsername;

    /**
     * Holds an emptied email that was reported before a presenter existed; setPresenter forwards
     * it and then clears it.
     */
    private String pendingEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container, because the fragment adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.signup_fragment, container, false);
        // Binding must come before any widget access below, since the bound fields are null until
        // it runs.
        unbinder = ButterKnife.bind(this, v);

        tosClickListener = new TosClickHandler();
        mLoginButton.setText(TextFormatter.format(getString(R.string.login_call_to_action_bold)));
        mTosCheckbox.setText(TextFormatter.formatWithLinks(getString(R.string.signup_tos_checkbox_label), null, tosClickListener));
        // The TOS label carries clickable spans, and LinkMovementMethod lets those spans receive
        // touches.
        mTosCheckbox.setMovementMethod(LinkMovementMethod.getInstance());
        // artistAccount can be set by setArtistAccountOption before this view exists, so the label
        // or non-label message is chosen here as well as in the setters.
        if (artistAccount != null && artistAccount.isLabel()) {
            mArtistEmailMessage.setText(TextFormatter.format(getString(R.string.signup_artist_email_already_associated_label)));
        } else {
            mArtistEmailMessage.setText(TextFormatter.format(getString(R.string.signup_artist_email_already_associated)));
        }
        artistEmailMessageVisibility = new ViewVisibility(mArtistEmailMessage);
        artistAccountPreambleVisibility = new ViewVisibility(mArtistAccountPreamble);
        artistAccountPickerVisibility = new ViewVisibility(mArtistAccountPickerContainer);

        Bundle args = getArguments();
        if (args != null) {
            // A prefilled email hides the editable field and shows a read-only copy, but mEmail
            // still gets the value because sign-up reads the address from mEmail.
            if (args.containsKey("prefilled_email")) {
                mPrefilledEmailContainer.setVisibility(View.VISIBLE);
                mEmail.setVisibility(View.GONE);
                mPrefilledEmail.setText(args.getString("prefilled_email"));
                mEmail.setText(args.getString("prefilled_email"));
            }
            // The same prefilled name goes into both name fields, so whichever one
            // setUrlFieldVisible leaves showing starts filled. The watchers are already bound, so
            // each setText reaches onUsernameChanged and, without a presenter, lands in
            // pendingUsername.
            if (args.containsKey("prefilled_username")) {
                mUsername.setText(args.getString("prefilled_username"));
                mUrl.setText(args.getString("prefilled_username"));
            }
        }

        // Applies the hidden-password input type at creation, whatever the toggle's checked state.
        togglePasswordVisible(false);

        // This initial text is replaced on every showSnackbar call; LENGTH_INDEFINITE keeps the
        // snackbar up until dismissSnackbar runs.
        snackbar = Snackbar.make(mSignupButton, getString(R.string.signup_error_invalid_password), Snackbar.LENGTH_INDEFINITE);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind every bound widget is null, which is why later presenter callbacks check
        // getView() or the widget first.
        unbinder.unbind();
        tosClickListener = null;
        artistEmailMessageVisibility = null;
        artistAccountPickerVisibility = null;
        artistAccountPreambleVisibility = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        mEmail.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setSupportActionBar needs the bound toolbar, which exists only while the view does.
        if (getView() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }
        a(this);
    }

    @OnFocusChange(R.id.email)
    void onEmailFocusChanged(boolean gotFocus) {
        // The email goes to the presenter only when focus leaves the field, so the presenter gets
        // the finished address rather than each keystroke.
        if (gotFocus) {
            return;
        }
        if (presenter != null) {
            presenter.updateEmail(mEmail.getText().toString());
        }
    }

    @OnTextChanged(R.id.email)
    void onEmailTextChanged(CharSequence s) {
        if (s == null) {
            return;
        }

        // Only a cleared field is reported here; other text waits for focus loss. For example,
        // typing "a@b" sends nothing, and deleting back to "" sends "" or stores it in
        // pendingEmail.
        if (s.length() == 0) {
            if (presenter != null) {
                presenter.updateEmail(s.toString());
            } else {
                pendingEmail = s.toString();
            }
        }
    }

    @OnFocusChange(R.id.password)
    void onPasswordFocusChanged(boolean gotFocus) {

        // Skips the check while focus is being gained, when the field is empty, or before a
        // presenter exists.
        if (gotFocus || StringUtils.isEmpty(mPassword.getText()) || presenter == null) {
            return;
        }

        presenter.checkPassword(mPassword.getText().toString());
    }

    @OnTextChanged({R.id.username, R.id.url})
    void onUsernameChanged(CharSequence s) {
        // Both the username and the URL watchers land here, so the presenter gets the text of
        // whichever field was edited last; editing one field does not change the other.
        if (presenter != null) {
            presenter.updateUsername(s.toString());
        } else {
            pendingUsername = s.toString();
        }
    }

    @OnCheckedChanged(R.id.password_reveal)
    void togglePasswordVisible(boolean visible) {

        // store selection so UI doesn't reset to beginning when toggling password visibility.
        int start = mPassword.getSelectionStart();
        int end = mPassword.getSelectionEnd();

        // The mask combines the text class with one password variation; for example, visible gives
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
        int mask = InputType.TYPE_CLASS_TEXT;

        if (visible) {
            mask |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            mask |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        mPassword.setInputType(mask);
        // Password input types can switch the field to a monospace typeface, so resetting it keeps
        // the font the same in both states.
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.setTransformationMethod(visible ? null : new PasswordTransformationMethod());
        mPassword.setSelection(start, end);
    }

    @OnTouch(R.id.tos_checkbox)
    boolean onTosTouched(CheckBox tosCheckbox, MotionEvent event) {

        // Every touch is consumed by returning true, so the checkbox never toggles itself and this
        // method is its only toggle path; with no presenter the box cannot change.
        if (presenter == null) {
            return true;
        }

        // toggle on ACTION_UP unless the touch hit a link in the tos label.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            // The link handler returns true when the touch landed on a link span; then only the
            // link acts and the box keeps its state.
            if (!LinkTouchHandler.getInstance().onTouchEvent(tosCheckbox,
                    new SpannableString(tosCheckbox.getText()),
                    event)) {
                tosCheckbox.toggle();
                // Reports the state after the toggle; for example, tapping an unchecked box sends
                // true.
                presenter.setTosAccepted(tosCheckbox.isChecked());
            }
        }
        return true;
    }

    @OnClick(R.id.signup_button)
    void onSignupClick() {
        if (presenter == null) {
            return;
        }
        // A selected artist account switches to the artist sign-up call with that account's user
        // id. In both branches the name is taken from the URL field when its container is visible,
        // and from the username field otherwise.
        if (artistAccount != null) {
            presenter.signupWithArtistAccount(mEmail.getText().toString(),
                    mPassword.getText().toString(),
                    (mUrlContainer.getVisibility() == View.VISIBLE) ? mUrl.getText().toString() : mUsername.getText().toString(),
                    artistAccount.getUserId());
        } else {
            presenter.signup(mEmail.getText().toString(),
                    mPassword.getText().toString(),
                    (mUrlContainer.getVisibility() == View.VISIBLE) ? mUrl.getText().toString() : mUsername.getText().toString());
        }
    }

    @OnClick(R.id.login_button)
    void onLoginClick() {
        if (presenter == null) {
            return;
        }
        presenter.onLoginClicked();
    }

    @OnClick(R.id.prefilled_email_change_button)
    void onChangePrefilledEmailClick() {
        // Swaps the read-only email back to the editable field, filled with the prefilled text and
        // with the caret at the end. Focus lands there, so leaving the field later sends the
        // address through onEmailFocusChanged.
        mEmail.setVisibility(View.VISIBLE);
        mPrefilledEmailContainer.setVisibility(View.GONE);
        mEmail.setText(mPrefilledEmail.getText());
        mEmail.setSelection(mEmail.getText().length());
        mEmail.requestFocus();
    }

    /**
     * View interface methods
     */

    @Override
    public void setPresenter(ArtistSignupContract.ArtistSignupPresenter presenter) {
        // Replays values captured before any presenter existed, username first and then email, and
        // clears each one so it is sent only once.
        this.presenter = presenter;
        if (pendingUsername != null) {
            presenter.updateUsername(pendingUsername);
            pendingUsername = null;
        }
        if (pendingEmail != null) {
            this.presenter.updateEmail(pendingEmail);
            pendingEmail = null;
        }
    }

    @Override
    public void setSignupButtonEnabled(boolean enabled) {
        // The button is null after unbind, so a late presenter call is ignored.
        if (mSignupButton == null) {
            return;
        }
        mSignupButton.setEnabled(enabled);
    }

    @Override
    public void showValidationErrors(List<ValidationError> errors) {
        // An empty list shows nothing and leaves any current snackbar as it is.
        if (errors.isEmpty()) {
            return;
        }

        StringBuilder messages = new StringBuilder();
        // A single error also moves focus to its field, and for USERNAME that is whichever of URL
        // and username is visible. Several errors are joined with newlines without moving focus;
        // for example, two errors give "first\nsecond".
        if (errors.size() == 1) {
            ValidationError error = errors.get(0);
            messages.append(ValidationErrorFormatter.format(error));

            if (ValidationFieldNames.EMAIL.equals(error.getField())) {
                if (mEmail != null) {
                    mEmail.requestFocus();
                }
            } else if (ValidationFieldNames.PASSWORD.equals(error.getField())) {
                if (mPassword != null) {
                    mPassword.requestFocus();
                }
            } else if (ValidationFieldNames.TOS.equals(error.getField())) {
                if (mTosCheckbox != null) {
                    mTosCheckbox.requestFocus();
                }
            } else if (ValidationFieldNames.USERNAME.equals(error.getField())) {
                if (mUrlContainer != null && mUrlContainer.getVisibility() == View.VISIBLE) {
                    mUrl.requestFocus();
                } else if (mUsername != null) {
                    mUsername.requestFocus();
                }
            }

        } else {
            for (ValidationError error : errors) {
                if (messages.length() != 0) {
                    messages.append("\n");
                }

                messages.append(ValidationErrorFormatter.format(error));
            }
        }

        showSnackbar(messages.toString());

    }

    @Override
    public void showError(String message, Throwable error) {
        // A ValidationError goes through the single-error path so its field gets focus; an
        // OfflineException shows the offline string instead of message; anything else shows
        // message as given.
        if (error instanceof ValidationError) {
            showValidationErrors(Collections.singletonList((ValidationError) error));
        } else if (error instanceof OfflineException) {
            showSnackbar(getString(R.string.util_label_offline_alert));
        } else {
            showSnackbar(message);
        }
    }

    private void showSnackbar(String message) {
        if (snackbar == null) {
            return;
        }
        // The text is set first so that an already visible snackbar updates in place; show is
        // called only when it is hidden.
        snackbar.setText(message);
        if (!snackbar.isShown()) {
            snackbar.show();
        }
    }

    @Override
    public void dismissSnackbar() {
        if (snackbar == null) {
            return;
        }
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override
    public void setUrlFieldVisible(boolean visible) {
        if (getView() == null) {
            return;
        }
        // Afterwards exactly one of the URL container and the username field is visible;
        // onSignupClick and showValidationErrors read this to pick the name field.
        if (visible) {
            mUrlContainer.setVisibility(View.VISIBLE);
            mUsername.setVisibility(View.GONE);
        } else {
            mUrlContainer.setVisibility(View.GONE);
            mUsername.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void setArtistEmailState(boolean associatedWithArtist, boolean isLabel) {

        if (getView() == null) {
            return;
        }

        emailAssociated = associatedWithArtist;
        artistIsLabel = isLabel;
        // isLabel chooses between the label and non-label message text; hiding uses GONE, so the
        // message takes no layout space.
        if (associatedWithArtist) {
            artistEmailMessageVisibility.show();
            if (isLabel) {
                mArtistEmailMessage.setText(TextFormatter.format(getString(R.string.signup_artist_email_already_associated_label)));
            } else {
                mArtistEmailMessage.setText(TextFormatter.format(getString(R.string.signup_artist_email_already_associated)));
            }
        } else {
            artistEmailMessageVisibility.hide(View.GONE);
        }
    }


    @Override
    public void showFanExistsDialog(boolean showDialog) {

        // Nothing is built unless the flag is true and a view exists.
        if (!showDialog || getView() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.DialogTheme);
        builder.setMessage(R.string.signup_error_fan_exists_already);
        builder.setPositiveButton(R.string.login_label_log_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter == null) {
                    return;
                }
                presenter.loginExistingFan();
            }
        });
        builder.setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the text also fires onEmailTextChanged with an empty string, so the
                // presenter first receives "" and then null from the call below.
                mEmail.setText(null);
                mEmail.requestFocus();
                if (presenter != null) {
                    presenter.updateEmail(null);
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }


    @Override
    public void setArtistAccountOption(ArtistAccountOption option) {
        // Stored even without a view, so onCreateView can pick the message variant later.
        this.artistAccount = option;
        if (getView() == null) {
            return;
        }
        if (option != null && option.isLabel()) {
            mArtistEmailMessage.setText(TextFormatter.format(getString(R.string.signup_artist_email_already_associated_label)));
        } else {
            mArtistEmailMessage.setText(TextFormatter.format(getString(R.string.signup_artist_email_already_associated)));
        }
    }

    @Override
    public void showArtistAccounts(List<ArtistAccountOption> accountOptions) {

        if (getView() == null) {
            return;
        }


        // A new adapter is built on each call, and position 0 is preselected; the picker's
        // item-selected listener routes choices to onArtistAccountSelected.
        artistAccountAdapter = new ArtistAccountAdapter(accountOptions);
        mArtistAccountPicker.setAdapter(artistAccountAdapter);
        mArtistAccountPicker.setSelection(0, true);

        artistAccountPickerVisibility.show();
        artistAccountPreambleVisibility.show();
        // The button text switches to R.string.go here and back to R.string.sign_up in
        // hideArtistAccounts.
        mSignupButton.setText(R.string.go);
    }

    @Override
    public void hideArtistAccounts() {

        if (getView() == null) {
            return;
        }

        artistAccountPickerVisibility.hide(View.GONE);
        artistAccountPreambleVisibility.hide(View.GONE);
        mSignupButton.setText(R.string.sign_up);

    }

    @Override
    public void setFormLoading(boolean loading) {

        if (getView() == null) {
            return;
        }

        // While loading, the inputs are disabled and the sign-up button is replaced by the
        // progress bar; passing false reverses each step.
        mUsername.setEnabled(!loading);
        mPassword.setEnabled(!loading);
        mEmail.setEnabled(!loading);
        mPrefilledEmailChangeButton.setEnabled(!loading);
        mTosCheckbox.setEnabled(!loading);
        mSignupButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mTogglePassword.setEnabled(!loading);
        mArtistAccountPicker.setEnabled(!loading);
        mUrl.setEnabled(!loading);
        mUrlContainer.setEnabled(!loading);

    }


    /**
     * Called from the picker's item-selected listener and needs both a view and a presenter. The
     * chosen option becomes artistAccount, which makes onSignupClick use the artist sign-up call.
     */
    void onArtistAccountSelected(int position) {

        if (getView() == null) {
            return;
        }

        if (presenter == null) {
            return;
        }

        // set the currently selected artist account
        artistAccount = artistAccountAdapter.getOption(position);
        presenter.selectArtistAccount(artistAccountAdapter.getOption(position));
    }


}
