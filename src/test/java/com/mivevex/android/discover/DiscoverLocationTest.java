package com.mivevex.android.discover;

import android.os.Looper;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.mivevex.android.root.RootActivity;
import com.mivevex.shared.util.BCGson;
import com.mivevex.tellato.discover.data.DiscoverCustomizations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import discover.DiscoverController2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, custom locations: "Add location" opens the picker on the web API's places; the picked
 * place narrows the genre's page to the albums of bands from there. "Edit locations" deletes and
 * reorders the places.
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

        // "Edit locations": with three places added, the newest deleted and the oldest then
        // dragged to the top, Done keeps the other two in their new order.
        DiscoverCustomGenreTest.pick(root, root.findViewById(R.id.discover_location_edit_wrapper).findViewById(R.id.add_location), "Por", "Porto, Portugal");
        DiscoverCustomGenreTest.pick(root, root.findViewById(R.id.discover_location_edit_wrapper).findViewById(R.id.add_location), "Lis", "Lisbon, Portugal");
        root.findViewById(R.id.discover_location_edit_wrapper).findViewById(R.id.edit_location).performClick();
        ShadowActivity.IntentForResult editing = shadowOf(root).getNextStartedActivityForResult();
        EditCustomLocationsActivity edit = Robolectric.buildActivity(EditCustomLocationsActivity.class, editing.intent).setup().get();
        View list = edit.findViewById(R.id.items);
        assertEquals(List.of("Lisbon", "Porto", "Leeds"), StartRunner.shownTexts(list));
        DiscoverFragmentTest.shownRow(list, "Lisbon").findViewById(R.id.item).performClick();
        edit.findViewById(R.id.delete_items).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(edit.findViewById(R.id.delete_items).isEnabled());
        // What the drag list reports when the row at position 1 is dropped at the top.
        edit.listFragment.adapter.onItemMoved(1, 0);
        shadowOf(edit).clickMenuItem(R.id.done);
        assertTrue(edit.isFinishing());
        shadowOf(root).receiveResult(editing.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> places = new ArrayList<>();
        for (DiscoverCustomItem place : api.Controllers.getDiscoverController().customLocations) {
            if (!place.isDeleted()) {
                places.add(place.getName());
            }
        }
        assertEquals(List.of("Leeds", "Porto"), places);

        // A sync that sends the same two places, the second without its norm name, changes nothing.
        DiscoverCustomizations.Location[] synced = DiscoverController2.getInstance().getCustomLocations();
        synced[1] = BCGson.getCustomGson().fromJson("{\"geoname_id\":" + synced[1].getGeonameID()
                + ",\"location_name\":\"Porto\"}", DiscoverCustomizations.Location.class);
        assertFalse(DiscoverController2.getInstance().updateLocations(synced));
    }
}
