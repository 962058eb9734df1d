/*
 * Runs the login screen: it collects a username, a password and an optional two-factor code, and
 * passes them to a presenter, which calls back through the view methods to show loading, errors,
 * the code field and a "not a fan" dialog. The presenter arrives through setPresenter, is attached
 * in onResume and detached in onPause, and every handler skips its work while the presenter is
 * null. The view fields are bound in onCreateView and set to null by the unbinder in
 * onDestroyView, so the callbacks that can run late check for missing views. While the user waits,
 * looping music fades in. elevatorPlaying, elevatorVolume and elevatorPlayer hold its state, and
 * audio focus is held from the start of playback until the music stops or the confirmation sound
 * finishes.
 */
package com.mivevex.android.auth.view;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;
import butterknife.Unbinder;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.ArtistSignupContract;
import com.mivevex.android.auth.exception.OfflineException;
import com.mivevex.android.support.widget.ForgotPasswordDialogManager;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.StringUtils;
import app.text2.AnimationEndListener;
import session.SessionManager;

public class LoginFragment extends BaseFragment implements ArtistSignupContract.LoginView {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.username)
    EditText mUsername;
    @BindView(R.id.password)
    EditText mPassword;
    @BindView(R.id.login_2fa)
    EditText mAuthCode;
    @BindView(R.id.login_button)
    Button mLoginButton;
    @BindView(R.id.progress)
    ProgressBar mProgress;
    @BindView(R.id.login_forgot_password)
    View mForgotPassword;
    @BindView(R.id.signup_button)
    View mSignup;
    @BindView(R.id.password_reveal)
    ToggleButton mPasswordReveal;

    private ArtistSignupContract.ArtistSignupPresenter presenter;
    private Unbinder unbinder;
    private ViewPropertyAnimator viewPropertyAnimator;
    /**
     * True from a successful start until stopElevatorMusic; the fade runnable reads it to end its
     * chain of posts.
     */
    private boolean elevatorPlaying = false;
    /**
     * Starts at 0 and rises by 0.1 on each fade step. Nothing resets it, so a later start in the
     * same fragment begins at the level already reached.
     */
    private float elevatorVolume = 0f;
    private MediaPlayer elevatorPlayer = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any loss of focus (duck, transient or permanent) stops the music without playing the
            // confirmation sound.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopElevatorMusic(false);
            }
        }
    };
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Releases the confirmation player and only then gives up audio focus, so focus stays
            // held for the whole sound.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.release();
            ((AudioManager)TellaTo.getInstance().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        // Binding must come before any use of the m-fields below; the returned unbinder is kept so
        // onDestroyView can undo it.
        unbinder = ButterKnife.bind(this, view);

        mForgotPassword.setOnClickListener((View v) -> {
            onForgotPasswordClick(v);
        });

        // Arguments must be present. A supplied username is filled in and focus moves straight to
        // the password field.
        String username = getArguments().getString("username");
        if (!StringUtils.isEmpty(username)) {
            mUsername.setText(username);
            mPassword.requestFocus();
        } else {
            mUsername.requestFocus();
        }

        // Applies the masked password mode at startup, whatever state the toggle is in.
        togglePasswordVisible(false);

        return view;
    }

    private void onForgotPasswordClick(View v) {
        // Passing false pushes the typed username to the presenter, as a focus loss would, before
        // the dialog is handed that presenter.
        onUsernameFocusChanged(false);
        new ForgotPasswordDialogManager(v.getContext(), presenter, (DialogInterface d) -> {
            onForgotPasswordDismissed(d);
        });
    }

    private void onForgotPasswordDismissed(DialogInterface d) {
        // Shows whatever username the presenter holds once the dialog closes.
        mUsername.setText(presenter.getUsername());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding sets the bound view fields to null, which is why setLoading, setLoginEnabled
        // and setPresenter guard against missing views.
        unbinder.unbind();
        ((AudioManager)TellaTo.getInstance().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
        audioFocusListener = null;
        completionListener = null;
        if (elevatorPlayer != null) {
            // isPlaying, stop and release can throw IllegalStateException. One case is a
            // confirmation player that completionListener already released and that is still
            // referenced here.
            try {
                if (elevatorPlayer.isPlaying()) {
                    elevatorPlayer.stop();
                }
                elevatorPlayer.release();
            } catch (IllegalStateException e) {
                BCLog.DEFAULT.error(e, "Invalid state of elevator music player when stopping/releasing in LoginFragment.onDestroyView");
            }
            elevatorPlayer = null;
            elevatorPlaying = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (presenter != null) {
            // Reattaches on every resume and resends the field's current password so the presenter
            // matches it.
            presenter.attachView(this);
            presenter.setPassword(mPassword.getText().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            presenter.detachView(this);
        }

        // Drops the reference to any running auth-code fade without cancelling it.
        viewPropertyAnimator = null;
        hideKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The toolbar is bound only while a view exists.
        if (getView() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }

        showKeyboardFor(this);
    }

    @OnClick(R.id.login_button)
    public void onLoginClick() {
        if (presenter == null) return;

        // Sends the code field's text even while that field is hidden, in which case it is usually
        // empty.
        presenter.login(mUsername.getText().toString(), mPassword.getText().toString(), mAuthCode.getText().toString());
    }

    @OnClick(R.id.signup_button)
    public void onSignupClick() {
        if (presenter == null) return;

        presenter.signup();
    }

    @OnFocusChange(R.id.username)
    public void onUsernameFocusChanged(boolean hasFocus) {
        if (!hasFocus && presenter != null) {
            presenter.setUsername(mUsername.getText().toString());
        }
    }

    @OnCheckedChanged(R.id.password_reveal)
    void togglePasswordVisible(boolean on) {
        // The selection is saved because switching the input type and transformation can move the
        // caret. It is restored at the end.
        int selectionStart = mPassword.getSelectionStart();
        int selectionEnd = mPassword.getSelectionEnd();
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | ( on ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // A password input type switches the field to a monospace face; resetting to the default
        // keeps the font the same in both modes.
        mPassword.setTypeface(Typeface.DEFAULT);
        // A null transformation shows the characters; PasswordTransformationMethod masks them.
        mPassword.setTransformationMethod(on ? null : new PasswordTransformationMethod());
        mPassword.setSelection(selectionStart, selectionEnd);
    }

    @OnTextChanged(R.id.password)
    void onPasswordChanged(CharSequence password) {
        if (presenter == null) return;

        presenter.setPassword(password.toString());
    }

    @Override
    public void setLoading(boolean loading) {
        // The views may already be gone here; the failure is ignored

        try {
            // While loading, every input is disabled and the spinner replaces the login button, so
            // the request cannot be sent twice.
            if (loading) {
                mUsername.setEnabled(false);
                mPassword.setEnabled(false);
                mAuthCode.setEnabled(false);
                mPasswordReveal.setEnabled(false);

                mProgress.setVisibility(View.VISIBLE);
                mLoginButton.setVisibility(View.GONE);
            } else {
                mUsername.setEnabled(true);
                mPassword.setEnabled(true);
                mAuthCode.setEnabled(true);
                mPasswordReveal.setEnabled(true);

                mProgress.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void setAuthCodeVisible(boolean visible) {
        // Cancels any fade still running so two animations never drive the same alpha.
        if (viewPropertyAnimator != null) {
            viewPropertyAnimator.cancel();
            viewPropertyAnimator = null;
        }

        if (visible) {
            // If the field is already visible, for example partway through fading out, it fades in
            // from its current alpha. Otherwise it starts from fully transparent.
            if (mAuthCode.getVisibility() != View.VISIBLE) {
                mAuthCode.setAlpha(0f);
                mAuthCode.setVisibility(View.VISIBLE);
            }

            viewPropertyAnimator = mAuthCode.animate().alpha(1f).setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    viewPropertyAnimator = null;
                    // Focus and the keyboard move to the code field only after it is fully shown.
                    mAuthCode.requestFocus();
                    LoginFragment.this.showKeyboard(mAuthCode);
                }
            });
        } else {
            viewPropertyAnimator = mAuthCode.animate().alpha(0f).setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view becomes GONE only once it is invisible, so the layout collapses
                    // after the fade-out.
                    mAuthCode.setVisibility(View.GONE);
                    viewPropertyAnimator = null;
                }
            });
        }

        viewPropertyAnimator.start();
    }

    @Override
    public void showError(String errorMsg, Throwable t) {
        // A nullable Integer so that null can mean "no title" further down.
        Integer titleId = R.string.login_error_title;

        // Maps known failures to fixed messages; any other throwable keeps the caller's errorMsg.
        // Example: BadPassword and BadUsername both show the same "unrecognized" text.
        if (t instanceof Login.LoginException) {
            switch (((Login.LoginException)t).getReason()) {
                case BadUsername:
                case BadPassword:
                    errorMsg = getString(R.string.login_error_unrecognized);
                    break;
                case MissingAuthCode:
                case BadAuthCode:
                    errorMsg = getString(R.string.login_error_2fa_no_match);
                    break;
            }
        } else if (t instanceof OfflineException) {
            titleId = null; // leaving this null removes the title from the dialog
            errorMsg = getString(R.string.util_label_offline_alert);
        } else if (t instanceof GsonErrorResponseException) {
            GsonErrorResponseException e = (GsonErrorResponseException)t;
            // The message is replaced only when the response carries at least one validation
            // error; otherwise the server's message stays.
            if (e.getErrorResponse() != null && e.getErrorResponse().getValidationErrors() != null && !e.getErrorResponse().getValidationErrors().isEmpty()) {
                errorMsg = getString(R.string.login_error_unrecognized);
            }
        } else if (t instanceof ValidationError) {
            errorMsg = getString(R.string.login_error_unrecognized);
        }

        final Integer finalTitleId = titleId;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        if (finalTitleId != null) {
            builder.setTitle(finalTitleId);
        }
        builder.setMessage(errorMsg);
        builder.setNeutralButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Brings the keyboard back once the error is dismissed.
                LoginFragment.this.showKeyboardFor(LoginFragment.this);
            }
        });
        builder.show();
    }

    @Override
    public void startElevatorMusic() {
        // Does nothing while SessionManager reports that it is playing, so two audio sources never
        // overlap.
        if (SessionManager.getInstance().isPlaying()) {
            return;
        }

        // A repeat call leaves the running player and its fade alone.
        if (elevatorPlaying) {
            // already playing elevator music
            return;
        }

        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        // Transient focus is requested before the player is created.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        elevatorPlayer = MediaPlayer.create(getContext(), R.raw.elevator_music);
        if (elevatorPlayer != null) {
            elevatorPlayer.setLooping(true);
            elevatorPlayer.setVolume(elevatorVolume, elevatorVolume);
            elevatorPlayer.start();
            elevatorPlaying = true;
        }

        // Every 20 ms the volume rises by 0.1. From 0 it passes 1 after about ten steps, roughly
        // 200 ms.
        final int elevatorFadeIncrement = 20;
        final float elevatorFadeAmount = 0.1f;

        // Posts to the main looper, so the fade steps run on the same thread that stops the music.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A stop during the fade ends the chain here, before the released player is
                // touched.
                if (!elevatorPlaying) {
                    // we've turned off the elevator music while it was still fading up
                    return;
                }

                if (elevatorVolume < 1f) {
                    elevatorVolume += elevatorFadeAmount;
                    elevatorPlayer.setVolume(elevatorVolume, elevatorVolume);
                    handler.postDelayed(this, elevatorFadeIncrement);
                }
            }
        };

        handler.postDelayed(runnable, elevatorFadeIncrement);
    }

    @Override
    public boolean stopElevatorMusic(boolean playConfirmation) {
        // Returns false when nothing is playing or no confirmation was asked for. It returns true
        // whenever a confirmation was requested, even if that player could not be created.
        if (!elevatorPlaying) {
            return false;
        }

        elevatorPlaying = false;
        elevatorPlayer.stop();
        elevatorPlayer.release();

        if (playConfirmation) {
            // Replaces the released loop player with the confirmation player. Focus stays held
            // until completionListener abandons it.
            elevatorPlayer = MediaPlayer.create(getContext(), R.raw.elevator_ding);
            if (elevatorPlayer != null) {
                // keep focus until this finishes
                elevatorPlayer.setOnCompletionListener(completionListener);
                elevatorPlayer.start();
            }
            return true;
        } else {
            ((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
            return false;
        }
    }

    @Override
    public void showNotFanDialog(boolean show) {
        // False does nothing; it does not dismiss a dialog that is already shown.
        if (!show) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setMessage(R.string.login_error_notafan);
        builder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenter == null) return;
                presenter.startFanSignup();
            }
        });
        builder.setNegativeButton(R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the username and puts focus back on it for another try.
                mUsername.setText(null);
                mUsername.requestFocus();
                dialog.dismiss();
                LoginFragment.this.showKeyboardFor(LoginFragment.this);
            }
        });

        builder.show();
    }

    @Override
    public void setLoginEnabled(boolean enabled) {
        // The button may already be unbound when the presenter calls this.
        if (mLoginButton != null) {
            mLoginButton.setEnabled(enabled);
        }
    }

    @Override
    public void setPresenter(ArtistSignupContract.ArtistSignupPresenter newPresenter) {
        // May run before the view exists; the password is pushed only once the field is bound.
        presenter = newPresenter;

        if (mPassword != null) {
            newPresenter.setPassword(mPassword.getText().toString());
        }
    }
}
