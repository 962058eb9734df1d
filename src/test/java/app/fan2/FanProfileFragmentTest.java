package app.fan2;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.api.StandInData;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: logged out, another fan's profile shows the fan's name, place, tabs and collection from
 * the web API, and its Wishlist tab lists the fan's wishlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanProfileFragmentTest extends StandInTest {

    @Test
    public void fanProfileShowsTheFansBio() {
        RootActivity root = (RootActivity) StartRunner.launch();
        StandInData data = server.getData();
        StandInData.Fan fan = data.fans.values().iterator().next();

        TellaTo.getInstance().openFanProfile(fan.id, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // RootActivity is singleTask: the running one gets the intent.
        root.onNewIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(fan.name));

        List<String> shown = StartRunner.shownTexts(root.getWindow().getDecorView());
        assertTrue(fan.location + " in " + shown, shown.contains(fan.location));
        // The fan owns albums and has a public playlist, so both tabs show.
        assertTrue(shown.contains(root.getString(R.string.collection_tab_collection)));
        assertTrue(shown.contains(root.getString(R.string.collection_tab_playlists)));
        // The collection tab lists this fan's albums, not the viewer's own collection.
        StandInData.Album album = data.albums.get(fan.collection.get(0));
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(album.title));
        System.out.println("fan profile: " + StartRunner.shownTexts(root.getWindow().getDecorView()));

        selectTab(root, root.getString(R.string.collection_tab_wishlist));
        StandInData.Album wished = data.albums.get(fan.wishlist.get(0));
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView()).contains(wished.title));
    }

    /** Selects the profile's tab that shows the title. */
    static void selectTab(RootActivity root, String title) {
        TabLayout tabs = root.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
