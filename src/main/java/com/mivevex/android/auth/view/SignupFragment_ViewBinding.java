/*
 * Connects SignupFragment to its inflated layout: the constructor looks up each view by id,
 * assigns it to the fragment's fields, and attaches listeners that forward focus, text, touch,
 * click, check and item-selection events to the fragment's handler methods. Each view that gets a
 * listener is also kept in a private field, so unbind can detach those listeners after the
 * fragment's own fields are nulled. The username and URL watchers both call onUsernameChanged.
 * unbind can run once; a second call throws IllegalStateException.
 */
package com.mivevex.android.auth.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class SignupFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null target marks the bindings as already released.
   */
  private SignupFragment target;

  /**
   * These references are kept because unbind nulls the fragment's fields before it removes the
   * listeners.
   */
  private View emailView;
  private TextWatcher emailTextWatcher;
  private View passwordView;
  private View usernameView;
  private TextWatcher usernameTextWatcher;
  private View tosView;
  private View signupButtonView;
  private View loginButtonView;
  private View passwordRevealView;
  private View changeEmailButtonView;
  private View artistAccountPickerView;
  private View urlView;
  private TextWatcher urlTextWatcher;

  public SignupFragment_ViewBinding(final SignupFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails, using the given description, when source lacks the id, so a layout
    // missing any of these ids cannot bind.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.email, "field 'mEmail', method 'onEmailFocusChanged', and method 'onEmailTextChanged'");
    target.mEmail = Utils.castView(view, R.id.email, "field 'mEmail'", EditText.class);
    emailView = view;
    // Passes only the gained or lost flag; the fragment sends the email to the presenter when
    // focus is lost.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onEmailFocusChanged(p1);
      }
    });
    // Only onTextChanged is forwarded, with the full current text; the before and after callbacks
    // do nothing.
    emailTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(emailTextWatcher);
    view = Utils.findRequiredView(source, R.id.password, "field 'mPassword' and method 'onPasswordFocusChanged'");
    target.mPassword = Utils.castView(view, R.id.password, "field 'mPassword'", EditText.class);
    passwordView = view;
    // Forwards the focus flag; the fragment checks the password only when the field loses focus
    // and is not empty.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onPasswordFocusChanged(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.username, "field 'mUsername' and method 'onUsernameChanged'");
    target.mUsername = Utils.castView(view, R.id.username, "field 'mUsername'", EditText.class);
    usernameView = view;
    // Forwards the full username text on every change.
    usernameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onUsernameChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(usernameTextWatcher);
    view = Utils.findRequiredView(source, R.id.tos_checkbox, "field 'mTosCheckbox' and method 'onTosTouched'");
    target.mTosCheckbox = Utils.castView(view, R.id.tos_checkbox, "field 'mTosCheckbox'", CheckBox.class);
    tosView = view;
    // The fragment's return value is used as is; it is always true, so the checkbox never handles
    // the touch itself.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // castParam casts the touched view to CheckBox for the handler's typed first parameter.
        return target.onTosTouched(Utils.castParam(p0, "onTouch", 0, "onTosTouched", 0, CheckBox.class), p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.signup_button, "field 'mSignupButton' and method 'onSignupClick'");
    target.mSignupButton = Utils.castView(view, R.id.signup_button, "field 'mSignupButton'", Button.class);
    signupButtonView = view;
    // The debouncing listener ignores repeat clicks that come in quick succession before passing a
    // click on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignupClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_button, "field 'mLoginButton' and method 'onLoginClick'");
    target.mLoginButton = Utils.castView(view, R.id.login_button, "field 'mLoginButton'", TextView.class);
    loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.password_reveal, "field 'mTogglePassword' and method 'togglePasswordVisible'");
    target.mTogglePassword = Utils.castView(view, R.id.password_reveal, "field 'mTogglePassword'", ToggleButton.class);
    passwordRevealView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.togglePasswordVisible(p1);
      }
    });
    target.mErrorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'mErrorMessage'", TextView.class);
    // The container has no listener, so it is looked up without a cast or a kept reference.
    target.mPrefilledEmailContainer = Utils.findRequiredView(source, R.id.prefilled_email_container, "field 'mPrefilledEmailContainer'");
    view = Utils.findRequiredView(source, R.id.prefilled_email_change_button, "field 'mPrefilledEmailChangeButton' and method 'onChangePrefilledEmailClick'");
    // Kept as a plain View because only its click and enabled state are used.
    target.mPrefilledEmailChangeButton = view;
    changeEmailButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangePrefilledEmailClick();
      }
    });
    target.mPrefilledEmail = Utils.findRequiredViewAsType(source, R.id.prefilled_email, "field 'mPrefilledEmail'", TextView.class);
    target.mArtistEmailMessage = Utils.findRequiredViewAsType(source, R.id.artist_email_message, "field 'mArtistEmailMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.artist_account_picker, "field 'mArtistAccountPicker' and method 'onArtistAccountSelected'");
    target.mArtistAccountPicker = Utils.castView(view, R.id.artist_account_picker, "field 'mArtistAccountPicker'", Spinner.class);
    artistAccountPickerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onArtistAccountSelected(p2);
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    target.mArtistAccountPickerContainer = Utils.findRequiredView(source, R.id.artist_account_picker_container, "field 'mArtistAccountPickerContainer'");
    target.mArtistAccountPreamble = Utils.findRequiredViewAsType(source, R.id.artist_account_preamble, "field 'mArtistAccountPreamble'", TextView.class);
    target.mUrlContainer = Utils.findRequiredView(source, R.id.url_container, "field 'mUrlContainer'");
    // The URL watcher calls the same handler as the username watcher, so edits in either field
    // reach the presenter as the username.
    view = Utils.findRequiredView(source, R.id.url, "field 'mUrl' and method 'onUsernameChanged'");
    target.mUrl = Utils.castView(view, R.id.url, "field 'mUrl'", EditText.class);
    urlView = view;
    urlTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onUsernameChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(urlTextWatcher);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SignupFragment target = this.target;
    // A second unbind would find target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's widget fields is what makes its getView() and null-widget checks skip
    // work after unbind.
    target.mToolbar = null;
    target.mEmail = null;
    target.mPassword = null;
    target.mUsername = null;
    target.mTosCheckbox = null;
    target.mSignupButton = null;
    target.mLoginButton = null;
    target.mTogglePassword = null;
    target.mErrorMessage = null;
    target.mPrefilledEmailContainer = null;
    target.mPrefilledEmailChangeButton = null;
    target.mPrefilledEmail = null;
    target.mArtistEmailMessage = null;
    target.mArtistAccountPicker = null;
    target.mArtistAccountPickerContainer = null;
    target.mArtistAccountPreamble = null;
    target.mUrlContainer = null;
    target.mUrl = null;
    target.mProgressBar = null;

    // Each listener attached in the constructor is removed, so the views no longer hold references
    // back to the fragment.
    emailView.setOnFocusChangeListener(null);
    ((TextView) emailView).removeTextChangedListener(emailTextWatcher);
    emailTextWatcher = null;
    emailView = null;
    passwordView.setOnFocusChangeListener(null);
    passwordView = null;
    ((TextView) usernameView).removeTextChangedListener(usernameTextWatcher);
    usernameTextWatcher = null;
    usernameView = null;
    tosView.setOnTouchListener(null);
    tosView = null;
    signupButtonView.setOnClickListener(null);
    signupButtonView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    ((CompoundButton) passwordRevealView).setOnCheckedChangeListener(null);
    passwordRevealView = null;
    changeEmailButtonView.setOnClickListener(null);
    changeEmailButtonView = null;
    ((AdapterView<?>) artistAccountPickerView).setOnItemSelectedListener(null);
    artistAccountPickerView = null;
    ((TextView) urlView).removeTextChangedListener(urlTextWatcher);
    urlTextWatcher = null;
    urlView = null;
  }
}
