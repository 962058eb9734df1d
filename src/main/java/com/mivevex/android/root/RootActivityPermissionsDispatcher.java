/*
 * Gates RootActivity.startupPlayer behind the external storage write permission.
 * startupPlayerWithCheck runs it at once when the permission is held and otherwise asks the
 * system. onRequestPermissionsResult, fed from the activity's permission callback, runs it once
 * the grant results verify.
 */
package com.mivevex.android.root;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RootActivityPermissionsDispatcher {
    private static final String[] PERMISSION_STARTUPPLAYER = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_STARTUPPLAYER = 0;

    private RootActivityPermissionsDispatcher() {
    }

    static void startupPlayerWithCheck(RootActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTUPPLAYER)) {
            target.startupPlayer();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTUPPLAYER, REQUEST_STARTUPPLAYER);
        }
    }

    static void onRequestPermissionsResult(RootActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTUPPLAYER:
                // The player starts only if the grant results verify, and not when the target SDK
                // predates M while the permission is still absent.
                if (!((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTUPPLAYER)) || !PermissionUtils.verifyPermissions(grantResults))) {
                    target.startupPlayer();
                }
            default:
        }
    }
}
