package com.mivevex.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;

import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: edit the own profile from the settings: a place picked in the location search is saved with it. */
@RunWith(RobolectricTestRunner.class)
public class BioEditFragmentTest extends StandInTest {

    @Test
    public void aPickedPlaceIsShownAndSavedWithTheProfile() {
        StandInData.Account lena = StartRunner.launchSignedIn(server);
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) settingsActivity.getFragmentManager().findFragmentById(R.id.fragment);
        settings.editProfileClickListener.onPreferenceClick(settings.findPreference("editProfile"));
        Intent editIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BioEditActivity edit = Robolectric.buildActivity(BioEditActivity.class, editIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lena.name, ((TextView) edit.findViewById(R.id.fan_bio_name)).getText().toString());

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
        shadowOf(edit).receiveResult(search.intent, Activity.RESULT_OK, searchShadow.getResultIntent());
        assertEquals("Porto, Portugal", ((TextView) edit.findViewById(R.id.fan_bio_location)).getText().toString());

        edit.findViewById(R.id.save_button).performClick();
        StartRunner.idleUntil(() -> "Porto, Portugal".equals(server.getData().settingsOf(lena.userId).location));
    }
}
