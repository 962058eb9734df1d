package app.auth2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.settings.BioEditFragmentTest;
import com.mivevex.android.settings.SettingsActivity;
import com.mivevex.android.settings.SettingsFragment;
import com.mivevex.android.settings.SettingsFragmentTest;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.user.FanSession;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: sign in from the feed's button (a wrong password first gives the login error), the
 * logged-in bootstrap that follows, and log out from the settings, which then show the rows of
 * a signed-out fan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class LoginFragmentTest extends StandInTest {

    private StandInData.Account account() {
        return server.getData().accounts.values().iterator().next();
    }

    @Test
    public void signInBootstrapsTheFanAndLogOutEndsTheSession() {
        Activity root = StartRunner.launch();
        // The stand-in's welcome banner shows at the start.
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog banner = ShadowDialog.getLatestDialog();
        banner.dismiss();
        View signInButton = root.findViewById(R.id.login_button_left);
        assertTrue(signInButton.isShown());

        // The feed's button opens the sign-in screen.
        signInButton.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) auth.getSupportFragmentManager()
                .findFragmentById(R.id.auth_fragment_container);
        // Each field says what it takes, and the toggle what it does.
        assertEquals(root.getString(R.string.login_hint_username), login.usernameField.getHint().toString());
        assertEquals(root.getString(R.string.login_hint_password), login.passwordField.getHint().toString());
        assertEquals(root.getString(R.string.login_password_show), login.passwordRevealToggle.getText().toString());
        login.usernameField.setText(account().email);

        // A wrong password: the login error, and no session.
        login.passwordField.setText(account().password + "x");
        login.loginButton.performClick();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != banner);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(root.getString(R.string.login_error_unrecognized), message.getText().toString());
        assertTrue(server.getData().sessions.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        login.passwordField.setText(account().password);
        login.loginButton.performClick();
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null);

        assertEquals(Long.valueOf(account().userId), server.getData().sessions.values().iterator().next());
        assertEquals(account().name, FanSession.getLoggedInFan().getName());
        assertTrue(auth.isFinishing());
        assertFalse(signInButton.isShown());

        // The fan's bootstrap reaches the settings screen.
        root.findViewById(R.id.switcher_collection).performClick();
        StartRunner.idleUntil(() -> root.findViewById(R.id.action_settings) != null);
        root.findViewById(R.id.action_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
        assertEquals(account().username, fragment.findPreference("username").getSummary().toString());
        assertEquals(account().email, fragment.findPreference("email").getSummary().toString());
        // and its web pages open with the fan's session.
        WebView page = SettingsFragmentTest.openPrivacyPage();
        assertTrue(CookieManager.getInstance().getCookie(shadowOf(page).getLastLoadedUrl()).contains("bc_webapp3="));

        // Log out from the settings' row: the open screen turns to a signed-out fan's.
        BioEditFragmentTest.tapSettingsRow(settings, "logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.idleUntil(() -> server.getData().sessions.isEmpty());
        StartRunner.idleUntil(() -> StartRunner.shownTexts(settings.getWindow().getDecorView()).contains("Have an account? Log in"));

        assertNull(FanSession.getLoggedInFan());
        root.findViewById(R.id.switcher_feed).performClick();
        StartRunner.idleUntil(signInButton::isShown);
    }
}
