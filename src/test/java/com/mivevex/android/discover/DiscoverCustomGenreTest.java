package com.mivevex.android.discover;

import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.view.SearchTagsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DiscoverCustomGenreTest extends StandInTest {

    /**
     * Job 5, custom genres: "Add genre" opens the tag picker, whose search lists the web API's
     * tags; the picked tag narrows the page to its albums. The location row offers "Add location".
     */
    @Test
    public void addedGenreShowsItsAlbums() {
        RootActivity root = (RootActivity) StartRunner.launch();
        View screen = root.getWindow().getDecorView();
        DiscoverFragmentTest.openGenre(root, "electronic");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Low Tide Radio"));
        View locations = root.findViewById(R.id.discover_location_edit_wrapper);
        assertEquals(View.VISIBLE, locations.findViewById(R.id.add_location).getVisibility());
        assertEquals(View.GONE, locations.findViewById(R.id.add_genre).getVisibility());

        View addGenre = root.findViewById(R.id.discover_genre_edit_wrapper).findViewById(R.id.add_genre);
        assertTrue(pick(root, addGenre, "pop", "synth-pop").contains("pop"));
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Harbour Lights"));
        List<String> texts = StartRunner.shownTexts(screen);
        assertFalse(texts.toString(), texts.contains("Low Tide Radio"));
    }

    /**
     * Opens the picker from the button, searches it for the query and picks the row, whose result
     * goes back to the page; returns what the picker showed.
     */
    static List<String> pick(RootActivity root, View button, String query, String row) {
        button.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(root).getNextStartedActivityForResult();
        SearchTagsActivity picker = Robolectric.buildActivity(SearchTagsActivity.class, pick.intent).setup().get();
        View pickerScreen = picker.getWindow().getDecorView();
        ((SearchView) pickerScreen.findViewById(R.id.search_search_view)).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StartRunner.idleUntil(() -> DiscoverFragmentTest.shownRow(pickerScreen, row) != null);
        List<String> shown = StartRunner.shownTexts(pickerScreen);
        System.out.println("picker: " + shown);
        DiscoverFragmentTest.shownRow(pickerScreen, row).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(root).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return shown;
    }
}
