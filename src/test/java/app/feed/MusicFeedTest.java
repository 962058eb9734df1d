package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StartRunner;
import com.mivevex.android.auth.AuthActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.auth2.LoginFragment;
import app.user.FanSession;
import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed in, the feed's Music feed tab shows the purchases of the fans followed, then fans to follow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp-port")
public class MusicFeedTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signedInMusicFeedShowsFollowedFansPurchasesAndSuggestions() {
        StandInData data = server.getData();
        StandInData.Account account = data.accounts.values().iterator().next();
        Activity root = StartRunner.launch();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        root.findViewById(R.id.login_button_left).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) auth.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
        login.usernameField.setText(account.email);
        login.passwordField.setText(account.password);
        login.loginButton.performClick();
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null);

        TabLayout tabs = root.findViewById(R.id.tabs);
        StartRunner.idleUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(1).select();
        StandInData.Fan followed = data.fans.get(data.fanFollows.get(account.fanId).iterator().next());
        StandInData.Fan suggested = data.fans.get(702L);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(suggested.name));

        List<String> shown = StartRunner.shownTexts(root.getWindow().getDecorView());
        for (long albumId : followed.collection) {
            String title = data.albums.get(albumId).title;
            int at = shown.lastIndexOf(title);
            assertTrue(title + " in " + shown, at > 0 && shown.subList(0, at).stream().anyMatch(t -> t.contains(followed.name)));
        }
    }
}
