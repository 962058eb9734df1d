package com.mivevex.android.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: edit the own profile from the settings: a website typed in its row and a place picked in the location search are saved with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class BioEditFragmentTest extends StandInTest {

    /** Scrolls the settings list with the arrow keys, as a user without touch does, until the row of the preference with this key shows whole; gives the row. */
    public static View settingsRow(Activity settingsActivity, String key) {
        ListView rows = settingsActivity.findViewById(android.R.id.list);
        Object preference = ((SettingsFragment) settingsActivity.getFragmentManager().findFragmentById(R.id.fragment)).findPreference(key);
        int row = 0;
        while (rows.getItemAtPosition(row) != preference) {
            row++;
        }
        int arrow = row <= rows.getFirstVisiblePosition() ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
        while (!shownWhole(rows, row) && rows.canScrollList(arrow == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)) {
            rows.onKeyDown(arrow, new KeyEvent(KeyEvent.ACTION_DOWN, arrow));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shownWhole(rows, row));
        return rows.getChildAt(row - rows.getFirstVisiblePosition());
    }

    private static boolean shownWhole(ListView rows, int row) {
        View view = rows.getChildAt(row - rows.getFirstVisiblePosition());
        return view != null && view.getTop() >= 0 && view.getBottom() <= rows.getHeight();
    }

    /** Taps the settings row of the preference with this key, scrolled onto the screen first. */
    public static void tapSettingsRow(Activity settingsActivity, String key) {
        ListView rows = settingsActivity.findViewById(android.R.id.list);
        View row = settingsRow(settingsActivity, key);
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings and taps their "Edit profile" row; returns the editor it opens. */
    static BioEditActivity openEditProfile() {
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tapSettingsRow(settingsActivity, "editProfile");
        Intent editIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BioEditActivity edit = Robolectric.buildActivity(BioEditActivity.class, editIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    @Test
    public void aPickedPlaceIsShownAndSavedWithTheProfile() {
        StandInData.Account lena = StartRunner.launchSignedIn(server);
        BioEditActivity edit = openEditProfile();
        assertEquals(lena.name, ((TextView) edit.findViewById(R.id.fan_bio_name)).getText().toString());

        // The website row opens a text dialog; what is typed there shows in the row.
        View websiteRow = edit.findViewById(R.id.fan_website_container);
        assertTrue(websiteRow.isShown() && websiteRow.getHeight() >= 48 && edit.findViewById(R.id.fan_location_container).getHeight() >= 48);
        websiteRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("lenawren.example.com");
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("lenawren.example.com", ((TextView) edit.findViewById(R.id.fan_bio_website)).getText().toString());

        // The location row opens the search; typing finds the place, and tapping it picks it.
        edit.findViewById(R.id.fan_location_container).performClick();
        ShadowActivity.IntentForResult search = shadowOf(edit).getNextStartedActivityForResult();
        BioLocationSearchActivity searchActivity = Robolectric.buildActivity(BioLocationSearchActivity.class, search.intent).setup().get();
        ((EditText) searchActivity.findViewById(R.id.search_text)).setText("Por");
        RecyclerView results = searchActivity.findViewById(R.id.recycler);
        StartRunner.idleUntil(() -> results.getChildCount() == 1 && results.getChildAt(0).findViewById(R.id.location_name) != null);
        results.getChildAt(0).performClick();
        ShadowActivity searchShadow = shadowOf(searchActivity);
        assertEquals(Activity.RESULT_OK, searchShadow.getResultCode());
        // The system refuses a result that claims to carry file descriptors.
        assertFalse(searchShadow.getResultIntent().hasFileDescriptors());
        shadowOf(edit).receiveResult(search.intent, Activity.RESULT_OK, searchShadow.getResultIntent());
        assertEquals("Porto, Portugal", ((TextView) edit.findViewById(R.id.fan_bio_location)).getText().toString());

        edit.findViewById(R.id.save_button).performClick();
        StartRunner.idleUntil(() -> "Porto, Portugal".equals(server.getData().settingsOf(lena.userId).location));
        assertEquals("lenawren.example.com", server.getData().settingsOf(lena.userId).website);
    }
}
