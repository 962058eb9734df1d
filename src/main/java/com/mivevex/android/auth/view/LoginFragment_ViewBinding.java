/*
 * Fills LoginFragment's view fields from the inflated layout by id and routes focus, text, click
 * and checked-change events to the fragment's handler methods. The constructor does all the
 * wiring, and a missing or wrongly typed view fails there. unbind sets the fields to null and
 * detaches every listener. It may run once per binding; a second call throws.
 */
package com.mivevex.android.auth.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks this binding as cleared.
   */
  private LoginFragment target;

  /**
   * The views that received listeners are kept so unbind can detach those same listeners.
   */
  private View usernameView;
  private View passwordView;
  /**
   * Kept because removeTextChangedListener needs the same watcher instance that was added.
   */
  private TextWatcher passwordTextWatcher;
  private View loginButtonView;
  private View signupView;
  private View passwordRevealView;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // The description string appears in the exception message if the view is missing or has the
    // wrong type.
    view = Utils.findRequiredView(source, R.id.username, "field 'mUsername' and method 'onUsernameFocusChanged'");
    target.mUsername = Utils.castView(view, R.id.username, "field 'mUsername'", EditText.class);
    usernameView = view;
    // Fires on both gaining and losing focus; the fragment acts only on a loss.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.onUsernameFocusChanged(hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.password, "field 'mPassword' and method 'onPasswordChanged'");
    target.mPassword = Utils.castView(view, R.id.password, "field 'mPassword'", EditText.class);
    passwordView = view;
    passwordTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Only onTextChanged is forwarded, once for each edit of the password text.
        target.onPasswordChanged(text);
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }
    };
    ((TextView) view).addTextChangedListener(passwordTextWatcher);
    target.mAuthCode = Utils.findRequiredViewAsType(source, R.id.login_2fa, "field 'mAuthCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.login_button, "field 'mLoginButton' and method 'onLoginClick'");
    target.mLoginButton = Utils.castView(view, R.id.login_button, "field 'mLoginButton'", Button.class);
    loginButtonView = view;
    // The debouncing listener ignores a click that follows too closely on one already being
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLoginClick();
      }
    });
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    // Bound without a listener here; the fragment attaches its own click handler in onCreateView.
    target.mForgotPassword = Utils.findRequiredView(source, R.id.login_forgot_password, "field 'mForgotPassword'");
    view = Utils.findRequiredView(source, R.id.signup_button, "field 'mSignup' and method 'onSignupClick'");
    target.mSignup = view;
    signupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSignupClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.password_reveal, "field 'mPasswordReveal' and method 'togglePasswordVisible'");
    target.mPasswordReveal = Utils.castView(view, R.id.password_reveal, "field 'mPasswordReveal'", ToggleButton.class);
    passwordRevealView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.togglePasswordVisible(isChecked);
      }
    });
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A null target means unbind already ran, so a second call fails instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment's view fields are null, so its later callbacks must check them.
    target.mToolbar = null;
    target.mUsername = null;
    target.mPassword = null;
    target.mAuthCode = null;
    target.mLoginButton = null;
    target.mProgress = null;
    target.mForgotPassword = null;
    target.mSignup = null;
    target.mPasswordReveal = null;

    // Listeners are removed so the views no longer hold callbacks that reach the fragment.
    usernameView.setOnFocusChangeListener(null);
    usernameView = null;
    ((TextView) passwordView).removeTextChangedListener(passwordTextWatcher);
    passwordTextWatcher = null;
    passwordView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    signupView.setOnClickListener(null);
    signupView = null;
    ((CompoundButton) passwordRevealView).setOnCheckedChangeListener(null);
    passwordRevealView = null;
  }
}
