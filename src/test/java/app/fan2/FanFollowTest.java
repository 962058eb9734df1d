package app.fan2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;

import app.auth2.LoginFragment;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: another fan's profile shows bio and follow counts; signed out, Follow opens the sign-in
 * gate and signing in follows the fan; the followers count opens the follow lists, whose followers
 * now hold the signed-in fan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanFollowTest extends StandInTest {

    @Test
    public void followFromTheProfileCountsTheFollower() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        // Theo, whom Lena doesn't follow yet.
        StandInData.Fan fan = data.fans.get(702L);
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog banner = ShadowDialog.getLatestDialog();
        banner.dismiss();

        View screen = root.getWindow().getDecorView();
        openProfile(root, fan);
        List<String> shown = StartRunner.shownTexts(screen);
        System.out.println("fan profile: " + shown);
        assertTrue(shown.contains(fan.bio));
        // Theo's wishlist is empty: no Wishlist tab.
        assertFalse(shown.contains(root.getString(R.string.collection_tab_wishlist)));

        root.findViewById(R.id.bio_follow).performClick();
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != banner);
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) auth.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
        StandInData.Account account = data.accounts.values().iterator().next();
        login.usernameField.setText(account.email);
        login.passwordField.setText(account.password);
        login.loginButton.performClick();
        StartRunner.idleUntil(() -> data.fanFollows.getOrDefault(account.fanId, Set.of()).contains(fan.id));

        // The followers count opens the follow lists on the followers, with the counts in their places.
        openProfile(root, fan);
        TextView followers = root.findViewById(R.id.followers);
        System.out.println("followers: " + followers.getText());
        followers.performClick();
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, list.getIntExtra("follower_count", -1)); // Mara, and now Lena
        assertEquals(0, list.getIntExtra("follow_count", -1));
        root.onNewIntent(list);
        StartRunner.idleUntil(() -> FanFollowListsTest.page(root, FanFollowersFragment.class).contains(account.name));
    }

    public static void openProfile(RootActivity root, StandInData.Fan fan) {
        TellaTo.getInstance().openFanProfile(fan.id, false);
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(fan.location));
    }
}
