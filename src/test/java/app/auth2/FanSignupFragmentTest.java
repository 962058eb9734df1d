package app.auth2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.shared.data.ValidationError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.input.DelayedTask;
import app.user.FanAccountApi;
import app.user.FanSession;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: sign up from the sign-in screen; its form errors, each shown, then the new fan signed in. */
@RunWith(RobolectricTestRunner.class)
public class FanSignupFragmentTest extends StandInTest {

    static AuthActivity auth;

    /** From the start: the feed's sign-in button opens the sign-in screen. */
    public static LoginFragment openLogin() {
        Activity root = StartRunner.launch();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        root.findViewById(R.id.login_button_left).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginFragment) auth.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
    }

    private static String shownError(FanSignupFragment signup) {
        TextView text = signup.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        return signup.snackbar.isShown() ? text.getText().toString() : null;
    }

    private static String message(String code, String field) {
        return SignupErrorMessages.getErrorMessage(new ValidationError(code, field)).toString();
    }

    @Test
    public void signUpShowsEachFormErrorThenSignsTheNewFanIn() {
        openLogin().signupButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FanSignupFragment signup = (FanSignupFragment) auth.getSupportFragmentManager()
                .findFragmentById(R.id.auth_fragment_container);
        // Each field says what it takes, and the toggle what it does.
        assertEquals(auth.getString(R.string.signup_hint_email), signup.emailField.getHint().toString());
        assertEquals(auth.getString(R.string.login_hint_password), signup.passwordField.getHint().toString());
        assertEquals(auth.getString(R.string.signup_hint_username), signup.usernameField.getHint().toString());
        assertEquals(auth.getString(R.string.login_password_show), signup.passwordRevealButton.getText().toString());
        signup.emailField.setText("juno@example.com");
        signup.passwordField.setText("tern-harbour-9");
        signup.usernameField.setText("lenawren");

        // The stand-in knows the username; then each further error in a row shows too: the terms
        // not accepted, and the stand-in refusing the username on sign-up.
        StartRunner.idleUntil(() -> message(FanAccountApi.duplicateError, FanAccountApi.usernameKey).equals(shownError(signup)));
        signup.signupButton.performClick();
        StartRunner.idleUntil(() -> message(FanAccountApi.notAcceptedError, FanAccountApi.tosKey).equals(shownError(signup)));
        signup.tosCheckBox.setChecked(true);
        signup.signupButton.performClick();
        StartRunner.idleUntil(() -> message(FanAccountApi.duplicateError, FanAccountApi.usernameKey).equals(shownError(signup)));

        // A username with a space and a mark: its error, and no account.
        signup.usernameField.setText("Pip Harlow!");
        signup.signupButton.performClick();
        StartRunner.idleUntil(() -> message(FanAccountApi.invalidError, FanAccountApi.usernameKey).equals(shownError(signup)));
        StartRunner.idleUntilQuiet();
        assertTrue(server.getData().accounts.values().stream().noneMatch(a -> a.email.equals("juno@example.com")));

        signup.usernameField.setText("junotern");
        signup.signupButton.performClick();
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null);
        assertEquals("junotern", FanSession.getLoggedInFan().getUsername());
        StandInData.Account juno = server.getData().accounts.values().stream()
                .filter(a -> a.email.equals("juno@example.com")).findFirst().get();
        assertEquals("tern-harbour-9", juno.password);
        // Once the sign-up is through, the fan keeps the public name that the next sign-in gives.
        StartRunner.idleUntil(() -> auth.isFinishing());
        assertEquals("junotern", juno.name);

        // A sign-up form left within the username check's delay: the check, when it comes, finds the
        // screen gone and leaves it be.
        ActivityController<AuthActivity> again = Robolectric.buildActivity(AuthActivity.class,
                new Intent(auth, AuthActivity.class).putExtra("is_for_signup", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        FanSignupFragment left = (FanSignupFragment) again.get().getSupportFragmentManager()
                .findFragmentById(R.id.auth_fragment_container);
        left.usernameField.setText("Pip Harlow!");
        again.pause().stop().destroy();
        ScheduledFuture<?> afterCheck = DelayedTask.scheduler.schedule(() -> { }, 500, TimeUnit.MILLISECONDS);
        StartRunner.idleUntil(afterCheck::isDone);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
