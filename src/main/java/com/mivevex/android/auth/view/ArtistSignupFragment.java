/*
 * Shows the artist signup form: a username field, a terms checkbox with tappable links, a signup
 * button that a progress bar replaces while loading, and a snackbar for errors. onCreateView reads
 * the email, password, optional username and user id from the fragment arguments, and
 * onSignupClick hands them, with the typed username, to the presenter. The presenter comes from
 * outside through setPresenter, and until then all three input handlers return without effect.
 * Views exist only between onCreateView and onDestroyView, so the view-facing methods check
 * getView() or a field for null first.
 */
package com.mivevex.android.auth.view;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.auth.ArtistSignupContract;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.auth.widget.TosClickHandler;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.LinkTouchHandler;
import com.mivevex.shared.data.ValidationError;
import com.google.android.material.snackbar.Snackbar;

import formatting.TextFormatter;

import validation.ValidationFields;

import java.util.Collections;
import java.util.List;

/**
 * Artist signup screen. Prompts for a username.
 */
public class ArtistSignupFragment extends BaseFragment implements ArtistSignupContract.ArtistSignupView {
    private Unbinder unbinder;

    private String email;
    private ArtistSignupContract.ArtistSignupPresenter presenter;
    private TosClickHandler tosLinkHandler;
    private String password;
    private Snackbar errorSnackbar;
    private long userId;

    @BindView(R.id.progress)
    ProgressBar mProgressBar;
    @BindView(R.id.signup_button)
    Button mSignupButton;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tos_checkbox)
    CheckBox mTosCheckbox;
    @BindView(R.id.username)
    EditText mUsername;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_artist_signup_fragment, container, false);
        // Binding happens here, so every @BindView field is null before this point and again after
        // onDestroyView() unbinds.
        unbinder = ButterKnife.bind(this, view);

        // The checkbox label is built with its links bound to tosLinkHandler, and the link
        // movement method lets that text react to link spans.
        tosLinkHandler = new TosClickHandler();
        mTosCheckbox.setText(TextFormatter.formatLinks(getString(R.string.signup_tos_checkbox_label), null, tosLinkHandler));
        mTosCheckbox.setMovementMethod(LinkMovementMethod.getInstance());

        Bundle args = getArguments();
        // email and password are only stored here and are passed on unchanged in onSignupClick.
        email = args.getString("email");
        password = args.getString("password");

        // A username is prefilled only when the key is present. Setting the text here also fires
        // onUsernameChanged through the bound watcher, which returns early if no presenter is set
        // yet.
        if (args.containsKey("username")) {
            mUsername.setText(args.getString("username"));
        }

        // -1 is the value used when the arguments carry no user_id, and it goes to
        // presenter.signup as is.
        userId = args.getLong("user_id", -1);

        // One indefinite snackbar is made per view, anchored on the signup button. It stays up
        // until dismissError hides it, and showMessage reuses it by swapping its text.
        errorSnackbar = Snackbar.make(mSignupButton, getString(R.string.signup_error_invalid_password), Snackbar.LENGTH_INDEFINITE);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // With no view the toolbar is not bound, so the action bar is left unchanged.
        if (view == null) {
            return;
        }
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
    }


    @Override
    public void refresh() {
    }


    @Override
    public void setPresenter(ArtistSignupContract.ArtistSignupPresenter presenter) {
        this.presenter = presenter;
    }


    @Override
    public void setSignupEnabled(boolean enabled) {
        Button button = mSignupButton;
        // mSignupButton is null before binding and after onDestroyView(). Calls made then are
        // dropped.
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
    }


    @Override
    public void showAccountOption(ArtistAccountOption accountOption) {
    }


    @Override
    public void showAccountOptions(List<ArtistAccountOption> successOptions) {
    }


    @Override
    public void dismissError() {
        if (errorSnackbar.isShown()) {
            errorSnackbar.dismiss();
        }
    }


    @Override
    public void setFieldsEnabled(boolean enabled, boolean buttonEnabled) {
    }


    @Override
    public void setLoading(boolean loading) {
        if (getView() == null) {
            return;
        }
        // While loading, the button is hidden and the progress bar takes its place, and both
        // inputs are disabled so they cannot change while a request is under way.
        mSignupButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mTosCheckbox.setEnabled(!loading);
        mUsername.setEnabled(!loading);
    }


    @Override
    public void setOptionsVisible(boolean visible) {
    }


    @Override
    public void setTermsEnabled(boolean enabled) {
    }


    @Override
    public void showValidationErrors(List<ValidationError> errors) {
        // An empty list shows nothing and leaves any snackbar already on screen as it is.
        if (errors.isEmpty() || getView() == null) {
            return;
        }

        StringBuilder message = new StringBuilder();
        // A single error also moves focus to its field: a TOS error focuses the checkbox, a
        // USERNAME error the username field, and any other field leaves focus alone.
        if (errors.size() == 1) {
            ValidationError error = errors.get(0);
            message.append(ValidationErrorFormatter.format(error));
            // Focus on input.
            if (ValidationFields.TOS.equals(error.getField())) {
                mTosCheckbox.requestFocus();
            } else if (ValidationFields.USERNAME.equals(error.getField())) {
                mUsername.requestFocus();
            }
        } else {
            // Several errors are joined one per line without moving focus. For example, a username
            // error and a TOS error give "<username text>\n<tos text>", with the newline only
            // between entries.
            for (ValidationError error : errors) {
                if (message.length() != 0) {
                    message.append("\n");
                }
                message.append(ValidationErrorFormatter.format(error));
            }
        }

        showMessage(message.toString());
    }


    @Override
    public void showError(String message, Throwable error) {
        // A ValidationError passed as the throwable goes through the single-error path, so it can
        // also move focus; any other error shows the given message text unchanged.
        if (error instanceof ValidationError) {
            showValidationErrors(Collections.singletonList((ValidationError) error));
        } else {
            showMessage(message);
        }
    }


    private void showMessage(CharSequence message) {
        if (getView() == null) {
            return;
        }
        // The text is always replaced. show() is called only when isShown() is false, so repeat
        // messages reuse the visible snackbar.
        errorSnackbar.setText(message);
        if (!errorSnackbar.isShown()) {
            errorSnackbar.show();
        }
    }


    @OnTouch(R.id.tos_checkbox)
    boolean onTosTouched(CheckBox cb, MotionEvent motionEvent) {
        // With no presenter the touch is still consumed, so the checkbox cannot be toggled at all.
        if (presenter == null) {
            return true;
        }

        // Intercept click events here and let the tos link "consume" the event if it's within its bounds.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // On a finger lift, LinkTouchHandler sees the event first. Only when it reports no
            // link hit does the checkbox toggle and tell the presenter its new state. Returning
            // true for every event keeps the checkbox's own click handling from toggling it a
            // second time.
            if (!LinkTouchHandler.getInstance().onTouchEvent(cb, new SpannableString(cb.getText()), motionEvent)) {
                cb.toggle();
                presenter.setTosAccepted(cb.isChecked());
            }
        }

        return true;
    }


    @OnTextChanged(R.id.username)
    void onUsernameChanged(CharSequence text) {
        if (presenter == null) {
            return;
        }
        // Each change sends the full current text, not just the edited part.
        presenter.setUsername(text.toString());
    }


    @OnClick(R.id.signup_button)
    void onSignupClick() {
        if (presenter == null) {
            return;
        }
        // The username is read from the field at click time, not taken from the last value sent by
        // onUsernameChanged.
        presenter.signup(email, password, mUsername.getText().toString(), userId);
    }
}
