/*
 * Splash-screen permission helpers: the storage permission list, and a result handler that
 * continues the launch for request code 2 whether or not the permission was granted. Other request
 * codes do nothing.
 */
package app.ui.common;

import android.Manifest;

import com.mivevex.android.view.SplashActivity;
import permissions.dispatcher.PermissionUtils;

public final class SplashPermissions {
	public static final String[] storagePermissions = new String[] {
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public static void proceedToMain(SplashActivity activity) { activity.continueLaunch(); }

	public static void handlePermissionResult(SplashActivity activity, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case 2:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					proceedToMain(activity);
				} else {
					proceedToMain(activity);
				}
				break;
			default:
				break;
		}
	}
}
