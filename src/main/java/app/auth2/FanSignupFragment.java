/*
 * Fan signup form that also lets the user continue as an existing artist or label account. Email,
 * password, username or URL, and terms input go to the attached AuthPresenter. Until
 * attachPresenter runs, the latest username and a cleared email are kept in the pending fields and
 * replayed there. The presenter shapes the form through setAccountTypeFlags, showArtistOptions,
 * showSelectedAccount, setBandMemberVisible and setIsFan. On signup the fragment either creates an
 * account tied to the chosen artist's user id or submits a plain fan signup. Errors appear in a
 * snackbar on the activity's content view.
 */
package app.auth2;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import activity.ToolbarActivity;
import app.animation.FadeViewAnimator;
import app.auth.AuthPresenter;
import app.auth.SignupView;
import com.mivevex.android.auth.exception.NetworkNotAvailableException;
import ui.auth.ArtistAccountAdapter;
import ui.auth.TermsClickListener;
import app.ui.common.BaseFragment;
import app.user.FanAccountApi;
import com.mivevex.android.R;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.data.ValidationError;
import com.google.android.material.snackbar.Snackbar;
import util.StringUtils;

import java.util.Collections;
import java.util.List;

public class FanSignupFragment extends BaseFragment implements SignupView {
	/**
	 * Null until attachPresenter; listeners either drop input or store it as pending while it is
	 * null.
	 */
	public AuthPresenter presenter;

	public EditText usernameField;
	public EditText passwordField;
	public EditText emailField;
	public CheckBox tosCheckBox;
	public Button signupButton;
	public TextView loginButton;
	public ToggleButton passwordRevealButton;
	public TextView errorMessage;
	/**
	 * Shown in place of emailField when the arguments carry prefilled_email; emailField is still
	 * filled, so signup reads the address from it.
	 */
	public View prefilledEmailContainer;
	public TextView prefilledEmail;
	public View prefilledEmailChangeButton;
	public TextView artistEmailMessage;
	/**
	 * Created in onCreateView and nulled in onDestroyView; callers guard with getView() before
	 * using them.
	 */
	public FadeViewAnimator artistEmailMessageView;
	public TextView artistAccountPreamble;
	public FadeViewAnimator artistAccountPreambleView;
	public Spinner artistAccountPicker;
	public View artistAccountPickerContainer;
	public FadeViewAnimator artistAccountPickerView;
	/**
	 * Alternative username input; setBandMemberVisible shows either this or usernameField, never
	 * both.
	 */
	public EditText urlInput;
	public View urlContainer;
	public View.OnClickListener tosClickListener;

	public Snackbar snackbar;

	public ProgressBar progressBar;
	public Toolbar toolbar;


	// Account type flags, and values entered before a presenter is attached
	public boolean artistEmailVisible;
	public boolean artistEmailIsLabel;
	public String pendingUsername;
	/**
	 * Only set when the email field is cleared before a presenter exists.
	 */
	public String pendingEmail;

	/**
	 * Replaced on every showArtistOptions call; onArtistAccountSelected maps picker positions
	 * through it.
	 */
	public ArtistAccountAdapter artistAccountAdapter;
	/**
	 * Set by picker selection or showSelectedAccount; when non-null, signup goes to createAccount
	 * with this account's user id.
	 */
	public ArtistAccountOption selectedArtist;

	private void bindClickListeners(View view) {
		view.findViewById(R.id.signup_button).setOnClickListener(v -> onSignUpClicked());
		view.findViewById(R.id.login_button).setOnClickListener(v -> onLoginClicked());
		view.findViewById(R.id.prefilled_email_change_button).setOnClickListener(v -> onPrefilledEmailChangeClicked());
	}

	private void bindViews(View view) {
		toolbar = view.findViewById(R.id.toolbar);

		emailField = view.findViewById(R.id.email);
		passwordField = view.findViewById(R.id.password);
		usernameField = view.findViewById(R.id.username);
		tosCheckBox = view.findViewById(R.id.tos_checkbox);
		signupButton = view.findViewById(R.id.signup_button);
		loginButton = view.findViewById(R.id.login_button);
		passwordRevealButton = view.findViewById(R.id.password_reveal);
		errorMessage = view.findViewById(R.id.error_message);

		prefilledEmailContainer = view.findViewById(R.id.prefilled_email_container);
		prefilledEmailChangeButton = view.findViewById(R.id.prefilled_email_change_button);
		prefilledEmail = view.findViewById(R.id.prefilled_email);

		artistEmailMessage = view.findViewById(R.id.artist_email_message);
		artistAccountPicker = view.findViewById(R.id.artist_account_picker);
		artistAccountPickerContainer = view.findViewById(R.id.artist_account_picker_container);
		artistAccountPreamble = view.findViewById(R.id.artist_account_preamble);
		urlContainer = view.findViewById(R.id.url_container);
		urlInput = view.findViewById(R.id.url);
		progressBar = view.findViewById(R.id.progress);
	}

	@Override
	@SuppressLint("WrongConstant")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signup_fragment, container, false);

		bindViews(view);
		bindClickListeners(view);

		tosClickListener = new TermsClickListener();

		loginButton.setText(Utils.fromHtml(getString(R.string.login_call_to_action_bold)));
		tosCheckBox.setText(Utils.styledWithLinks(getString(R.string.signup_tos_checkbox_label), null, tosClickListener));
		tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

		// selectedArtist can already be set, because showSelectedAccount stores it even without a
		// view, so the message matches a label or artist account.
		if (selectedArtist != null && selectedArtist.isLabel()) {
			artistEmailMessage.setText(Utils.fromHtml(getString(R.string.signup_artist_email_already_associated_label)));
		}
		else {
			artistEmailMessage.setText(Utils.fromHtml(getString(R.string.signup_artist_email_already_associated)));
		}
		artistEmailMessageView = new FadeViewAnimator(artistEmailMessage);
		artistAccountPreambleView = new FadeViewAnimator(artistAccountPreamble);
		artistAccountPickerView = new FadeViewAnimator(artistAccountPickerContainer);

		Bundle bundle = getArguments();
		// Arguments are optional for this screen.
		if (bundle != null) {
			if (bundle.containsKey("prefilled_email")) {
				prefilledEmailContainer.setVisibility(View.VISIBLE);
				// The editable field is hidden but filled with the same address, so focus checks
				// and signup still read it.
				emailField.setVisibility(View.GONE);

				prefilledEmail.setText(bundle.getString("prefilled_email"));
				emailField.setText(bundle.getString("prefilled_email"));
			}
			// The prefilled username goes into both the username field and the URL input, so
			// whichever one setBandMemberVisible leaves visible already holds it.
			if (bundle.containsKey("prefilled_username")) {
				usernameField.setText(bundle.getString("prefilled_username"));
				urlInput.setText(bundle.getString("prefilled_username"));
			}
		}

		// Starts masked and sets the password input type and transformation.
		setPasswordVisible(false);
		// One snackbar is reused for the error messages of showSnackbarMessage until clearErrors. It
		// sits on the activity's content, since this view is not attached yet.
		snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.signup_error_invalid_password), Snackbar.LENGTH_INDEFINITE);

		// Leaving the email field sends the full address for checking.
		emailField.setOnFocusChangeListener((v, hasFocus) -> onEmailFocusChanged(hasFocus));
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				onEmailTextChanged(charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		// Leaving the password field sends it only when it is non-empty.
		passwordField.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(hasFocus));
		usernameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				onUsernameTextChanged(charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		// Shares the username handler, so typing in either field reaches the same presenter call.
		urlInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				onUsernameTextChanged(charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		passwordRevealButton.setOnCheckedChangeListener((compoundButton, isChecked) -> setPasswordVisible(isChecked));
		// Change events fired before a presenter is attached are not reported and are not stored
		// as pending.
		tosCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (presenter != null) {
				presenter.setTermsAccepted(buttonView.isChecked());
			}
		});
		artistAccountPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				onArtistAccountSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops view-lifetime references; methods that use the animators return early when
		// getView() is null.
		tosClickListener = null;
		artistEmailMessageView = null;
		artistAccountPickerView = null;
		artistAccountPreambleView = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The email field gets focus each time the fragment starts.
		emailField.requestFocus();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getView() != null) {
			((ToolbarActivity) getActivity()).setToolbar(toolbar);
		}
		showKeyboardFrom(this);
	}

	@Override
	public void showValidationErrors(List<ValidationError> errors) {
		if (errors.isEmpty()) {
			return;
		}

		StringBuilder errorBuilder = new StringBuilder();
		if (errors.size() == 1) {
			ValidationError error = errors.get(0);
			errorBuilder.append(SignupErrorMessages.getErrorMessage(error));
			if (FanAccountApi.emailKey.equals(error.getField())) {
				emailField.requestFocus();
			}
			else if (FanAccountApi.passwordKey.equals(error.getField())) {
				passwordField.requestFocus();
			}
			else if (FanAccountApi.tosKey.equals(error.getField())) {
				tosCheckBox.requestFocus();
			}
			else if (FanAccountApi.usernameKey.equals(error.getField())) {
				// A username error focuses whichever of urlInput or usernameField is currently
				// visible.
				if (urlContainer != null && urlContainer.getVisibility() == View.VISIBLE) {
					urlInput.requestFocus();
				}
				else if (usernameField != null) {
					usernameField.requestFocus();
				}
			}
		}
		else {
			// Several errors are joined with newlines and no field gets focus:
			// "emailMsg\npasswordMsg".
			for (ValidationError error : errors) {
				if (errorBuilder.length() != 0) {
					errorBuilder.append("\n");
				}
				errorBuilder.append(SignupErrorMessages.getErrorMessage(error));
			}
		}

		showSnackbarMessage(errorBuilder.toString());
	}

	// -----------------------------------------------------------------------------------
	// SignupView

	@Override
	public void showError(String message, Throwable error) {
		if (error instanceof ValidationError) {
			showValidationErrors(Collections.singletonList((ValidationError) error));
		}
		else if (error instanceof NetworkNotAvailableException) {
			// Having no network shows a fixed offline string instead of the supplied message.
			showSnackbarMessage(getString(R.string.util_label_offline_alert));
		}
		else {
			showSnackbarMessage(message);
		}
	}

	@Override
	public void setLoading(boolean loading) {
		if (getView() == null) {
			return;
		}

		// Every input is disabled while loading, and the button is hidden with the progress bar in
		// its place, so signup cannot be resubmitted.
		usernameField.setEnabled(!loading);
		passwordField.setEnabled(!loading);
		emailField.setEnabled(!loading);
		prefilledEmailChangeButton.setEnabled(!loading);
		tosCheckBox.setEnabled(!loading);
		signupButton.setVisibility(loading ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		passwordRevealButton.setEnabled(!loading);
		artistAccountPicker.setEnabled(!loading);
		urlInput.setEnabled(!loading);
		urlContainer.setEnabled(!loading);
	}

	@Override
	public void resetForm() {
		if (getView() == null) {
			return;
		}

		// Undoes showArtistOptions: hides the picker and preamble and restores the sign-up label.
		// The artist email message is left as it is.
		artistAccountPickerView.fadeOut(View.GONE);
		artistAccountPreambleView.fadeOut(View.GONE);
		signupButton.setText(R.string.sign_up);
	}

	@Override
	public void setTermsChecked(boolean enabled) {
		// Guards against calls made before onCreateView has bound the button.
		if (signupButton == null) {
			return;
		}

		signupButton.setEnabled(enabled);
	}

	@Override
	public void setAccountTypeFlags(boolean isArtist, boolean isLabel) {
		if (getView() == null) {
			return;
		}

		// The flags are stored only when a view exists, because of the early return above.
		artistEmailVisible = isArtist;
		artistEmailIsLabel = isLabel;

		if (isArtist) {
			artistEmailMessageView.fadeIn();

			if (isLabel) {
				// The wording depends on whether the email belongs to a label or an artist.
				artistEmailMessage.setText(Utils.fromHtml(getString(R.string.signup_artist_email_already_associated_label)));
			}
			else {
				artistEmailMessage.setText(Utils.fromHtml(getString(R.string.signup_artist_email_already_associated)));
			}
		}
		else {
			artistEmailMessageView.fadeOut(View.GONE);
		}
	}

	@Override
	public void showArtistOptions(List<ArtistAccountOption> artists) {
		if (getView() == null) {
			return;
		}

		// Each call builds a new adapter, selects the first account and switches the button label
		// to R.string.go.
		artistAccountAdapter = new ArtistAccountAdapter(artists);
		artistAccountPicker.setAdapter(artistAccountAdapter);
		artistAccountPicker.setSelection(0, true);

		artistAccountPickerView.fadeIn();
		artistAccountPreambleView.fadeIn();
		signupButton.setText(R.string.go);
	}

	@Override
	public void showSelectedAccount(ArtistAccountOption artist) {
		// Stored before the view check so a later onCreateView can pick the matching message.
		selectedArtist = artist;
		if (getView() == null) {
			return;
		}
		if (artist != null && artist.isLabel()) {
			artistEmailMessage.setText(Utils.fromHtml(getString(R.string.signup_artist_email_already_associated_label)));
		}
		else {
			artistEmailMessage.setText(Utils.fromHtml(getString(R.string.signup_artist_email_already_associated)));
		}
	}

	@Override
	public void setBandMemberVisible(boolean visible) {
		if (getView() == null) {
			return;
		}

		// Swaps between URL and username inputs; both already hold any prefilled username.
		if (visible) {
			urlContainer.setVisibility(View.VISIBLE);
			usernameField.setVisibility(View.GONE);
		}
		else {
			urlContainer.setVisibility(View.GONE);
			usernameField.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setIsFan(boolean fanExists) {
		// Acts only when the email already belongs to a fan; the dialog offers to log in or to
		// clear the email.
		if (!fanExists || getView() == null) {
			return;
		}

		AlertDialog.Builder cancelDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
		cancelDialog.setMessage(R.string.signup_error_fan_exists_already);
		cancelDialog.setPositiveButton(R.string.login_label_log_in, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The presenter is read when the button is clicked, since it may be gone by then.
				if (presenterOf(FanSignupFragment.this) == null) {
					return;
				}
				presenterOf(FanSignupFragment.this).showEmailLogin();
			}
		});
		cancelDialog.setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Emptying the field also runs onEmailTextChanged, which sends the empty text;
				// checkEmail(null) then follows explicitly.
				emailField.setText(null);
				emailField.requestFocus();
				if (presenterOf(FanSignupFragment.this) != null) {
					presenterOf(FanSignupFragment.this).checkEmail(null);
				}
				dialog.dismiss();
			}
		});

		cancelDialog.show();
	}

	@Override
	public void clearErrors() {
		// Nothing happens when no snackbar exists or none is shown.
		if (snackbar == null || !snackbar.isShown()) {
			return;
		}

		snackbar.dismiss();
		// The dismissed bar counts as shown until it has slid out, so the next message takes a new one.
		snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);
	}

	// -----------------------------------------------------------------------------------
	// Listeners

	public void onPrefilledEmailChangeClicked() {
		// Switches from the read-only prefilled address to the editable field with the same text,
		// cursor at the end.
		emailField.setVisibility(View.VISIBLE);
		prefilledEmailContainer.setVisibility(View.GONE);

		emailField.setText(prefilledEmail.getText());
		emailField.setSelection(emailField.getText().length());
		emailField.requestFocus();
	}

	public void onArtistAccountSelected(int position) {
		if (getView() == null || presenter == null) {
			return;
		}

		// The same adapter item is stored locally and sent to the presenter.
		selectedArtist = artistAccountAdapter.getItem(position);
		presenter.selectArtistAccount(artistAccountAdapter.getItem(position));
	}

	public void onEmailFocusChanged(boolean focused) {
		if (!focused) {
			if (presenter != null) {
				// On blur the full text is sent, even when it is empty.
				presenter.checkEmail(emailField.getText().toString());
			}
		}
	}

	// While typing only a cleared field is reported; the full address is sent when focus is lost
	public void onEmailTextChanged(CharSequence text) {
		// Typing "a" and deleting it reports "" at the moment the field becomes empty; non-empty
		// text is not sent until blur.
		if (text != null && text.length() == 0) {
			if (presenter != null) {
				presenter.checkEmail(text.toString());
			}
			else {
				pendingEmail = text.toString();
			}
		}
	}

	public void onLoginClicked() {
		if (presenter == null) {
			return;
		}
		presenter.showLogin();
	}

	public void onPasswordFocusChanged(boolean focused) {
		if (!focused && !StringUtils.isEmpty(passwordField.getText())) {
			if (presenter != null) {
				presenter.setPassword(passwordField.getText().toString());
			}
		}
	}

	public void onSignUpClicked() {
		if (presenter == null) {
			return;
		}
		// A chosen artist account routes to createAccount with that account's user id; otherwise
		// this is a plain fan signup.
		if (selectedArtist != null) {
			// The username is read from whichever field setBandMemberVisible made visible.
			EditText usernameFieldToUse = urlContainer.getVisibility() == View.VISIBLE ? urlInput : usernameField;
			presenter.createAccount(emailField.getText().toString(), passwordField.getText().toString(), usernameFieldToUse.getText().toString(), selectedArtist.getUserId());
		}
		else {
			EditText usernameFieldToUse = urlContainer.getVisibility() == View.VISIBLE ? urlInput : usernameField;
			// Without a chosen artist account no user id is passed.
			presenter.submitSignup(emailField.getText().toString(), passwordField.getText().toString(), usernameFieldToUse.getText().toString());
		}
	}

	public void onUsernameTextChanged(CharSequence text) {
		if (presenter != null) {
			// The pending value is overwritten on each edit, so typing "ab" before a presenter
			// exists leaves "ab".
			presenter.onUsernameInput(text.toString());
		}
		else {
			pendingUsername = text.toString();
		}
	}

	// -----------------------------------------------------------------------------------
	// Private

	public void setPasswordVisible(boolean visible) {
		// The selection is saved and restored around the type change so the cursor stays where it
		// was.
		int selectionStart = passwordField.getSelectionStart();
		int selectionEnd = passwordField.getSelectionEnd();
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : 0));
		// Keeps the same typeface in both masked and plain modes.
		passwordField.setTypeface(Typeface.DEFAULT);
		// A null transformation shows the text as typed.
		passwordField.setTransformationMethod(visible ? null : new PasswordTransformationMethod());
		passwordField.setSelection(selectionStart, selectionEnd);
	}

	private void showSnackbarMessage(String message) {
		// Messages are dropped when no snackbar exists.
		if (snackbar != null) {
			snackbar.setText(message);
			if (!snackbar.isShown()) {
				snackbar.show();
			}
		}
	}

	// accessor for the presenter, used from the dialog listeners
	public static AuthPresenter presenterOf(FanSignupFragment view) {
		return view.presenter;
	}

	@Override
	public void attachPresenter(AuthPresenter presenter) {
		this.presenter = presenter;
		// Each pending value is replayed once and then cleared so it is not sent again.
		if (pendingUsername != null) {
			presenter.onUsernameInput(pendingUsername);
			pendingUsername = null;
		}
		if (pendingEmail != null) {
			this.presenter.checkEmail(pendingEmail);
			pendingEmail = null;
		}
	}
}
