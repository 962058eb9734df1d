/*
 * Gates the two image dialogs of BioEditFragment behind the external-storage write permission.
 * Each WithCheck method opens its dialog at once when the permission is already held, and
 * otherwise asks the fragment to request it under its own request code. The fragment must forward
 * its permission result to onRequestPermissionsResult, which uses that code to reopen the matching
 * dialog.
 */
package com.mivevex.android.settings;

import permissions.dispatcher.PermissionUtils;

final class BioEditFragmentPermissionsDispatcher {
  private static final int REQUEST_SHOWBIOIMAGEDIALOG = 1;

  private static final String[] PERMISSION_SHOWBIOIMAGEDIALOG =
      new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * Must differ from the bio request code, because the result callback picks which dialog to open
   * from this value alone.
   */
  private static final int REQUEST_SHOWBANNERIMAGEDIALOG = 2;

  private static final String[] PERMISSION_SHOWBANNERIMAGEDIALOG =
      new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private BioEditFragmentPermissionsDispatcher() {
  }

  static void showBioImageDialogWithCheck(final BioEditFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWBIOIMAGEDIALOG)) {
      target.showBioImageDialog();
    } else {
      target.requestPermissions(PERMISSION_SHOWBIOIMAGEDIALOG, REQUEST_SHOWBIOIMAGEDIALOG);
    }
  }

  static void showBannerImageDialogWithCheck(final BioEditFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWBANNERIMAGEDIALOG)) {
      target.showBannerImageDialog();
    } else {
      target.requestPermissions(PERMISSION_SHOWBANNERIMAGEDIALOG, REQUEST_SHOWBANNERIMAGEDIALOG);
    }
  }

  static void onRequestPermissionsResult(final BioEditFragment target, final int requestCode, final int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWBIOIMAGEDIALOG:
        // Below target SDK 23 the permission is also checked directly, not only through
        // grantResults. Any denial leaves the dialog closed.
        if ((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWBIOIMAGEDIALOG))||!PermissionUtils.verifyPermissions(grantResults)) {
          break;
        }
        target.showBioImageDialog();
        break;

      case REQUEST_SHOWBANNERIMAGEDIALOG:
        if ((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWBANNERIMAGEDIALOG))||!PermissionUtils.verifyPermissions(grantResults)) {
          break;
        }
        target.showBannerImageDialog();
        break;

      // Request codes from other permission requests are ignored.
      default:
        break;
    }
  }
}
