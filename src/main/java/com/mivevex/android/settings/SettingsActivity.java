package com.mivevex.android.settings;

import android.os.Bundle;

import com.mivevex.android.R;

import app.ui.common.TrackingActivity;

/**
 * Screen wrapper for the settings (TellaTo.openSettings). SettingsFragment is a platform
 * PreferenceFragment, so it goes through the platform fragment manager.
 */
public class SettingsActivity extends TrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setupToolbar(R.id.toolbar, true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment, new SettingsFragment())
                    .commit();
        }
    }
}
