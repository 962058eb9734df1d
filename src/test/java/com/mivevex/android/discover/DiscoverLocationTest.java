package com.mivevex.android.discover;

import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import com.mivevex.android.R;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.view.SearchTagsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import standin.api.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, custom locations: "Add location" opens the picker on the web API's places; the picked
 * place narrows the genre's page to the albums of bands from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DiscoverLocationTest {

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
    public void addedLocationNarrowsThePage() {
        RootActivity root = (RootActivity) StartRunner.launch();
        View screen = root.getWindow().getDecorView();
        root.findViewById(R.id.switcher_browse).performClick();
        StartRunner.idleUntil(() -> DiscoverFragmentTest.shownRow(screen, "electronic") != null);
        DiscoverFragmentTest.shownRow(screen, "electronic").performClick();
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Low Tide Radio is from Leeds, Lantern Tapes from Lisbon.
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).containsAll(List.of("Low Tide Radio", "Lantern Tapes")));

        root.findViewById(R.id.discover_location_edit_wrapper).findViewById(R.id.add_location).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(root).getNextStartedActivityForResult();
        SearchTagsActivity picker = Robolectric.buildActivity(SearchTagsActivity.class, pick.intent).setup().get();
        View pickerScreen = picker.getWindow().getDecorView();
        ((SearchView) pickerScreen.findViewById(R.id.search_search_view)).setQuery("Lee", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StartRunner.idleUntil(() -> DiscoverFragmentTest.shownRow(pickerScreen, "Leeds, UK") != null);
        System.out.println("places: " + StartRunner.shownTexts(pickerScreen));
        DiscoverFragmentTest.shownRow(pickerScreen, "Leeds, UK").performClick();
        assertTrue(picker.isFinishing());

        shadowOf(root).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        StartRunner.idleUntil(() -> !StartRunner.shownTexts(screen).contains("Lantern Tapes"));
        List<String> texts = StartRunner.shownTexts(screen);
        System.out.println("page: " + texts);
        assertTrue(texts.toString(), texts.contains("Low Tide Radio"));
        assertFalse(texts.toString(), texts.contains("Lantern Tapes"));
    }
}
