package app.collection;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.auth2.LoginFragment;
import app.collection.state.CollectionSyncController;
import app.user.FanSession;
import standin.api.StandInData;
import standin.api.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in fan's collection: synced after sign-in, shown in the collection tab; a full sync
 * asked for while the app is away runs when it is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class CollectionSyncTest extends StandInTest {

    /** Starts the app and signs in as the stand-in's fan from the feed's button. */
    public static Activity signIn(StandInServer server) {
        return signIn(server, StartRunner.launch());
    }

    /** Signs in the started app as the stand-in's fan from the feed's button. */
    public static Activity signIn(StandInServer server, Activity root) {
        StartRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        return signIn(root, server.getData().accounts.values().iterator().next());
    }

    /** Signs in as the account from the feed's button. */
    public static Activity signIn(Activity root, StandInData.Account account) {
        root.findViewById(R.id.login_button_left).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) auth.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
        login.usernameField.setText(account.email);
        login.passwordField.setText(account.password);
        login.loginButton.performClick();
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null);
        return root;
    }

    @Test
    public void collectionTabShowsTheSyncedItems() {
        Activity root = signIn(server);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        View decor = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).containsAll(Arrays.asList("Harbour Lights", "Night Ferry")));
        // Each item's art is a square the column's width, also while it loads.
        for (String title : Arrays.asList("Harbour Lights", "Night Ferry")) {
            ArrayList<View> found = new ArrayList<>();
            decor.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            View item = (View) found.stream().filter(View::isShown).findFirst().get().getParent();
            SmartArtView art = item.findViewById(R.id.art);
            assertEquals(title, art.getWidth(), art.singleArt.getHeight());
        }

        // The owned album's page lists its tracks.
        click(decor, "Harbour Lights");
        deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(decor).containsAll(Arrays.asList("Quay Song", "3:32", "Salt and Neon")));

        // A full sync asked for while the app is away runs once it is back, and the next one is
        // taken.
        CollectionSyncController sync = CollectionSyncController.getInstance();
        Platform.getConfiguration().sendSessionEvent(new Configuration.AuthSession());
        sync.startFullSync(null);
        Platform.getConfiguration().sendSessionEvent(new Configuration.GuestSession());
        StartRunner.idleUntil(() -> !sync.fullSyncInProgress);
        Throwable[] answer = {new AssertionError("no answer")};
        sync.startFullSync(error -> answer[0] = error);
        StartRunner.idleUntil(() -> answer[0] == null);
    }

    /** RootActivity is singleTask: the running one gets the intent that the app started. */
    public static void deliver(Activity root) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null) {
            ((RootActivity) root).onNewIntent(intent);
        }
    }

    /** Taps the row that shows the text: the nearest of its views that takes a click. */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.stream().filter(View::isShown).findFirst().get();
        while (!v.hasOnClickListeners() && !v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
