package com.mivevex.android.discover;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;


import static org.junit.Assert.assertTrue;

/**
 * Job 5, custom locations: "Add location" opens the picker on the web API's places; the picked
 * place narrows the genre's page to the albums of bands from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class DiscoverLocationTest extends StandInTest {

    @Test
    public void addedLocationNarrowsThePage() {
        RootActivity root = (RootActivity) StartRunner.launch();
        View screen = root.getWindow().getDecorView();
        DiscoverFragmentTest.openGenre(root, "electronic");
        // Low Tide Radio is from Leeds, Lantern Tapes from Lisbon.
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).containsAll(List.of("Low Tide Radio", "Lantern Tapes")));

        View addLocation = root.findViewById(R.id.discover_location_edit_wrapper).findViewById(R.id.add_location);
        DiscoverCustomGenreTest.pick(root, addLocation, "Lee", "Leeds, UK");
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Low Tide Radio")
                && !StartRunner.shownTexts(screen).contains("Lantern Tapes"));
        assertTrue(StartRunner.shownTexts(screen).contains("leeds"));
    }
}
