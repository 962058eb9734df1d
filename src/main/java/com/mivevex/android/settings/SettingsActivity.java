package com.mivevex.android.settings;

import android.Manifest;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.mivevex.android.R;

import app.ui.common.TrackingActivity;

/**
 * Screen wrapper for the settings (TellaTo.openSettings). SettingsFragment is a platform
 * PreferenceFragment, so it goes through the platform fragment manager.
 */
public class SettingsActivity extends TrackingActivity {

    public static final int REQUEST_NOTIFICATION_PERMISSION = 1;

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

    /**
     * Asks for the notification permission (API 33+) from the push options' enable entry.
     */
    public void requestNotificationPermission() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS },
                REQUEST_NOTIFICATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The push options replace the enable entry once the permission is granted.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION
                && getFragmentManager().findFragmentById(R.id.fragment) instanceof SettingsFragment) {
            ((SettingsFragment) getFragmentManager().findFragmentById(R.id.fragment)).updatePushNotificationOpts();
        }
    }
}
