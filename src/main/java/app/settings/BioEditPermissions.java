package app.settings;

import com.mivevex.android.settings.BioEditFragment;

import permissions.dispatcher.PermissionUtils;

/**
 * Handles the logic around permissions in the BioEditFragment.
 */
public final class BioEditPermissions {

    /**
     * Write storage permission for the first image-pick request.
     */
    public static final String[] writeStoragePermissions = new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Permissions required for picking an image from storage to edit.
     */
    public static final String[] imagePickPermissions = new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Called from BioEditFragment with the result of a permission request; opens the matching
     * image chooser once the permission is granted.
     */
    public static void handlePermissionResult(BioEditFragment fragment, int requestCode, int[] grantResults) {
        // Code 0 leads to the banner chooser and code 1 to the profile image chooser. Denied
        // results and other codes do nothing.
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    onStoragePermissionGranted(fragment);
                }
                break;

            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.showBioImageChooser();
                }
                break;
        }
    }

    /**
     * Opens the profile image chooser at once when the permission is held; otherwise asks for it
     * with request code 1, and handlePermissionResult opens the chooser once it is granted.
     */
    public static void showBioImageChooserWithCheck(BioEditFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), imagePickPermissions)) {
            fragment.showBioImageChooser();
        } else {
            fragment.requestPermissions(imagePickPermissions, 1);
        }
    }

    /**
     * The banner form of showBioImageChooserWithCheck, with request code 0.
     */
    public static void showBannerImageChooserWithCheck(BioEditFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), writeStoragePermissions)) {
            fragment.showBannerImageChooser();
        } else {
            fragment.requestPermissions(writeStoragePermissions, 0);
        }
    }

    public static void onStoragePermissionGranted(BioEditFragment fragment) {
        fragment.showBannerImageChooser();
    }

    /**
     * The profile image chooser opens even when permission is denied.
     */
    public static void onPermissionDenied(BioEditFragment fragment) {
        fragment.showBioImageChooser();
    }

}
