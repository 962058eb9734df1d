/*
 * Runs the playlist image change. showImageSource checks that uploads are ready and opens the
 * picker. Camera and gallery results come back through onActivityResult, which launches a 4:3
 * cropper through the fragment's ResultProvider. onCropResult uploads the cropped image through
 * PlaylistController, and the result returns through onImageUploaded to the callback. The
 * activity, fragment and callback are held weakly, and each step stops without further action when
 * the one it needs has been cleared. uploadInProgress blocks a second upload until a success or an
 * error clears it.
 */
package app.playlist.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.lang.ref.WeakReference;

import activity.BaseActivity;
import api.Controllers;
import app.playlist.PlaylistController;
import app.search4.ImagePicker;
import app.support2.IdGenerator;
import app.support2.ResultProvider;
import app.sync.SyncController;
import app.ui.common.BaseFragment;

public class ImagePickerHelper implements PlaylistController.ImageUploadListener {
    /**
     * These codes come from IdGenerator once, when the class loads, and all instances share them.
     * isPickerRequest matches them plus one fixed literal.
     */
    public static final int cameraRequestCode = IdGenerator.nextId();
    public static final int galleryRequestCode = IdGenerator.nextId();
    public static final int cropRequestCode = IdGenerator.nextId();

    public static final BCLog logger = BCLog.UI_LOG;

    public final ImagePicker imagePicker;
    public final WeakReference<Activity> contextRef;
    public final WeakReference<BaseFragment> fragmentRef;
    public final WeakReference<ImagePickerCallback> callbackRef;

    public boolean uploadInProgress = false;

    public ImagePickerHelper(Activity context, BaseFragment fragment, ImagePickerCallback callback) {
        imagePicker = new ImagePicker(context);
        contextRef = new WeakReference<>(context);
        fragmentRef = new WeakReference<>(fragment);
        callbackRef = new WeakReference<>(callback);

        imagePicker.setRequestCodes(cameraRequestCode, galleryRequestCode, cropRequestCode);
    }

    @Override
    public void onImageUploaded(final Long imageId, final String href, final Throwable error) {
        // The result is handled on the platform dispatcher and dropped if the activity is gone. An
        // error wins; success is reported only when both imageId and href are non-null.
        Platform.getDispatcher().post(() -> {
            if (contextRef.get() != null) {
                if (error != null) {
                    reportUploadError(error);
                } else if (imageId != null && href != null) {
                    notifyUploaded(imageId, href);
                }
            }
        });
    }

    /**
     * Returns true for any of the picker's request codes, whatever the result code, so the caller
     * stops handling it. Returns false for other codes or when the activity reference is lost.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity context = contextRef.get();
        if (context == null) {
            logger.error("We lost the reference to the fragment and/or context. Ignoring response from the image picker and CropImage");
            return false;
        }

        if (requestCode == cameraRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to the picker's output URI, so the crop reads from there
                // instead of the result intent.
                startCrop(imagePicker.getOutputUri());
            }

            return true;
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                startCrop(data.getData());
            }

            return true;
        } else if (requestCode == cropRequestCode) {
            // A result with the crop request code arriving here is reported to the callback as a
            // cancellation.
            ImagePickerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onImageRequestCancelled();
            }

            return true;
        }

        return false;
    }

    public static boolean isPickerRequest(final int requestCode) {
        return requestCode == cameraRequestCode ||
               requestCode == galleryRequestCode ||
               requestCode == cropRequestCode ||
               requestCode == 203;
    }

    /**
     * Handles the crop result: a successful crop with a content URI goes to uploadImage, and a
     * failed one shows a toast and logs only if it carries an error.
     */
    public void onCropResult(CropImageView.CropResult result) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        // Uploads only when isSuccessful() is true and getUriContent() is non-null. A failure shows
        // a toast only when getError() gives a throwable; otherwise nothing happens.
        if (result.isSuccessful() && result.getUriContent() != null) {
            uploadImage(result.getUriContent());
        } else {
            if (result.getError() != null) {
                Toast.makeText(context, R.string.crop_image_error_message, Toast.LENGTH_LONG).show();
                logger.errorException(result.getError(), "Error cropping image.");
            }
        }
    }

    /**
     * When uploads are not ready, the user sees a toast, a server info fetch is started and no
     * picker opens, so the user has to try again.
     */
    public void showImageSource(BaseActivity baseActivity, int titleResId, boolean hasImage) {
        if (!Controllers.getUploadController().isUploadReady()) {
            // not connected to server
            Activity activity = contextRef.get();
            if (activity == null) {
                logger.error("We lost the reference to the fragment and/or context (should be rare, we haven't posted the dialog yet). Ignoring");
            } else {
                Toast.makeText(activity, R.string.upload_image_error_message, Toast.LENGTH_LONG).show();
                SyncController.getInstance().fetchServerInfo(null);
            }
        } else {
            imagePicker.pickImage(baseActivity, fragmentRef.get(), titleResId, hasImage);
        }
    }

    public final void startCrop(Uri imageUri) {
        final BaseFragment fragment = fragmentRef.get();
        if (fragment == null) {
            logger.error("Attempted to show image cropper but fragment was lost");
            return;
        }

        // The presenting fragment must implement ResultProvider, because the cropper is launched
        // through its result launcher.
        if (!(fragment instanceof ResultProvider)) {
            throw new RuntimeException("Presenting fragment must provide image cropper");
        }

        ResultProvider resultProvider = (ResultProvider) fragment;
        final CropImageOptions cropOptions = new CropImageOptions();
        // The cropper already receives an image URI, so its own camera and gallery choices are
        // turned off. The fixed 4:3 ratio matches ArtViewHolder's setFourThreeAspect.
        cropOptions.imageSourceIncludeGallery = false;
        cropOptions.imageSourceIncludeCamera = false;
        cropOptions.fixAspectRatio = true;
        cropOptions.aspectRatioX = 4;
        cropOptions.aspectRatioY = 3;
        cropOptions.backgroundColor = Color.BLACK;

        final CropImageContractOptions cropRequest = new CropImageContractOptions(imageUri, cropOptions);
        resultProvider.getResults().launch(cropRequest);
    }

    public final void uploadImage(Uri croppedImageUri) {
        Context context = contextRef.get();
        // An upload already running makes a second cropped image return here without doing
        // anything.
        if (context == null || uploadInProgress) {
            return;
        }

        // The flag is set before processing starts, so a crop result arriving during the upload is
        // ignored.
        uploadInProgress = true;
        try {
            notifyUploadStart();
            // The bitmap this call returns is the one uploaded; the callback's onImageReady does
            // nothing, and onError goes to the same error path.
            Bitmap processedImage = ImagePicker.processCameraImage(context, croppedImageUri, null, 2000, new ImagePicker.Callback() {
                @Override
                public void onImageReady(final Bitmap bitmap) {
                }

                @Override
                public void onError(String message, Throwable ex) {
                    reportUploadError(ex);
                }
            });

            if (processedImage != null) {
                PlaylistController.getInstance().uploadImage(processedImage, this);
            }
        } catch (Exception ex) {
            reportUploadError(ex);
        }
    }

    public final void reportUploadError(final Throwable error) {
        logger.errorException(error, "EditPlaylistImagePicker - upload failed");
        uploadInProgress = false;
        ImagePickerCallback callback = callbackRef.get();
        if (callback != null) {
            callback.showUploadError(error);
        }
    }

    public final void notifyUploadStart() {
        ImagePickerCallback callback = callbackRef.get();
        if (callback != null) {
            callback.showProgress();
        }
    }

    public final void notifyUploaded(Long imageId, String href) {
        uploadInProgress = false;
        ImagePickerCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onImageUploaded(imageId, href);
        }
    }

    /**
     * showProgress is called when an upload starts, then showUploadError or onImageUploaded when
     * it ends. onImageRequestCancelled comes from a crop-code activity result.
     */
    public interface ImagePickerCallback {
        void showUploadError(Throwable error);
        void showProgress();
        void onImageUploaded(Long imageId, String href);
        void onImageRequestCancelled();
    }
}
