package app.collection;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ActivityReflector;

import java.time.Duration;
import java.util.List;

import api.Controllers;
import app.auth.LoginController;
import app.collection.state.CollectionSyncController;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The collection tab under the signed-in fan's name, on the collection after a sign-in made while it
 * was away on its wishlist page; while it shows, also after the app went to the background and
 * came back, logging out leaves the
 * wishlist's sign-in prompt with no name over it, and signing in again turns it to the collection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class CollectionContainerFragmentTest extends StandInTest {

    @Test
    public void collectionTabFollowsLogOutAndSignIn() {
        Activity root = StartRunner.launch();
        StandInData.Account lena = server.getData().accounts.values().iterator().next();
        // Signed out, each tab in turn (the collection tab puts up its wishlist page), then sign-in from the feed.
        for (int tab : StartRunner.TABS) {
            root.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.findViewById(R.id.switcher_feed).performClick();
        CollectionSyncTest.signIn(server, root);
        StartRunner.idleUntil(() -> CollectionSyncController.getInstance().hasSyncDate());
        root.findViewById(R.id.switcher_collection).performClick();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains("Night Ferry"));
        assertEquals("switcher_collection", StartRunner.selectedTab(root));
        CollectionContainerFragment container = (CollectionContainerFragment) ((FragmentActivity) root)
                .getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CollectionContainerFragment && f.isVisible()).findFirst().get();
        assertEquals(CollectionContainerFragment.TAB_COLLECTION, container.binding.tabs.getSelectedTabPosition());
        assertTrue(StartRunner.shownTexts(root.getWindow().getDecorView()).contains(lena.name));

        // The app goes to the background and comes back with its views kept: the tab
        // still follows the log-out below.
        ActivityReflector activity = reflector(ActivityReflector.class, root);
        activity.performPause();
        activity.performStop(true, "stop");
        activity.performRestart(true);
        activity.performResume(true, "resume");
        shadowOf(Looper.getMainLooper()).idle();

        // Log out, as the settings screen does.
        Controllers.getTalreviaFragmentHost().logout();
        StartRunner.idleUntil(() -> server.getData().sessions.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = StartRunner.shownTexts(root.getWindow().getDecorView());
        assertTrue(texts.contains(root.getString(R.string.login_call_to_action)));
        assertFalse(texts.contains(lena.name));
        assertEquals(CollectionContainerFragment.TAB_WISHLIST, container.binding.tabs.getSelectedTabPosition());

        // Signing in again while the tab shows: the fan's collection.
        new LoginController().loginWithUsername(lena.email, lena.password, null);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains("Night Ferry"));
        assertEquals(CollectionContainerFragment.TAB_COLLECTION, container.binding.tabs.getSelectedTabPosition());
    }
}
