/*
 * Handles picking a bio image (type 0) or a banner image (type 1). showImageOptions opens the
 * picker's chooser or the banner dialog. onActivityResult turns a camera or gallery result into a
 * crop, launched through the fragment's ResultProvider. onCropResult sends the cropped image to an
 * upload task when the user is logged in, or otherwise to a task that saves a JPEG under the app's
 * files directory. Both tasks receive decode errors through ImagePicker.Callback into volatile
 * fields, then call back into the owner from onPostExecute; the owner clears its task field and
 * forwards the result to ImagePickerCallbacks, which are held weakly like the activity and
 * fragment.
 */
package app.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mivevex.android.R;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import activity.BaseActivity;

import api.Controllers;

import app.auth.LoginController;

import app.imagepicker.BannerImagePickerDialog.BannerImagePickerListener;

import app.search4.ImagePicker;

import app.sync.SyncController;

import app.support2.IdGenerator;
import app.support2.ResultProvider;

import app.ui.common.BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Handles logic related to selecting, cropping, and uploading or saving a bio or banner image.
 */
public class ProfileImagePicker {
    private static final BCLog LOG = BCLog.UI_LOG;

    /**
     * Results reported back to the owning screen. Each is tagged with the imageType given to the
     * constructor.
     */
    public interface ImagePickerCallbacks {
        void onPrecannedBannerSelected(int imageType, PrecannedBanner precannedBanner);

        void onImageRemoved(int imageType);

        void onUploadStarted(int imageType);

        void onUploadSucceeded(int imageType, BitmapUploadResponse bitmapUploadResponse);

        void onUploadFailed(int imageType, Throwable error, String errorMessage);

        void onImageFileSaved(int imageType, String filePath);

        void onSaveFailed(int imageType, Throwable error, String errorMessage);
    }

    /**
     * Decodes the cropped URI and writes it as a JPEG file named by the owner. It is also the
     * ImagePicker callback, so decode errors reach onPostExecute.
     */
    private static class SaveCroppedImageTask extends AsyncTask<Uri, Void, String> implements ImagePicker.Callback {
        private volatile Throwable error;
        private volatile String errorMessage;
        private final ProfileImagePicker owner;
        private final String fileName;

        SaveCroppedImageTask(ProfileImagePicker owner, String fileName) {
            this.owner = owner;
            this.fileName = fileName;
        }

        /**
         * The decoded bitmap is taken from the return value of processCameraImage, so nothing is
         * done here.
         */
        @Override
        public void onImageReady(Bitmap bitmap) {
        }

        @Override
        public void onError(String errorMsg, Throwable error) {
            // Written under the task's lock. The fields are volatile so that onPostExecute sees
            // values set during doInBackground.
            synchronized (this) {
                this.error = error;
                this.errorMessage = errorMsg;
            }
        }

        @Override
        public String doInBackground(Uri... params) {
            // If the activity has been collected, the task returns null, which onPostExecute
            // treats as a failed save.
            Context activity = owner.activityRef.get();
            if (activity == null) {
                return null;
            }
            // A failure reported through onError fails the save even when a bitmap was returned.
            Bitmap bitmapImage = ImagePicker.processCameraImage(activity, params[0], null, 2000, this);
            if (bitmapImage == null || this.error != null) {
                return null;
            }
            File outputDir = activity.getFilesDir();
            // Requires free space of at least 70% of the uncompressed bitmap size. Example: a
            // bitmap of 6,000,000 bytes needs at least 4,200,000 bytes free.
            if (((double)outputDir.getFreeSpace()) < ((double)bitmapImage.getByteCount()) * 0.7d) {
                synchronized (this) {
                    this.error = new IOException("Not enough space");
                    this.errorMessage = "Not enough storage space.";
                }
                return null;
            }
            File outputFile = new File(outputDir, this.fileName);
            // Passing false truncates any earlier file with the same name, so each save replaces
            // the previous file for that type.
            try (FileOutputStream out = new FileOutputStream(outputFile, false)) {
                // Uses JPEG quality 70, the same setting as the upload task.
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
            } catch (IOException e) {
                synchronized (this) {
                    this.error = e;
                    this.errorMessage = e.getMessage();
                }
                return null;
            }
            return outputFile.getAbsolutePath();
        }

        @Override
        public void onPostExecute(String filePath) {
            // A non-null path means success. Null passes the stored error and message to the
            // owner.
            if (filePath != null) {
                owner.onImageSaved(filePath);
            } else {
                owner.onSaveError(this.error, this.errorMessage);
            }
        }
    }

    /**
     * Decodes the cropped image and compresses it in memory, then uploads the bytes and waits for
     * the reply inside doInBackground.
     */
    private static class UploadImageTask extends AsyncTask<Uri, Void, BitmapUploadResponse> implements ImagePicker.Callback {
        private volatile Throwable error;
        private volatile String errorMessage;
        private final ProfileImagePicker owner;

        UploadImageTask(ProfileImagePicker owner) {
            this.owner = owner;
        }

        @Override
        public void onImageReady(Bitmap bitmap) {
        }

        @Override
        public void onError(String errorMsg, Throwable error) {
            synchronized (this) {
                this.errorMessage = errorMsg;
                this.error = error;
            }
        }

        @Override
        public BitmapUploadResponse doInBackground(Uri... params) {
            final Context activity = owner.activityRef.get();
            if (activity == null) {
                return null;
            }
            try {
                Bitmap bitmapImage = ImagePicker.processCameraImage(activity, params[0], null, 2000, this);
                if (bitmapImage == null || this.error != null) {
                    return null;
                }
                ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 70, bitmapStream);
                byte[] fileBytes = bitmapStream.toByteArray();

                // The response becomes the task result, so a null response is reported as a failed
                // upload.
                return Controllers.getUploadController().uploadBitmapSync(fileBytes);
            } catch (IOException e) {
                synchronized (this) {
                    this.error = e;
                    this.errorMessage = e.getMessage();
                }
                return null;
            } catch (HttpRequestException e) {
                synchronized (this) {
                    this.error = e;
                    this.errorMessage = e.getMessage();
                }
                return null;
            } catch (UploadModule.UploadNotReadyException e) {
                // A toast cannot be shown from doInBackground, so it is posted through the
                // platform dispatcher. Server info is then refetched, the same steps
                // showImageOptions takes when uploads are not ready.
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.upload_image_error_message, Toast.LENGTH_LONG).show();
                        SyncController.getInstance().fetchServerInfo(null);
                    }
                });
                LOG.errorException(e, "Uploads not available.");
                return null;
            } catch (InterruptedException e) {
                // An interruption ends the task with only a logged warning.
                LOG.warnException(e, "Upload interrupted.");
                return null;
            }
        }

        @Override
        public void onPreExecute() {
            // Runs before doInBackground, so the owner hears that an upload started before any
            // result arrives.
            owner.onUploadStarted();
        }

        @Override
        public void onPostExecute(BitmapUploadResponse response) {
            if (response != null) {
                owner.onUploadSuccess(response);
            } else {
                owner.onUploadError(this.error, this.errorMessage);
            }
        }
    }

    /**
     * Bio and banner each get their own camera, gallery and permission codes, and onActivityResult
     * matches against them to claim a result.
     */
    private static final int bioCameraRequestCode = IdGenerator.nextId();
    private static final int bioGalleryRequestCode = IdGenerator.nextId();
    private static final int bioPermissionRequestCode = IdGenerator.nextId();
    private static final int bannerCameraRequestCode = IdGenerator.nextId();
    private static final int bannerGalleryRequestCode = IdGenerator.nextId();
    private static final int bannerPermissionRequestCode = IdGenerator.nextId();
    /**
     * Weak references let the activity, fragment and callbacks be collected while a task or dialog
     * is pending. Code that uses them re-reads them and mostly checks for null.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<BaseFragment> fragmentRef;
    private final WeakReference<ImagePickerCallbacks> callbacksRef;
    private final int imageType;
    private final ImagePicker picker;
    /**
     * Tracks at most one save task and one upload task. Starting a new one cancels the previous
     * one, and completion clears the field.
     */
    private AsyncTask<Uri, Void, String> saveTask;
    private AsyncTask<Uri, Void, BitmapUploadResponse> uploadTask;

    public ProfileImagePicker(Activity activity, BaseFragment fragment, ImagePickerCallbacks callbacks, int imageType) {
        this.picker = new ImagePicker(activity);
        this.activityRef = new WeakReference(activity);
        this.fragmentRef = new WeakReference(fragment);
        this.callbacksRef = new WeakReference(callbacks);
        this.imageType = imageType;
        // Only types 0 and 1 set request codes here. For any other type, onActivityResult claims
        // no result.
        if (imageType == 0) {
            this.picker.setRequestCodes(bioCameraRequestCode, bioGalleryRequestCode, bioPermissionRequestCode);
        } else if (imageType == 1) {
            this.picker.setRequestCodes(bannerCameraRequestCode, bannerGalleryRequestCode, bannerPermissionRequestCode);
        }
    }

    /**
     * Returns true when the request code belongs to this picker, even if the user cancelled, so
     * the caller can stop dispatching. Only RESULT_OK goes on to cropping.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment fragment = this.fragmentRef.get();
        Context context = this.activityRef.get();
        // Without the activity the result is left unclaimed and no crop is started.
        if (context == null) {
            LOG.error("We lost the reference to the fragment and/or context. Ignoring response from the image picker and CropImage");
            return false;
        } else if (this.imageType == 0) {
            if (requestCode == bioCameraRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    // A camera result is read from the picker's output URI, while a gallery pick
                    // arrives in the intent's data.
                    startCrop(this.imageType, this.picker.getOutputUri());
                }
                return true;
            } else if (requestCode == bioGalleryRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    startCrop(this.imageType, data.getData());
                }
                return true;
            } else {
                return false;
            }
        } else if (this.imageType != 1) {
            return false;
        } else {
            if (requestCode == bannerCameraRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    startCrop(this.imageType, this.picker.getOutputUri());
                }
                return true;
            } else if (requestCode == bannerGalleryRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    startCrop(this.imageType, data.getData());
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * When cropping succeeds, logged-in users upload the image and everyone else saves it locally.
     * A crop that fails without an error does nothing.
     */
    public void onCropResult(CropImageView.CropResult result) {
        Context activity = this.activityRef.get();
        if (activity != null) {
            if (result.isSuccessful() && result.getUriContent() != null) {
                if (LoginController.isLoggedIn()) {
                    uploadImage(result.getUriContent());
                } else {
                    saveCroppedBitmap(result.getUriContent());
                }
            } else if (result.getError() != null) {
                Toast.makeText(activity, R.string.crop_image_error_message, Toast.LENGTH_LONG).show();
                LOG.errorException(result.getError(), "Error cropping image.");
            }
        }

    }

    public void showImageOptions(final BaseActivity baseActivity, final int title, final boolean showImageOptions) {
        // Checked before anything is shown, so no chooser or dialog appears while uploads are not
        // ready.
        boolean isUploadActive = Controllers.getUploadController().isUploadReady();
            if (!isUploadActive) {
                Activity activity = this.activityRef.get();
                if (activity == null) {
                    // noop. Rare
                    LOG.error("We lost the reference to the fragment and/or context (should be rare, we haven't posted the dialog yet). Ignoring");
                } else {
                    Toast.makeText(activity, R.string.upload_image_error_message, Toast.LENGTH_LONG).show();
                    SyncController.getInstance().fetchServerInfo(null);
                }

                return;
            }

            Fragment fragment;
            BannerImagePickerListener listener;
            switch (imageType) {
                case 0:
                    // Bio images go straight to ImagePicker's own chooser.
                    picker.pickImage(baseActivity, fragmentRef.get(), title, showImageOptions);
                    return;
                case 1:
                    fragment = fragmentRef.get();
                    Bundle arguments = new Bundle();
                    // Putting 0 under the dialog's delete key hides its remove row. These literal
                    // keys must match the dialog's private constants.
                    if (!showImageOptions) {
                        arguments.putInt("com.mivevex.android.delete_image", 0);
                    }
                    arguments.putParcelableArray("com.mivevex.android.precanned_options",
                            Controllers.getBioController().getBanners());
                    BannerImagePickerDialog dialog = new BannerImagePickerDialog();
                    dialog.setArguments(arguments);
                    // The anonymous listener captures this picker and baseActivity. The dialog
                    // drops it on dismiss.
                    listener = new BannerImagePickerListener() {
                        @Override
                        public void onSelectImageSelected() {
                            picker.selectImageWithTitle(baseActivity,
                                    fragmentRef.get(),
                                    title);
                        }

                        @Override
                        public void onTakePhotoSelected() {
                            picker.takePhotoWithTitle(baseActivity, fragmentRef.get(), title);
                        }

                        @Override
                        public void onPrecannedSelected(PrecannedBanner precannedBanner) {
                            ImagePickerCallbacks callbacks = callbacksRef.get();
                            if (callbacks == null) {
                                return;
                            }
                            callbacks.onPrecannedBannerSelected(imageType, precannedBanner);
                        }

                        @Override
                        public void onDeleteSelected() {
                            ImagePickerCallbacks callbacks = callbacksRef.get();
                            if (callbacks == null) {
                                return;
                            }
                            callbacks.onImageRemoved(imageType);
                        }
                    };
                    dialog.setListener(listener);
                    // Uses the fragment's manager while the fragment is still alive, and the
                    // activity's manager otherwise.
                    dialog.show(fragment == null ? baseActivity.getSupportFragmentManager() : fragment.getFragmentManager(), "bannerdialogfragment");
            }

    }

    private void startCrop(int imageType, Uri imageUri) {
        BaseFragment fragment = this.fragmentRef.get();
        // A lost fragment is only logged. A fragment that does not implement ResultProvider
        // throws, because the crop launcher comes from it.
        if (fragment == null) {
            LOG.error("Attempted to show image cropper but fragment was lost");
            return;
        } else if (!(fragment instanceof ResultProvider)) {
            throw new RuntimeException("Presenting fragment must provide image cropper");
        } else {
            ResultProvider resultProvider = (ResultProvider) fragment;
            CropImageOptions options = new CropImageOptions();
            // Gallery and camera sources are turned off because the image already exists. The
            // ratio is fixed at 8:3 for banners and 1:1 otherwise. Example: a banner crop 1600
            // pixels wide is 600 pixels tall.
            options.imageSourceIncludeGallery = false;
            options.imageSourceIncludeCamera = false;
            options.fixAspectRatio = true;
            if (imageType == 1) {
                options.aspectRatioX = 8;
                options.aspectRatioY = 3;
            } else {
                options.aspectRatioX = 1;
                options.aspectRatioY = 1;
            }
            options.backgroundColor = Color.BLACK;
            resultProvider.getResults().launch(new CropImageContractOptions(imageUri, options));
        }
    }

    private void onSaveError(Throwable error, String message) {
        // The task field is cleared before notifying, so a later save does not cancel a task that
        // has already finished.
        this.saveTask = null;
        ImagePickerCallbacks callback = this.callbacksRef.get();
        if (callback == null) {
            return;
        }
        callback.onSaveFailed(this.imageType, error, message);
    }

    /**
     * Uses a fixed file name per type, so each new save overwrites the last file of that type. Any
     * running save is cancelled first.
     */
    private void saveCroppedBitmap(Uri croppedImageUri) {
        String fileName;
        if (this.imageType == 0) {
            fileName = "temp_bio_image.jpg";
        } else if (this.imageType == 1) {
            fileName = "temp_banner_image.jpg";
        } else {
            fileName = "img.jpg";
        }
        if (this.saveTask != null) {
            this.saveTask.cancel(true);
        }
        // execute returns the task, which is kept so a later save can cancel it.
        this.saveTask = new SaveCroppedImageTask(this, fileName).execute(croppedImageUri);
    }

    private void onImageSaved(String path) {
        LOG.debug("Saved image to", path);
        this.saveTask = null;
        ImagePickerCallbacks callback = this.callbacksRef.get();
        if (callback == null) {
            return;
        }
        callback.onImageFileSaved(this.imageType, path);
    }

    private void uploadImage(Uri croppedImageUri) {
        if (this.uploadTask != null) {
            this.uploadTask.cancel(true);
        }
        // A running upload is cancelled before the new one starts, so only the latest crop reports
        // a result.
        this.uploadTask = new UploadImageTask(this).execute(croppedImageUri);
    }

    private void onUploadError(Throwable error, String message) {
        // The failure is logged before the callbacks are notified, so it is recorded even when the
        // callbacks are gone.
        LOG.errorException(error, message);
        this.uploadTask = null;
        ImagePickerCallbacks callback = this.callbacksRef.get();
        if (callback == null) {
            return;
        }
        callback.onUploadFailed(this.imageType, error, message);
    }

    private void onUploadSuccess(BitmapUploadResponse response) {
        this.uploadTask = null;
        ImagePickerCallbacks callback = this.callbacksRef.get();
        if (callback == null) {
            return;
        }
        callback.onUploadSucceeded(this.imageType, response);
    }

    private void onUploadStarted() {
        ImagePickerCallbacks callback = this.callbacksRef.get();
        if (callback == null) {
            return;
        }
        callback.onUploadStarted(this.imageType);
    }
}
