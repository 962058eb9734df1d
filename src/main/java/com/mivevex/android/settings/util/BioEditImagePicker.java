/*
 * Drives the replacement of a bio or banner image, from choosing a source through cropping to
 * either uploading or saving locally. showDialog offers take, select or delete options, and
 * banners also offer precanned banners. The host then forwards its activity results to
 * onActivityResult. Camera and gallery results go to the CropImage library at a fixed ratio, 1:1
 * for bio and 8:3 for banner. A crop whose rectangle matches that ratio is uploaded when logged
 * in, or saved as a JPEG in app storage otherwise. Both paths run on AsyncTasks that report back
 * on the main thread through the weakly held Callback.
 */
package com.mivevex.android.settings.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.shared.BCActivity;
import com.mivevex.android.shared.widget.ImagePicker;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.ActivityUtils;
import com.mivevex.android.view.BCFragment;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.util.BCLog;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class BioEditImagePicker {
    
    /**
     * The type picks the request codes, the crop ratio, the aspect check and the temp filename. It
     * is fixed for the life of a picker.
     */
    public static final int TYPE_BIO_IMAGE = 0;
    public static final int TYPE_BANNER_IMAGE = 1;
    @IntDef({TYPE_BIO_IMAGE, TYPE_BANNER_IMAGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}
    
    /**
     * Gives an expected aspect of 8/3 ≈ 2.667 in resultMatchesIntendedAspect.
     */
    public static final int ASPECT_BANNER_WIDTH = 8;
    public static final int ASPECT_BANNER_HEIGHT = 3;
    
    public static final int ASPECT_BIO_WIDTH = 1;
    public static final int ASPECT_BIO_HEIGHT = 1;

    private static final BCLog log = BCLog.uiLog;

    /**
     * These are six distinct codes generated at class load. A host holding both a bio and a banner
     * picker can forward every result to both, and each one reacts only to its own type's codes.
     */
    public static final int REQUEST_CODE_BIO_IMAGE_TAKE_PICTURE = ActivityUtils.generateRequestCode();
    public static final int REQUEST_CODE_BIO_IMAGE_SELECT_IMAGE = ActivityUtils.generateRequestCode();
    public static final int REQUEST_CODE_BIO_IMAGE_DELETE_IMAGE = ActivityUtils.generateRequestCode();
    public static final int REQUEST_CODE_BANNER_IMAGE_TAKE_PICTURE = ActivityUtils.generateRequestCode();
    public static final int REQUEST_CODE_BANNER_IMAGE_SELECT_IMAGE = ActivityUtils.generateRequestCode();
    public static final int REQUEST_CODE_BANNER_IMAGE_DELETE_IMAGE = ActivityUtils.generateRequestCode();

    
    /**
     * The upload, storage and start methods are called on the main thread from the AsyncTasks.
     * Inside this class, onImageDeleteRequested and onPrecannedSelected are only called from the
     * banner dialog.
     */
    public interface Callback {
        void onImageUploadStarted(@Type int type);
        void onImageUploadFailed(@Type int type, Throwable cause, String reason);
        void onImageUploadFinished(@Type int type, BitmapUploadResponse response);
        void onImageStorageFailed(@Type int type, Throwable cause, String reason);
        void onImageStorageFinished(@Type int type, String uri);
        void onImageDeleteRequested(@Type int type);

        void onPrecannedSelected(int type, PrecannedBanner precannedBanner);
    }
    
    /**
     * Held weakly so a picker outliving its screen does not keep it alive. When the context is
     * gone, results are ignored, and when the callback is gone, notifications are dropped.
     */
    private final WeakReference<Activity> mContext;
    private final WeakReference<BCFragment> mFragment;
    private final WeakReference<Callback> mCallback;

    private final ImagePicker mImagePicker = new ImagePicker();
    private @Type final int mType;

    /**
     * Non-null while a task is running and cleared when it reports back. Starting a new upload or
     * store cancels the previous one of that kind.
     */
    private AsyncTask<Uri, Void, BitmapUploadResponse> mUploadTask;
    private AsyncTask<Uri, Void, String> mStoreTask;

    /** Sets up the image picker request codes for the given image type. */
    public BioEditImagePicker(Activity context, @Nullable BCFragment fragment, @NonNull Callback callback, @Type int type) {
        mContext = new WeakReference<>(context);
        mFragment = new WeakReference<>(fragment);
        mCallback = new WeakReference<>(callback);
        mType = type;

        // For any other type no request codes are set, and onActivityResult handles nothing.
        if (type == TYPE_BIO_IMAGE) {
            mImagePicker.setRequestCodes(REQUEST_CODE_BIO_IMAGE_TAKE_PICTURE, REQUEST_CODE_BIO_IMAGE_SELECT_IMAGE, REQUEST_CODE_BIO_IMAGE_DELETE_IMAGE);
        } else if (type == TYPE_BANNER_IMAGE) {
            mImagePicker.setRequestCodes(REQUEST_CODE_BANNER_IMAGE_TAKE_PICTURE, REQUEST_CODE_BANNER_IMAGE_SELECT_IMAGE, REQUEST_CODE_BANNER_IMAGE_DELETE_IMAGE);
        }
    }

    public void showDialog(@NonNull final BCActivity bcActivity, @StringRes final int titleStringId, boolean showDeleteOption) {
        if (mType == TYPE_BIO_IMAGE) { // bio images use the standard image picker dialog
            mImagePicker.start(bcActivity, mFragment.get(), titleStringId, showDeleteOption);
        } else if (mType == TYPE_BANNER_IMAGE) { // use the banner imagepicker dialog that offers precanned banners too
            // May be null when the picker was built for an activity rather than a fragment.
            BCFragment fragment = mFragment.get();

            Bundle argsBundle = new Bundle();
            if (!showDeleteOption) {
                // show options to take/select photo (but not delete)
                argsBundle.putInt("com.mivevex.android.delete_image", 0);
            }

            // The precanned options are read from the bio controller each time the dialog is
            // shown.
            argsBundle.putParcelableArray("com.mivevex.android.precanned_options", Controllers.bio().getPrecannedBannerOptions());

            BannerImagePickerDialog bannerDialog = new BannerImagePickerDialog();
            bannerDialog.setArguments(argsBundle);
            bannerDialog.setCallback(new BannerImagePickerDialog.Callback() {
                @Override
                public void onOptToDeletePhoto() {
                    Callback callback = mCallback.get();
                    if (callback != null) {
                        callback.onImageDeleteRequested(mType);
                    }
                }

                @Override
                public void onOptToTakePhoto() {
                    // The photo goes through the shared ImagePicker, so its result comes back with
                    // the banner request codes set in the constructor.
                    mImagePicker.takePhoto(bcActivity, mFragment.get(), titleStringId);
                }

                @Override
                public void onOptToSelectExisting() {
                    mImagePicker.selectImage(bcActivity, mFragment.get(), titleStringId);
                }

                @Override
                public void onOptForPrecanned(PrecannedBanner precannedBanner) {
                    Callback callback = mCallback.get();
                    if (callback != null) {
                        callback.onPrecannedSelected(mType, precannedBanner);
                    }
                }
            });

            // Prefers the fragment's manager so the dialog is tied to the fragment, and falls back
            // to the activity's manager when there is none.
            FragmentManager manager = fragment==null?bcActivity.getSupportFragmentManager():fragment.getFragmentManager();
            bannerDialog.show(manager, "bannerdialogfragment");
        }
    }

    /**
     * Returns true when the result belonged to this picker. Capture and selection results start
     * the crop, and crop results start the upload or the store. It returns false if the context is
     * gone, for delete codes, for unrelated codes, and for crops that were cancelled or have the
     * wrong ratio.
     */
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        boolean result = false;

        BCFragment fragment = mFragment.get();
        Activity context = mContext.get();

        // Only the context is required, because a null fragment just means the crop is started
        // from the activity.
        if (context == null) {
            log.e("We lost the reference to the fragment and/or context. Ignoring response from the " +
                            "image picker and CropImage");
            return result;
        }

        if (mType == TYPE_BIO_IMAGE) {
            if (requestCode == REQUEST_CODE_BIO_IMAGE_TAKE_PICTURE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The output URI is the one ImagePicker chose when it launched the camera, so
                    // this relies on the same ImagePicker instance.
                    CropImage.ActivityBuilder builder = CropImage.activity(mImagePicker.getCameraOutputUri())
                            .setAspectRatio(ASPECT_BIO_WIDTH, ASPECT_BIO_HEIGHT)
                            .setFixAspectRatio(true)
                            .setActivityMenuIconColor(ContextCompat.getColor(context, R.color.shared_black));
                    // Decides who receives the crop result, the activity or the fragment. The
                    // receiver must forward it back to this method for the upload or store to
                    // start.
                    if (fragment == null) {
                        builder.start(context);
                    } else {
                        builder.start(context, fragment);
                    }
                }
                // Counts as handled even when the user cancelled the camera.
                result = true;
            } else if (requestCode == REQUEST_CODE_BIO_IMAGE_SELECT_IMAGE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The selected image's URI comes from the result intent, so this expects data
                    // to be non-null on RESULT_OK.
                    CropImage.ActivityBuilder builder = CropImage.activity(data.getData())
                            .setAspectRatio(ASPECT_BIO_WIDTH, ASPECT_BIO_HEIGHT)
                            .setFixAspectRatio(true)
                            .setActivityMenuIconColor(ContextCompat.getColor(context, R.color.shared_black));
                    if (fragment == null) {
                        builder.start(context);
                    } else {
                        builder.start(context, fragment);
                    }
                }
                result = true;
            } else if (requestCode == REQUEST_CODE_BIO_IMAGE_DELETE_IMAGE) {
                // delete requests are not handled here
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // Crop results carry the library's single request code, so both pickers on a
                // screen receive them. The aspect check below lets only the picker whose ratio
                // matches claim the crop.
                CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(context, R.string.crop_image_error_message, Toast.LENGTH_LONG).show();
                    log.e(cropResult.getError(), "Error cropping image.");
                    result = true;
                } else if (resultCode == Activity.RESULT_OK &&
                        resultMatchesIntendedAspect(cropResult)) {
                    // logged-in users upload right away, otherwise the image is stored locally
                    if (LoginController.loggedIn()) {
                        // Runs the decode, compress and upload off the main thread, with progress
                        // reported through the Callback upload methods.
                        uploadBitmap(cropResult.getUri());
                    } else {
                        storeBitmap(cropResult.getUri());
                    }

                    result = true;
                }
            }
        } else if (mType == TYPE_BANNER_IMAGE) {
            if (requestCode == REQUEST_CODE_BANNER_IMAGE_TAKE_PICTURE) {
                if (resultCode == Activity.RESULT_OK) {
                    CropImage.ActivityBuilder builder = CropImage.activity(mImagePicker.getCameraOutputUri())
                            .setAspectRatio(ASPECT_BANNER_WIDTH, ASPECT_BANNER_HEIGHT)
                            .setFixAspectRatio(true)
                            .setActivityMenuIconColor(ContextCompat.getColor(context, R.color.shared_black));
                    if (fragment == null) {
                        builder.start(context);
                    } else {
                        builder.start(context, fragment);
                    }
                }
                result = true;
            } else if (requestCode == REQUEST_CODE_BANNER_IMAGE_SELECT_IMAGE) {
                if (resultCode == Activity.RESULT_OK) {
                    CropImage.ActivityBuilder builder = CropImage.activity(data.getData())
                            .setAspectRatio(ASPECT_BANNER_WIDTH, ASPECT_BANNER_HEIGHT)
                            .setFixAspectRatio(true)
                            .setActivityMenuIconColor(ContextCompat.getColor(context, R.color.shared_black));
                    if (fragment == null) {
                        builder.start(context);
                    } else {
                        builder.start(context, fragment);
                    }
                    // Here the result counts as handled only on RESULT_OK, so a cancelled gallery
                    // pick returns false.
                    result = true;
                }
            } else if (requestCode == REQUEST_CODE_BANNER_IMAGE_DELETE_IMAGE) {
                // delete requests are not handled here
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(context, R.string.crop_image_error_message, Toast.LENGTH_LONG).show();
                    log.e(cropResult.getError(), "Error cropping image.");
                    result = true;
                } else if (resultCode == Activity.RESULT_OK &&
                        resultMatchesIntendedAspect(cropResult)) {
                    // logged-in users upload right away, otherwise the image is stored locally
                    if (LoginController.loggedIn()) {
                        uploadBitmap(cropResult.getUri());
                    } else {
                        storeBitmap(cropResult.getUri());
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Compares the crop rectangle's width/height with the type's ratio using an absolute tolerance
     * of 0.01. For example, a 800x300 banner crop gives 2.667, which matches 8/3, while a
     * 1000x1000 crop gives 1.0 and is rejected. A 500x501 bio crop gives 0.998, which is within
     * 0.01 of 1.0 and accepted. A zero height yields Infinity or NaN in float division, and both
     * compare as false.
     */
    private boolean resultMatchesIntendedAspect(CropImage.ActivityResult activityResult) {
        boolean result = false;

        float expectedAspect = 1.0f;
        Rect rect = activityResult.getCropRect();
        float imageAspect = ((float)rect.width())/((float)rect.height());

        if (mType == TYPE_BIO_IMAGE) {
            expectedAspect = (float)ASPECT_BIO_WIDTH/(float)ASPECT_BIO_HEIGHT;
        } else if (mType == TYPE_BANNER_IMAGE) {
            expectedAspect = (float)ASPECT_BANNER_WIDTH/(float)ASPECT_BANNER_HEIGHT;
        } else {
            // An unknown type never matches, so its crops are left unhandled.
            return result;
        }

        if (Math.abs(imageAspect - expectedAspect) < 0.01) {
            result = true;
        }

        return result;
    }

    /**
     * The filenames are fixed per type, so each save replaces the previous temp image for that
     * type.
     */
    private void storeBitmap(Uri imageUri) {
        String tempFilename = "img.jpg";
        if (mType == TYPE_BIO_IMAGE) {
            tempFilename = "temp_bio_image.jpg";
        } else if (mType == TYPE_BANNER_IMAGE) {
            tempFilename = "temp_banner_image.jpg";
        }
        if (mStoreTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so the replaced task never reports
            // a stale result.
            mStoreTask.cancel(true);
        }
        mStoreTask = new StoreTask(this, tempFilename);
        mStoreTask.execute(imageUri);
    }

    /**
     * Clears the running task before notifying, so the callback may start another store straight
     * away.
     */
    @MainThread
    private void storageFinished(String locationUri) {
        log.d("Saved image to", locationUri);
        mStoreTask = null;
        Callback callback = mCallback.get();
        if (callback != null) {
            callback.onImageStorageFinished(mType, locationUri);
        }
    }

    @MainThread
    private void storageFailed(Throwable cause, String reason) {
        mStoreTask = null;
        Callback callback = mCallback.get();
        if (callback != null) {
            callback.onImageStorageFailed(mType, cause, reason);
        }
    }

    /**
     * Replaces any upload in progress; the old task's result is dropped by the cancel.
     */
    @MainThread
    private void uploadBitmap(Uri imageUri) {
        if (mUploadTask != null) {
            mUploadTask.cancel(true);
        }
        mUploadTask = new UploadTask(this);
        mUploadTask.execute(imageUri);
    }

    /**
     * Called from onPreExecute, so listeners hear about the start on the main thread before any
     * background work begins.
     */
    @MainThread
    private void uploadStarted() {
        Callback callback = mCallback.get();
        if (callback != null) {
            callback.onImageUploadStarted(mType);
        }
    }

    @MainThread
    private void uploadFinished(BitmapUploadResponse response) {
        mUploadTask = null;
        Callback callback = mCallback.get();
        if (callback != null) {
            callback.onImageUploadFinished(mType, response);
        }
    }

    /**
     * The cause can be null, for example when the context was gone or decoding returned no bitmap
     * without reporting a failure.
     */
    @MainThread
    private void uploadFailed(Throwable cause, String reason) {
        log.e(cause, reason);
        mUploadTask = null;
        Callback callback = mCallback.get();
        if (callback != null) {
            callback.onImageUploadFailed(mType, cause, reason);
        }
    }


    /**
     * Static, so it holds the picker strongly but reaches the activity only through the picker's
     * weak reference. The failure fields may be written on the worker thread, directly or via
     * failure(), and they are read later in onPostExecute.
     */
    private static class StoreTask extends AsyncTask<Uri, Void, String> implements ImagePicker.ImagePickerCallback {
        private final BioEditImagePicker mPicker;
        private volatile Throwable mFailure;
        private volatile String mFailureReason;
        private final String mFilename;
        
        public StoreTask(BioEditImagePicker picker, String filename) {
            mPicker = picker;
            mFilename = filename;
        }
        
        @Override
        protected String doInBackground(Uri... params) {
            String result = null;
            Context context = mPicker.mContext.get();
            if (context != null) {
                Uri uri = params[0];
                // Passes itself as the ImagePickerCallback, so a decode problem is recorded
                // through failure() before this returns.
                Bitmap bitmap = ImagePicker.getImageFromUriSync(context, uri, null, 2000, this);
                // A failure recorded during decoding skips the write even if a bitmap came back.
                if (bitmap != null && mFailure == null) {
                    File dir = context.getFilesDir();
                    // Estimates the JPEG size as 70% of the raw bitmap bytes. For example, a
                    // 12,000,000-byte bitmap requires 8,400,000 bytes free in the files directory.
                    double neededSpace = bitmap.getByteCount() * 0.7;
                    if (dir.getFreeSpace() < neededSpace) {
                        synchronized (this) {
                            mFailure = new IOException("Not enough space");
                            mFailureReason = "Not enough storage space.";
                        }
                    } else {
                        // The false flag truncates any existing file rather than appending to it.
                        File outputFile = new File(dir, mFilename);
                        try (FileOutputStream fos = new FileOutputStream(outputFile, false)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();
                            // A plain absolute file path is returned, and it reaches the callback
                            // as the uri argument.
                            result = outputFile.getAbsolutePath();
                        } catch (IOException ex) {
                            synchronized (this) {
                                mFailure = ex;
                                mFailureReason = ex.getMessage();
                            }
                        }
                    }
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Null covers disk, decode and missing-context failures alike. In the last case both
            // failure fields stay null.
            if (result != null) {
                mPicker.storageFinished(result);
            } else {
                mPicker.storageFailed(mFailure, mFailureReason);
            }
        }

        @Override
        public void success(Bitmap bitmap) {

        }

        @Override
        public void failure(String reason, Throwable cause) {
            synchronized (this) {
                mFailure = cause;
                mFailureReason = reason;
            }
        }
    }
    
    /**
     * Works the same way as StoreTask, but compresses to JPEG in memory and sends the bytes with a
     * blocking upload on the worker thread.
     */
    private static class UploadTask extends AsyncTask<Uri, Void, BitmapUploadResponse> implements ImagePicker.ImagePickerCallback {
        private final BioEditImagePicker mPicker;
        private volatile Throwable mFailure;
        private volatile String mFailureReason;
        
        UploadTask(BioEditImagePicker picker) {
            mPicker = picker;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, which is the only place the upload
            // start is signalled.
            mPicker.uploadStarted();
        }
        
        @Override
        protected BitmapUploadResponse doInBackground(Uri... params) {
            BitmapUploadResponse result = null;
            Context context = mPicker.mContext.get();
            if (context != null) {
                Uri uri = params[0];
                try {
                    Bitmap bitmap = ImagePicker.getImageFromUriSync(context, uri, null, 2000, this);
                    if (bitmap != null && mFailure == null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                        byte[] jpegData = stream.toByteArray();
                        
                        // A blocking network call. Its IO and HTTP errors are caught below and
                        // reported through uploadFailed.
                        result = Controllers.uploads().uploadBitmapSync(jpegData);
                    }
                } catch (IOException ex) {
                    synchronized (this) {
                        mFailure = ex;
                        mFailureReason = ex.getMessage();
                    }
                } catch (HttpRequest.HttpRequestException ex) {
                    synchronized (this) {
                        mFailure = ex;
                        mFailureReason = ex.getMessage();
                    }
                } catch (InterruptedException e) {
                    log.w(e, "Upload interrupted.");
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(BitmapUploadResponse result) {
            // A null response always takes the failure path, even when nothing recorded a cause.
            if (result != null) {
                mPicker.uploadFinished(result);
            } else {
                mPicker.uploadFailed(mFailure, mFailureReason);
            }
        }

        @Override
        public void success(Bitmap bitmap) {
        }

        @Override
        public void failure(String reason, Throwable cause) {
            synchronized (this) {
                mFailure = cause;
                mFailureReason = reason;
            }
        }
    }
}
