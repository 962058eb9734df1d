/*
 * Gets a bitmap from the camera or from an image-picking app, or asks the user to confirm deleting
 * the current image. pickImage either shows SourceDialogFragment or goes straight to takePhoto or
 * selectImage. Those start a chooser for a result tagged with cameraRequestCode or
 * galleryRequestCode, on the fragment if one is given and otherwise on the activity.
 * processCameraImage decodes a downsampled bitmap from a URI and reports through Callback.
 * outputUri is shared state: a FileProvider URI for a temp file, created early by initFromState
 * and reused by later captures.
 */
package app.search4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;

import activity.BaseActivity;
import activity.BaseFragment;
import app.resources2.ResourceIds;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles selecting or capturing photo/image content.
 */
public class ImagePicker {

    /**
     * Shared UI log. The decode path logs at info and debug, and failures at error.
     */
    public static final BCLog log = BCLog.UI_LOG;

    /**
     * Receives the result of processCameraImage: onImageReady only with a non-null bitmap, and
     * onError with a short message plus the caught throwable.
     */
    public interface Callback {
        void onImageReady(Bitmap imageBitmap);
        void onError(final String errorMessage, final Throwable throwable);
    }

    /**
     * Lists take-photo, gallery and, when picker.showDelete is set, delete. Each tap calls back
     * into the picker with the activity and fragment captured at construction.
     */
    @SuppressLint("ValidFragment")
    public static class SourceDialogFragment extends DialogFragment {

        public final BaseActivity activity;
        public final BaseFragment fragment;
        public final ImagePicker  picker;

        public SourceDialogFragment(BaseActivity activity, BaseFragment fragment, ImagePicker picker) {
            super();
            this.activity = activity;
            this.fragment = fragment;
            this.picker = picker;
        }

        /**
         * For the fragment manager when it recreates the screen. The picker and host that a choice
         * goes to are not kept, so onCreate closes the chooser; tapping again opens a new one.
         */
        public SourceDialogFragment() {
            this(null, null, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-arg path leaves activity and picker null, so the dialog is turned off and
            // dismissed here and is never built from them.
            if (picker == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Sized for the three entries at most.
            List<CharSequence> labels = new ArrayList<>(4);

            // All three labels are resolved even when delete is hidden, because the click handler
            // compares the tapped item against each of them.
            final CharSequence photoLabel = activity.getString(picker.getPhotoLabelResId());
            final CharSequence galleryLabel = activity.getString(picker.getGalleryLabelResId());
            final CharSequence deleteLabel = activity.getString(picker.getDeleteLabelResId());

            labels.add(photoLabel);
            labels.add(galleryLabel);
            if (picker.showDelete) {
                labels.add(deleteLabel);
            }

            // Items keep the order they were added in, so which selects photo, then gallery, then
            // delete if present.
            final CharSequence[] items = labels.toArray(new CharSequence[labels.size()]);
            builder.setTitle(picker.titleResId)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && which < items.length) {
                            CharSequence item = items[which];
                            log.debug("image picker choice: ", item);
                            // The tapped entry is matched by its text rather than its index; if
                            // two resources resolved to the same text, the earlier branch would
                            // win.
                            if (item.equals(photoLabel)) {
                                picker.takePhoto(activity, fragment);
                            }
                            else if (item.equals(galleryLabel)) {
                                picker.selectImage(activity, fragment);
                            }
                            else if (item.equals(deleteLabel)) {
                                // posted to the main looper so it runs after this click has been handled
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        picker.showDeleteDialogFor(activity, fragment);
                                    }
                                });
                            }
                            // Runs for every valid index, after the chosen action has been started
                            // or posted.
                            dialog.dismiss();
                        }
                    }
                });
            return builder.create();
        }
    }

    /**
     * Set by pickImage and read by SourceDialogFragment to decide whether the delete entry is
     * listed.
     */
    public boolean showDelete;
    /**
     * String resource used as the choice dialog's title and as the chooser title in takePhoto and
     * selectImage, so it must hold a valid id before either runs.
     */
    public int titleResId;
    /**
     * Request codes tag each result so the host can tell camera, gallery and delete apart;
     * setRequestCodes replaces them when they clash with the host's own codes.
     */
    public int cameraRequestCode = 501;
    public int galleryRequestCode = 502;
    public int deleteRequestCode = 503;

    // temp uri to store captured image
    public Uri outputUri;

    /**
     * There is no saved state to restore here, so a new temp camera file is created at once.
     */
    public ImagePicker(Context context) {
        initFromState(context, null);
    }

    public static boolean hasGalleryApp(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        if (pickIntent.resolveActivity(context.getPackageManager()) != null) {
            return true;
        }
        return false;
    }

    public static boolean hasCameraApp(Context context) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(context.getPackageManager()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Decodes imageUri in two passes: a bounds-only pass to pick a power-of-two sample factor,
     * then the real decode. A null or non-positive imageMaxDimension falls back to 1000. Returns
     * the bitmap, or null after calling callback.onError.
     */
    public static Bitmap processCameraImage(Context context, Uri imageUri, File fileToDelete, Integer imageMaxDimension, Callback callback) {
        if (imageMaxDimension == null || imageMaxDimension <= 0) {
            imageMaxDimension = 1000;
        }

        Bitmap imageBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream stream = null;

        try {
            log.info("ImagePicker.getCameraImage uri:", imageUri);
            // The stream is opened inside the log call's argument, so it is assigned whether or
            // not info logging is enabled.
            log.info("ImagePicker.getCameraImage input stream:", stream = openImageStream(context, imageUri));

            // try to compute a reasonable sample factor based on the image dimension
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the size and MIME type are filled in and no bitmap
            // is returned.
            BitmapFactory.decodeStream(stream, null, options);

            int imgHeight = options.outHeight;
            int imgWidth = options.outWidth;
            String imageType = options.outMimeType;

            // The longer side sets the factor. For example, 4000x3000 with a maximum of 1000:
            // 4000/2 = 2000 > 1000 doubles the factor to 2, then 4000/4 = 1000 is not above 1000,
            // so the loop stops at 2 and the decode comes out near 2000x1500.
            int imgSize = imgHeight > imgWidth ? imgHeight : imgWidth;
            int sampleFactor = 1;

            // half size of image for each factor level, until it is at or below maxDimension
            while (imgSize / (sampleFactor * 2.0) > imageMaxDimension.intValue()) {
                log.debug("ImagePicker.getCameraImage testing sample factor", sampleFactor, "at imageMaxDimension", imgSize / (sampleFactor * 2.0));
                sampleFactor *= 2;
            }

            log.info("ImagePicker.getCameraImage raw camera image info:", imgHeight, imgWidth, imageType);

            options.inJustDecodeBounds = false;
            // inSampleSize keeps its default of 0 when no downsampling is needed, and the
            // OutOfMemoryError branch checks for that.
            if (sampleFactor > 1) {
                log.debug("ImagePicker.getCameraImage computed sample factor", sampleFactor);
                options.inSampleSize = sampleFactor;
            }

            // The bounds pass has consumed the stream, so it is closed and the URI is opened again
            // for the real decode.
            stream.close();

            stream = openImageStream(context, imageUri);
            try {
                imageBitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            finally {
                stream.close();
            }
            // decodeStream returns null for data it cannot decode; throwing an IOException sends
            // that case to the same onError as a read failure.
            if (imageBitmap == null) {
                throw new IOException("Can't decode image");
            }
            log.debug("ImagePicker.getCameraImage bitmap from camera: " + imageBitmap.getWidth() + "x" + imageBitmap.getHeight(), "from uri", imageUri);
        }
        catch (IOException ioException) {
            callback.onError("Can't read file", ioException);
        }
        catch (OutOfMemoryError e) {
            // On OutOfMemoryError one retry is made at twice the sample factor, or at 2 when no
            // factor was set. In the 4000x3000 example the retry decodes at 4, about 1000x750.
            System.gc();

            if (options.inSampleSize > 0) {
                options.inSampleSize *= 2;
            }
            else {
                options.inSampleSize = 2;
            }
            options.inJustDecodeBounds = false;

            log.info("ImagePicker.getCameraImage retrying at sample factor:", options.inSampleSize);
            try {
                InputStream retryStream = openImageStream(context, imageUri);
                try {
                    imageBitmap = BitmapFactory.decodeStream(retryStream, null, options);
                }
                finally {
                    retryStream.close();
                }
                if (imageBitmap == null) {
                    throw new IOException("Can't decode image");
                }
                log.debug("ImagePicker.getCameraImage bitmap from camera (second try): " + imageBitmap.getWidth() + "x" + imageBitmap.getHeight(), "from uri", imageUri);
            } catch (IOException e2) {
                callback.onError("Can't read file", e2);
            }
            catch (OutOfMemoryError e2) {
                BCLog.UI_LOG.error("ImagePicker.processImage: out of memory error (second try).", e2);
                callback.onError("Out of memory", e2);
            }
        }
        finally {
            // Runs on every path, so the callback is reached only after deletion of the temp file
            // has been attempted.
            if (fileToDelete != null) {
                log.info("Deleting camera upload temporary file", fileToDelete);
                if (!fileToDelete.delete()) {
                    log.warn("Failed to delete camera upload temporary file", fileToDelete);
                }
            }
        }

        // Success is reported here, outside the try, so an exception thrown by onImageReady is not
        // caught as a read error.
        if (imageBitmap != null) {
            callback.onImageReady(imageBitmap);
        }
        return imageBitmap;    }

    /**
     * content, file and android.resource URIs are opened through the ContentResolver; any other
     * scheme, such as http, is opened with java.net.URL. The URI must carry a scheme.
     */
    public static InputStream openImageStream(Context context, Uri uri) throws IOException {
        String protocol = uri.getScheme();

        if (protocol.equals("content") || protocol.equals("file") || protocol.equals(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
            return context.getContentResolver().openInputStream(uri);
        }

        return new URL(uri.toString()).openStream();
    }

    /**
     * Sets the chooser title and starts the camera directly, without the choice dialog.
     */
    public void takePhotoWithTitle(BaseActivity activity, BaseFragment fragment, int titleResId) {
        this.titleResId = titleResId;
        takePhoto(activity, fragment);
    }

    /**
     * Start the dialog of image picker options.
     *
     * @param activity   host activity
     * @param fragment  optional fragment for the callback; pass null if calling from activity
     * @param titleResId text to display as the options dialog's title
     * @param showDelete if true, also displays an option to delete the image
     */
    public void pickImage(BaseActivity activity, BaseFragment fragment, int titleResId, boolean showDelete) {
        this.showDelete = showDelete;
        boolean hasCamera = hasCameraApp(activity);

        boolean hasGallery = hasGalleryApp(activity);
        // && binds tighter than ||, so the dialog appears when both sources exist, or when delete
        // is requested and at least one source exists. Example: camera only with showDelete shows
        // the dialog; camera only without it starts the camera directly.
        boolean showChoiceDialog = hasCamera && hasGallery || (hasGallery || hasCamera) && showDelete;
        this.titleResId = titleResId;

        if (showChoiceDialog) {
            final DialogFragment dialog = new SourceDialogFragment(activity, fragment, this);
            FragmentManager mgr = activity.getFragmentManager();
            dialog.show(mgr, "ImageSourcePickerDialog");
        }
        else {
            if (hasCamera) {
                takePhoto(activity, fragment);
            }
            else if (hasGallery) {
                selectImage(activity, fragment);
            }
            else if (showDelete) {
                // With no source and delete requested, nothing is shown and only a warning is
                // logged.
                log.warn("ImagePicker showDelete option set w/o access to any image sources");
            }
        }
    }

    /**
     * Sets the chooser title and opens the image picker directly, without the choice dialog.
     */
    public void selectImageWithTitle(BaseActivity activity, BaseFragment fragment, int titleResId) {
        this.titleResId = titleResId;
        selectImage(activity, fragment);
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public int getGalleryLabelResId() {
        return ResourceIds.label_select_image_from_gallery;
    }

    public int getConfirmLabelResId() {
        return ResourceIds.label_confirm;
    }

    public int getDeleteLabelResId() {
        return ResourceIds.delete_image;
    }

    public int getPhotoLabelResId() {
        return ResourceIds.label_take_photo;
    }

    /**
     * Restores outputUri from a saved Bundle under imagePickerOutputUri, so a capture started
     * before the activity was recreated still points at the same file. If nothing is restored and
     * a context is given, a new temp file is made. A creation failure is only logged and leaves
     * outputUri null, and takePhoto then tries again.
     */
    public void initFromState(Context context, Bundle state) {
        if (state != null) {
            outputUri = state.getParcelable("imagePickerOutputUri");
            if (outputUri != null) {
                log.debug("ImagePicker.init re-using temp output file uri", outputUri);
            }
            else {
                log.debug("ImagePicker.init no temp file uri found in instance state");
            }
        }

        if (outputUri == null && context != null) {
            try {
                createCameraOutputFile(context);
                log.debug("ImagePicker.init temp creating new output file uri", outputUri);
            }
            catch (IOException e) {
                log.errorException(e);
            }
        }
    }

    /**
     * Creates an empty .jpg in an images folder of the external cache and exposes it through
     * FileProvider so the camera app can write to it. The authority, which is the package name
     * plus .ImagePicker.FileProvider, must match a provider declared in the manifest, or
     * getUriForFile throws.
     */
    public final void createCameraOutputFile(Context context) throws IOException {
        // Create an image file in the external cache
        File cacheDir = new File(context.getExternalCacheDir(), "images");
        // If the folder cannot be made, createTempFile throws IOException, which reaches the
        // caller.
        cacheDir.mkdirs();

        File outFile = File.createTempFile("ImagePicker", ".jpg", cacheDir);
        outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".ImagePicker.FileProvider", outFile);

        log.debug("ImagePicker.makeCameraOutputFile created camera output file ", outputUri);
    }

    /**
     * Reuses outputUri so the camera writes to the file created earlier, making a new one only
     * when it is missing. With EXTRA_OUTPUT set, the photo is written to that file rather than
     * returned in the result data.
     */
    public final void takePhoto(BaseActivity activity, BaseFragment fragment) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                if (outputUri == null) {
                    createCameraOutputFile(activity);
                }
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                log.info("ImagePicker.takePhoto output file uri", outputUri);
            }
            catch (IOException e) {
                log.errorException(e);
                return;
            }

            Intent chooser = Intent.createChooser(takePhotoIntent, activity.getString(titleResId));
            // Starting from the fragment delivers the result to the fragment's onActivityResult;
            // otherwise the activity receives it.
            if (fragment != null) {
                fragment.startActivityForResult(chooser, cameraRequestCode);
            }
            else {
                activity.startActivityForResult(chooser, cameraRequestCode);
            }
        }
        else {
            log.warn("ImagePicker.takePhoto: no camera available or can't handle the intent (shouldn't get here)");
            showNoCameraMessage(activity.getWindow());
        }
    }

    /**
     * Asks for any openable image through ACTION_GET_CONTENT; the chosen image's URI comes back in
     * the result data under galleryRequestCode.
     */
    public final void selectImage(BaseActivity activity, BaseFragment fragment) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");
        if (pickIntent.resolveActivity(activity.getPackageManager()) != null) {
            Intent chooser = Intent.createChooser(pickIntent, activity.getString(titleResId));
            if (fragment != null) {
                fragment.startActivityForResult(chooser, galleryRequestCode);
            }
            else {
                activity.startActivityForResult(chooser, galleryRequestCode);
            }
        }
        else {
            log.warn("ImagePicker.selectImage: no image selecting activity available");
            showNoGalleryMessage(activity.getWindow());
        }
    }

    /**
     * Asks for confirmation. The positive button calls the host's onActivityResult directly with
     * deleteRequestCode, RESULT_OK and null data, so deletion is handled in the same place as the
     * camera and gallery results. The negative button only closes the dialog.
     */
    public final void showDeleteDialogFor(final BaseActivity activity, final BaseFragment fragment) {
        androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(activity);

        b.setMessage(getConfirmLabelResId())
            .setPositiveButton(ResourceIds.button_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (fragment != null) {
                        fragment.onActivityResult(deleteRequestCode, Activity.RESULT_OK, null);
                    }
                    else {
                        activity.onActivityResult(deleteRequestCode, Activity.RESULT_OK, null);
                    }
                    dialog.cancel();
                }
            });
        b.setNegativeButton(ResourceIds.button_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        androidx.appcompat.app.AlertDialog alertDialog = b.create();
        alertDialog.show();
    }

    public void setRequestCodes(int cameraCode, int galleryCode, int deleteCode) {
        this.cameraRequestCode = cameraCode;
        this.galleryRequestCode = galleryCode;
        this.deleteRequestCode = deleteCode;
    }

    /**
     * LENGTH_INDEFINITE keeps the message up until it is dismissed or replaced; nothing is shown
     * when the window or its decor view is missing.
     */
    public void showNoCameraMessage(Window window) {
        if (window != null) {
            View view = window.getDecorView();

            if (view != null) {
                Snackbar snackBar = Snackbar.make(view, ResourceIds.error_image_no_camera, Snackbar.LENGTH_INDEFINITE);

                snackBar.show();
            }
        }
    }

    /**
     * Works like showNoCameraMessage, but shows the no-gallery text.
     */
    public void showNoGalleryMessage(Window window) {
        if (window != null) {
            View view = window.getDecorView();

            if (view != null) {
                Snackbar snackBar = Snackbar.make(view, ResourceIds.error_image_no_gallery, Snackbar.LENGTH_INDEFINITE);

                snackBar.show();
            }
        }
    }
}
