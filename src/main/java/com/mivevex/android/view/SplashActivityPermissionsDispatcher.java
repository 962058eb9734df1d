/*
 * Gates SplashActivity's goOnAfterBootstrap behind the external storage write permission.
 * goOnAfterBootstrapWithCheck continues at once if the permission is held, and otherwise has the
 * activity show a rationale with a request object or requests the permission directly. The
 * activity must forward its permission result to onRequestPermissionsResult so it can match
 * request code 3. Whether the permission is granted or denied, the result handler and the
 * rationale's cancel both continue to goOnAfterBootstrap.
 */
package com.mivevex.android.view;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  private static final String[] PERMISSION_GOONAFTERBOOTSTRAP = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_GOONAFTERBOOTSTRAP = 3;

  private SplashActivityPermissionsDispatcher() {
  }

  static void goOnAfterBootstrapWithCheck(SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOONAFTERBOOTSTRAP)) {
      target.goOnAfterBootstrap();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOONAFTERBOOTSTRAP)) {
        target.askForPermissions(new GoOnAfterBootstrapPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_GOONAFTERBOOTSTRAP, REQUEST_GOONAFTERBOOTSTRAP);
      }
    }
  }

  static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GOONAFTERBOOTSTRAP:
        // For apps that target below Android M, a permission that is still missing leads straight
        // on, without reading grantResults.
        if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GOONAFTERBOOTSTRAP)) {
          target.goOnAfterBootstrap();
          return;
        }
        // verifyPermissions is true only when every entry is granted, and both outcomes lead on to
        // goOnAfterBootstrap.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.goOnAfterBootstrap();
        } else {
          target.goOnAfterBootstrap();
        }
        break;
      // Results with other request codes are ignored, so the activity can forward every result
      // here.
      default:
        break;
    }
  }

  private static final class GoOnAfterBootstrapPermissionRequest implements PermissionRequest {
    private final WeakReference<SplashActivity> weakTarget;

    /**
     * The weak reference keeps a pending rationale from holding a finished activity, and proceed
     * and cancel do nothing once it has been collected.
     */
    private GoOnAfterBootstrapPermissionRequest(SplashActivity target) {
      this.weakTarget = new WeakReference<SplashActivity>(target);
    }

    @Override
    public void proceed() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_GOONAFTERBOOTSTRAP, REQUEST_GOONAFTERBOOTSTRAP);
    }

    @Override
    public void cancel() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      target.goOnAfterBootstrap();
    }
  }
}
