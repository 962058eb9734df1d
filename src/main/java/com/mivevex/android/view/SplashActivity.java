package com.mivevex.android.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mivevex.android.R;
import com.mivevex.android.root.RootActivity;

import app.ui.common.SplashPermissions;
import permissions.dispatcher.PermissionRequest;

/**
 * The launcher. The app's bootstrap has run in TellaTo.onCreate before any activity starts; the
 * splash then asks for the storage permission the dispatcher asks for and, granted or not, hands on
 * to RootActivity with the launching intent's action, data and extras.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashActivityPermissionsDispatcher.goOnAfterBootstrapWithCheck(this);
    }

    void goOnAfterBootstrap() {
        continueLaunch();
    }

    /**
     * Shown when the user has denied the permission before: proceed asks again, cancel launches
     * without it.
     */
    void askForPermissions(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.splash_storage_rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.proceed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.cancel())
                .show();
    }

    public void continueLaunch() {
        if (isFinishing()) {
            return;
        }
        Intent launch = getIntent();
        Intent intent = new Intent(this, RootActivity.class);
        intent.setAction(launch.getAction());
        intent.setData(launch.getData());
        if (launch.getExtras() != null) {
            intent.putExtras(launch.getExtras());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        SplashPermissions.handlePermissionResult(this, requestCode, grantResults);
    }
}
