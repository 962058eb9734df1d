/*
 * Completes an artist account signup. It reads the email, password, optional username and user id
 * from the fragment arguments, lets the user edit the username and accept the terms, and sends
 * that input to the AuthPresenter set through attachPresenter. Until a presenter is attached,
 * username edits, signup clicks and terms taps are dropped. The presenter drives the screen back
 * through setLoading, setTermsChecked, showError, showValidationErrors and clearErrors, while
 * several other view callbacks do nothing here. All error text goes into one indefinite snackbar
 * anchored on the signup button.
 */
package app.auth2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import activity.ToolbarActivity;
import app.auth.AuthPresenter;
import app.auth.ArtistSignupView;
import ui.auth.TermsClickListener;
import app.ui.base.LinkTouchMethod;
import app.ui.common.BaseFragment;
import app.user.FanAccountApi;
import com.mivevex.android.R;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.data.ValidationError;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.List;

public class ArtistSignupFragment extends BaseFragment implements ArtistSignupView {
	/**
	 * Null until attachPresenter runs; every listener checks it before forwarding input.
	 */
	public AuthPresenter presenter;
	public EditText usernameField;
	public CheckBox tosCheckBox;
	public Button signupButton;

	public long userId;
	public String email;
	public String password;
	public TermsClickListener tosClickListener;

	public Snackbar snackbar;
	public ProgressBar progressBar;
	public Toolbar toolbar;

	/**
	 * Only the signup button gets a click listener; the terms checkbox is handled by the touch
	 * listener set in onCreateView.
	 */
	private void bindClickListeners(View view) {
		view.findViewById(R.id.signup_button).setOnClickListener(v -> onSignUpClicked());
	}

	private void bindViews(View view) {
		toolbar = view.findViewById(R.id.toolbar);

		usernameField = view.findViewById(R.id.username);
		tosCheckBox = view.findViewById(R.id.tos_checkbox);
		signupButton = view.findViewById(R.id.signup_button);
		progressBar = view.findViewById(R.id.progress);
	}

	@Override
	@SuppressLint("WrongConstant")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signup_artist_signup_fragment, container, false);

		bindViews(view);
		bindClickListeners(view);

		tosClickListener = new TermsClickListener();

		// The label carries link spans wired to TermsClickListener, and LinkMovementMethod makes
		// them clickable. The touch listener then decides whether a tap opens a link or toggles
		// the box.
		tosCheckBox.setText(Utils.styledWithLinks(getString(R.string.signup_tos_checkbox_label), null, tosClickListener));
		tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
		tosCheckBox.setOnTouchListener((v, motionEvent) -> onTosTouched((CheckBox) v, motionEvent));

		Bundle bundle = getArguments();
		// Email and password are only stored so they can be passed to createAccount when signup is
		// clicked.
		email = bundle.getString("email");
		password = bundle.getString("password");
		if (bundle.containsKey("username")) {
			usernameField.setText(bundle.getString("username"));
		}
		// A missing user_id gives -1, which is passed unchanged to createAccount.
		userId = bundle.getLong("user_id", -1);

		// One snackbar is reused for every message; showSnackbarMessage replaces this initial text
		// before it is shown.
		snackbar = Snackbar.make(signupButton, getString(R.string.signup_error_invalid_password), Snackbar.LENGTH_INDEFINITE);

		usernameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Each edit forwards the whole current text, not just the changed range.
				onUsernameTextChanged(charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast requires the host activity to be a ToolbarActivity.
		if (getView() != null) {
			((ToolbarActivity) getActivity()).setToolbar(toolbar);
		}
	}

	@Override
	public void showValidationErrors(List<ValidationError> errors) {
		// An empty list returns before any snackbar change, so a message already on screen stays.
		if (errors.isEmpty()) {
			return;
		}
		if (getView() == null) {
			return;
		}

		StringBuilder errorBuilder = new StringBuilder();
		// A single error also moves focus to its field. Several errors are joined with newlines
		// and focus stays put: a username and a terms error give "usernameMsg\ntosMsg".
		if (errors.size() == 1) {
			ValidationError error = errors.get(0);
			errorBuilder.append(SignupErrorMessages.getErrorMessage(error));
			if (FanAccountApi.tosKey.equals(error.getField())) {
				tosCheckBox.requestFocus();
			}
			else if (FanAccountApi.usernameKey.equals(error.getField())) {
				usernameField.requestFocus();
			}
		}
		else {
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
	// ArtistSignupView

	@Override
	public void resetForm() {
		// ignore
	}

	@Override
	public void showError(String message, Throwable error) {
		// A ValidationError is wrapped in a one-element list so it takes the single-error path and
		// can focus its field.
		if (error instanceof ValidationError) {
			showValidationErrors(Collections.singletonList((ValidationError) error));
		}
		else {
			showSnackbarMessage(message);
		}
	}

	@Override
	public void clearErrors() {
		// Dismisses only a snackbar that is currently shown.
		if (!snackbar.isShown()) {
			return;
		}

		snackbar.dismiss();
	}

	@Override
	public void setIsFan(boolean fanExists) {
		// ignore
	}

	@Override
	public void showArtistOptions(List<ArtistAccountOption> artists) {
		// ignore
	}

	@Override
	public void setAccountTypeFlags(boolean isArtist, boolean isLabel) {
		// ignore
	}

	@Override
	public void setLoading(boolean loading) {
		if (getView() == null) {
			return;
		}

		// While loading, the button is hidden rather than disabled, so it cannot be tapped again,
		// and the progress bar takes its place.
		signupButton.setVisibility(loading ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		tosCheckBox.setEnabled(!loading);
		usernameField.setEnabled(!loading);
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
	public void showSelectedAccount(ArtistAccountOption artist) {
		// ignore
	}

	@Override
	public void setBandMemberVisible(boolean visible) {
		// ignore
	}

	// -----------------------------------------------------------------------------------
	// Listeners

	public void onUsernameTextChanged(CharSequence text) {
		if (presenter == null) {
			return;
		}
		presenter.onUsernameInput(text.toString());
	}

	public void onSignUpClicked() {
		if (presenter == null) {
			return;
		}
		// The username is read from the field at click time, not from the last text-change
		// callback.
		presenter.createAccount(email, password, usernameField.getText().toString(), userId);
	}

	// A tap on a link in the label opens the link; any other tap toggles the checkbox
	public boolean onTosTouched(CheckBox checkBox, MotionEvent motionEvent) {
		if (presenter == null) {
			// Returning true consumes the touch, so without a presenter the box neither toggles
			// nor opens links.
			return true;
		}

		// Only the finger-up event acts; down and move events are consumed with no effect.
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			// The label text is copied into a Spannable so LinkTouchMethod can look up link spans
			// at the touch point.
			Spannable spannable = new SpannableString(checkBox.getText());

			if (!LinkTouchMethod.getInstance().onTouchEvent(checkBox, spannable, motionEvent)) {
				// The default toggle is bypassed by consuming the touch, so the box is toggled
				// here and the presenter gets the new state.
				checkBox.toggle();
				presenter.setTermsAccepted(checkBox.isChecked());
			}
		}

		return true;
	}


	// -----------------------------------------------------------------------------------
	// Private

	public final void showSnackbarMessage(CharSequence message) {
		// Does nothing once the view is gone.
		if (getView() == null) {
			return;
		}

		snackbar.setText(message);
		// If the snackbar is already up, only its text is replaced.
		if (!snackbar.isShown()) {
			snackbar.show();
		}
	}

	@Override
	public void attachPresenter(AuthPresenter presenter) {
		// Input made before this call is not replayed.
		this.presenter = presenter;
	}
}
