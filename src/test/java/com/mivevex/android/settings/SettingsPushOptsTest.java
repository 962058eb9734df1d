package com.mivevex.android.settings;

import android.Manifest;
import android.preference.SwitchPreference;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth.LoginController;
import app.user.FanSession;
import standin.api.StandInData;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: a push option switched off in the settings is kept by the fan's push API, so a reload shows it off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SettingsPushOptsTest extends StandInTest {

    /** Opens the settings and waits for the push options the server lists. */
    private static SettingsActivity openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        StartRunner.idleUntil(() -> settings.findPreference("notification_opt_fr") != null);
        return activity;
    }

    private static SwitchPreference newReleasesSwitch(SettingsActivity activity) {
        return (SwitchPreference) ((SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment))
                .findPreference("notification_opt_fr");
    }

    @Test
    public void aPushSwitchStaysOffAfterASettingsReload() {
        StartRunner.launch();
        StandInData.Account lena = server.getData().accounts.values().iterator().next();
        new LoginController().loginWithUsername(lena.email, lena.password, null);
        StartRunner.idleUntil(() -> FanSession.getLoggedInFan() != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        SettingsActivity settings = openSettings();
        assertTrue(newReleasesSwitch(settings).isChecked());
        BioEditFragmentTest.tapSettingsRow(settings, "notification_opt_fr");
        StartRunner.idleUntil(() -> !server.getData().settingsOf(lena.userId).pushOpts.get("fr"));

        assertFalse(newReleasesSwitch(openSettings()).isChecked());
    }
}
