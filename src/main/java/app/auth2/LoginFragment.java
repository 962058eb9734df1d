/*
 * Drives the login screen for an AuthPresenter. onCreateView binds the fields and wires clicks,
 * focus changes and text edits to presenter calls, and the presenter calls back through the
 * LoginView methods to toggle progress, fade the two-factor field in or out, show error dialogs
 * and enable the submit button. The fragment registers with the presenter in onStart and
 * unregisters in onStop, and most handlers return early while presenter is null. When
 * showPasswordPrompt is called it may loop a sound with a volume fade-in under transient audio
 * focus. setKeyboardVisible, the focus-loss listener and onDestroyView share musicPlayer and
 * elevatorMusicPlaying to stop it, play a one-shot sound and give focus back.
 */
package app.auth2;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;

import activity.ToolbarActivity;
import app.auth.AuthPresenter;
import app.auth.LoginView;
import app.dialogs.ForgotPasswordDialog;
import app.text2.AnimationEndListener;
import app.ui.common.BaseFragment;

import com.mivevex.android.auth.exception.NetworkNotAvailableException;

import util.StringUtils;

public class LoginFragment extends BaseFragment implements LoginView {
    /**
     * Set through attachPresenter and may be null until then, which is why the click and input
     * handlers check it before use.
     */
    public AuthPresenter presenter;

    // views
    public Toolbar toolbar;
    public EditText usernameField;
    public EditText passwordField;
    public EditText twoFactorField;
    public ToggleButton passwordRevealToggle;
    public ProgressBar progressBar;
    public Button loginButton;
    public View signupButton;
    public View forgotPasswordView;

    // animations
    public ViewPropertyAnimator fadeAnimator;

    // elevator music
    public boolean elevatorMusicPlaying = false;
    /**
     * Current left and right volume of the looping sound, raised from 0 toward 1 by the fade-in
     * runnable in showPasswordPrompt.
     */
    public float musicVolume = 0.0f;
    /**
     * Holds either the looping sound or the one-shot sound from setKeyboardVisible, and may
     * already be released by the time onDestroyView reaches it.
     */
    public MediaPlayer musicPlayer = null;

    /**
     * Any kind of focus loss, including a transient or duckable one, ends the looping sound
     * through setKeyboardVisible(false), which also abandons focus; gaining focus does nothing.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setKeyboardVisible(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            default:
                break;
        }
    };

    /**
     * Runs when the one-shot sound started in setKeyboardVisible ends: it unhooks itself, releases
     * that player and gives audio focus back, taking the AudioManager from TellaTo.getInstance()
     * so it does not depend on the fragment still having a context.
     */
    public MediaPlayer.OnCompletionListener completionListener = player -> {
        player.setOnCompletionListener(null);
        player.release();
        AudioManager audioManager = (AudioManager)
                TellaTo.getInstance().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusListener);
    };

    @Override
    public void attachPresenter(AuthPresenter presenter) {
        this.presenter = presenter;
        // The presenter can be attached before onCreateView binds the field; when the view already
        // exists, the current password text is pushed at once so the presenter need not wait for
        // the next edit.
        if (passwordField != null) {
            presenter.onPasswordInput(passwordField.getText().toString());
        }
    }

    @Override
    public void setSubmitEnabled(boolean enabled) {
        // Guarded because the presenter may call this before onCreateView has bound the button.
        if (loginButton != null) {
            loginButton.setEnabled(enabled);
        }
    }

    /**
     * Only a true value with a non-null result from getActivity() shows the dialog; false does
     * nothing. Cancel clears the username and refocuses it for another try.
     */
    @Override
    public void setLoading(boolean loading) {
        FragmentActivity activity = getActivity();
        if (activity != null && loading) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity,
                    R.style.DialogTheme);
            dialog.setMessage(R.string.login_error_notafan);
            // Sign up stays a no-op when no presenter is attached at click time.
            dialog.setPositiveButton(R.string.sign_up, (dialogInterface, which) -> {
                if (presenter == null) {
                    return;
                }
                presenter.showArtistSignupWithEmail();
            });
            dialog.setNegativeButton(R.string.dialog_string_cancel, (dialogInterface, which) -> {
                usernameField.setText(null);
                usernameField.requestFocus();
                dialogInterface.dismiss();
                showKeyboardFrom(this);
            });
            dialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        // bind state
        toolbar = view.findViewById(R.id.toolbar);
        ((ToolbarActivity) getActivity()).setToolbar(toolbar);
        usernameField = view.findViewById(R.id.username);
        passwordField = view.findViewById(R.id.password);
        twoFactorField = view.findViewById(R.id.login_2fa);
        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(btn -> onLoginClicked());
        signupButton = view.findViewById(R.id.signup_button);
        signupButton.setOnClickListener(btn -> onSignupClicked());
        progressBar = view.findViewById(R.id.progress);
        passwordRevealToggle = view.findViewById(R.id.password_reveal);
        forgotPasswordView = view.findViewById(R.id.login_forgot_password);
        // The typed username is first handed to the presenter through
        // onUsernameFocusChanged(false); when the dialog's callback runs,
        // presenter.getTypedEmail() is copied back into the username field.
        forgotPasswordView.setOnClickListener(btn -> {
            if (presenter == null) {
                return;
            }
            onUsernameFocusChanged(false);
            new ForgotPasswordDialog(btn.getContext(), presenter, dlg -> {
                usernameField.setText(presenter.getTypedEmail());
            });
        });

        // A non-empty "username" argument prefills the field and moves focus to the password;
        // otherwise focus starts on the username.
        String username = null;
        Bundle args = getArguments();
        if (args != null) {
            username = args.getString("username");
        }
        if (!StringUtils.isEmpty(username)) {
            usernameField.setText(username);
            passwordField.requestFocus();
        } else {
            usernameField.requestFocus();
        }

        // The field starts masked before the toggle listener is attached, so this call does not go
        // through the listener.
        setPasswordVisible(false);

        // setup
        usernameField.setOnFocusChangeListener((v, hasFocus) -> {
            onUsernameFocusChanged(hasFocus);
        });
        passwordRevealToggle.setOnCheckedChangeListener((button, checked) -> {
            setPasswordVisible(checked);
        });
        // Each change forwards the whole current text, not just the edited part, through
        // onPasswordTextChanged.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onPasswordTextChanged(s);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag first stops the pending volume fade-in runnable at its next check.
        elevatorMusicPlaying = false;
        if (musicPlayer != null) {
            AudioManager audioManager = (AudioManager)
                    TellaTo.getInstance().getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        audioFocusListener = null;
        completionListener = null;
        if (musicPlayer != null) {
            // The player may already have been released by setKeyboardVisible or the completion
            // listener, and isPlaying then throws IllegalStateException; that is logged so
            // teardown still finishes.
            try {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stop();
                }
                musicPlayer.release();
            } catch (IllegalStateException ex) {
                BCLog.BANDCAMP_LOG.warnException(ex, "Invalid state of elevator music player when stopping/releasing in LoginFragment.onDestroyView");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboardFrom(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration with the presenter follows the onStart and onStop pair, and the current
        // password is re-sent on each start so the presenter's copy matches the field.
        if (presenter != null) {
            presenter.onLoginViewAttached(this);
            presenter.onPasswordInput(passwordField.getText().toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.onLoginViewDetached(this);
        }
        // The reference is cleared so a later showAuthCodeRequired does not cancel a stale
        // animator.
        fadeAnimator = null;
        hideKeyboard();
    }

    @Override
    public void showError(String message, Throwable error) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Boxed so that null can mean no title; the offline case shows a dialog with a message
        // only.
        Integer title = R.string.login_error_title;
        // For example, a LoginException of type BadPassword becomes login_error_unrecognized under
        // login_error_title, while LoginException types not listed keep the caller's message.
        if (error instanceof Login.LoginException) {
            // provide more user-friendly messages for certain error cases
            switch (((Login.LoginException) error).getErrorType()) {
                case BadAuthCode:
                case MissingAuthCode: {
                    message = getString(R.string.login_error_2fa_no_match);
                    break;
                }
                case BadUsername:
                case BadPassword: {
                    message = getString(R.string.login_error_unrecognized);
                    break;
                }
            }
        } else  if (error instanceof NetworkNotAvailableException) {
            message = getString(R.string.util_label_offline_alert);
            title = null;
        } else if (error instanceof GsonErrorResponseException) {
            GsonErrorResponseException e = (GsonErrorResponseException) error;
            if (e.getResponse() != null && e.getResponse().getValidationErrors() != null
                    && !e.getResponse().getValidationErrors().isEmpty()) {
                message = getString(R.string.login_error_unrecognized);
            }
        } else if (error instanceof ValidationError) {
            message = getString(R.string.login_error_unrecognized);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.DialogTheme);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setNeutralButton(R.string.dialog_string_ok, (dlg, which) -> {
            dlg.dismiss();
            showKeyboardFrom(this);
        });
        builder.show();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // All views are bound together in onCreateView, so before that every field is null and the
        // first access throws; the catch turns such an early call into a no-op.
        try {
            // While a request is in flight the inputs are disabled and the progress bar takes the
            // place of the login button, which is GONE and cannot be clicked again.
            if (visible) {
                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
                twoFactorField.setEnabled(false);
                passwordRevealToggle.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
            } else {
                usernameField.setEnabled(true);
                passwordField.setEnabled(true);
                twoFactorField.setEnabled(true);
                passwordRevealToggle.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            // ignored
        }
    }

    @Override
    public void showAuthCodeRequired(boolean required) {
        // Cancelling a running fade first keeps an earlier fade from finishing after this one
        // starts, for example a hide still running when the field is asked to show again.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }

        if (required) {
            // Alpha is reset to 0 only when the field was hidden, so a field that is already
            // visible, or partly faded, animates from its current alpha instead of flashing.
            if (twoFactorField.getVisibility() != View.VISIBLE) {
                twoFactorField.setAlpha(0.0f);
                twoFactorField.setVisibility(View.VISIBLE);
            }
            fadeAnimator = twoFactorField.animate()
                    .alpha(1.0f)
                    .setListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fadeAnimator = null;
                            // Focus and the keyboard move to the code field only after it has
                            // fully faded in.
                            twoFactorField.requestFocus();
                            showKeyboard(twoFactorField);
                        }
                    });
        } else {
            fadeAnimator = twoFactorField.animate()
                    .alpha(0.0f)
                    .setListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The field leaves the layout only at the end, so it stays visible
                            // while it fades out.
                            twoFactorField.setVisibility(View.GONE);
                            fadeAnimator = null;
                        }
                    });
        }
        fadeAnimator.start();
    }

    // click listeners

    public void onLoginClicked() {
        if (presenter == null) {
            return;
        }
        // All three fields are sent as typed, whether or not the two-factor field is visible.
        presenter.logIn(usernameField.getText().toString(), passwordField.getText().toString(),
                twoFactorField.getText().toString());
    }

    public void onPasswordTextChanged(CharSequence text) {
        if (presenter == null) {
            return;
        }
        presenter.onPasswordInput(text.toString());
    }

    public void onSignupClicked() {
        if (presenter == null) {
            return;
        }
        presenter.showArtistSignup();
    }

    public void onUsernameFocusChanged(boolean hasFocus) {
        // don't do anything if the field is just gaining focus; wait until it has lost focus
        if (!hasFocus && presenter != null) {
            presenter.onEmailTyped(usernameField.getText().toString());
        }
    }

    // internals

    public void setPasswordVisible(boolean visible) {
        // The caret and selection are saved first because changing the input type can reset them;
        // they are restored at the end.
        int selStart = passwordField.getSelectionStart();
        int selEnd = passwordField.getSelectionEnd();
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (visible ?
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Password input types switch the field to a monospace typeface, so the default face is
        // set back after each change.
        passwordField.setTypeface(Typeface.DEFAULT);
        // Masking comes from the transformation method: null shows plain text, and a
        // PasswordTransformationMethod shows dots.
        passwordField.setTransformationMethod(visible ? null : new PasswordTransformationMethod());
        passwordField.setSelection(selStart, selEnd);
    }

    @Override
    public void showPasswordPrompt() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The sound starts only when PlayerController is not playing and no loop is already
        // running from an earlier call, so repeated prompts do not stack players.
        if (!PlayerController.getInstance().isPlaying() && !elevatorMusicPlaying) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Transient focus is requested for STREAM_MUSIC, and losing it later runs
            // audioFocusListener.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            musicVolume = 0.0f;
            // MediaPlayer.create returns null when the resource cannot be prepared; the flag then
            // stays false and the fade-in below stops at its first check without touching the
            // player.
            musicPlayer = MediaPlayer.create(context, R.raw.elevator_music);
            if (musicPlayer != null) {
                musicPlayer.setLooping(true);
                musicPlayer.setVolume(musicVolume, musicVolume);
                musicPlayer.start();
                elevatorMusicPlaying = true;
            }

            // Fade-in: every 20 ms the volume rises by 0.1 until it reaches 1.0, which takes about
            // ten steps or roughly 200 ms. It also stops as soon as elevatorMusicPlaying is
            // cleared by setKeyboardVisible or onDestroyView.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (elevatorMusicPlaying && musicVolume < 1.0f) {
                        musicVolume += .1f;
                        musicPlayer.setVolume(musicVolume, musicVolume);
                        handler.postDelayed(this, 20);
                   }
                }
            }, 20);

        }
    }

    @Override
    public boolean setKeyboardVisible(boolean visible) {
        // The shown body acts only on the looping sound; with no context, or with no loop playing,
        // it returns false and changes nothing.
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // The flag is cleared before stopping so the fade-in runnable cannot reach the released
        // player.
        if (elevatorMusicPlaying) {
            elevatorMusicPlaying = false;

            musicPlayer.stop();
            musicPlayer.release();

            // When showing, a one-shot sound replaces the loop and keeps audio focus until
            // completionListener releases it, and true is returned even if that sound could not be
            // created. When hiding, focus is abandoned at once.
            if (visible) {
                musicPlayer = MediaPlayer.create(context, R.raw.elevator_ding);
                if (musicPlayer != null) {
                    musicPlayer.setOnCompletionListener(completionListener);
                    musicPlayer.start();
                }
                return true;
            } else {
                AudioManager audioManager = (AudioManager) context.getSystemService(
                        Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        return false;
    }
}
