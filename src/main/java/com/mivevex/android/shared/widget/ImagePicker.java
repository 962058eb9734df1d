/*
 * Gets an image for an activity or fragment from a camera capture or a content chooser, can offer
 * a delete choice, and decodes the chosen image into a Bitmap passed to a callback. start decides
 * whether to show ImageSourcePickerDialog or to launch capture or selection at once. Before
 * capture, takePhoto creates a temporary file and FileProvider URI and keeps them in instance
 * fields. The host's onActivityResult, matching the codes from setRequestCodes, must then call
 * getCameraImage on that same instance, or getPickedImage with the returned intent. Both post the
 * decode to the main looper and report through ImagePickerCallback, and the capture file is
 * deleted once its decode finishes.
 */
package com.mivevex.android.shared.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.view.Window;

import com.mivevex.android.shared.BCActivity;
import com.mivevex.android.shared.BCFragment;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.bcandroidshared.R;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    /**
     * Request codes used with startActivityForResult, and for delete with onActivityResult. They
     * default to the public constants and are read when a request is launched, so setRequestCodes
     * only affects later launches.
     */
    private int mTakePictureRequestCode = IMAGE_PICKER_TAKE_PICTURE;
    private int mSelectImageRequestCode = IMAGE_PICKER_SELECT_IMAGE;
    private int mDeleteImageRequestCode = IMAGE_PICKER_DELETE_IMAGE;

    private static final BCLog log = BCLog.uiLog;
    public static final int IMAGE_PICKER_TAKE_PICTURE = 501;
    public static final int IMAGE_PICKER_SELECT_IMAGE = 502;
    public static final int IMAGE_PICKER_DELETE_IMAGE = 503;

    // default upper bound for the longest side of a decoded image
    private static final int MAX_DIMENSION = 1000;

    /**
     * The capture file and its content URI. makeCameraOutputFile sets both, start deletes the file
     * and clears both, and getCameraImage reads both and has the file deleted after decoding.
     */
    private File mCameraOutputFile;
    private Uri mCameraOutputUri;

    /**
     * Title resource for the chooser intents and the source dialog; the public takePhoto and
     * selectImage overloads set it, the private ones reuse whatever value was set last.
     */
    private int mTitleStringId;
    /**
     * Read by ImageSourcePickerDialog through its picker reference to decide whether to add the
     * delete entry.
     */
    private boolean mShowDelete;

    /**
     * Label getters are public and the class is not final, so a subclass can return other
     * resources; the source dialog and the delete confirmation read labels only through these
     * getters.
     */
    public int getTakePictureStringResourceID() {
        return R.string.shared_imagepicker_take_photo;
    }

    public int getChooseExistingStringResourceID() {
        return R.string.shared_imagepicker_choose_existing;
    }

    public int getDeleteExistingStringResourceID() {
        return R.string.shared_imagepicker_delete_image;
    }

    public int getDeleteConfirmStringResourceID() {
        return R.string.shared_imagepicker_delete_confirm;
    }

    /**
     * Nothing is shown when the window or its decor view is null; LENGTH_INDEFINITE keeps the
     * snackbar up until it is dismissed or replaced.
     */
    public void showCameraAccessError(Window w) {
        if (w != null) {
            View v = w.getDecorView();
            if (v != null) {
                Snackbar.make(v, R.string.shared_imagepicker_camera_error, Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }

    /**
     * Same null handling as showCameraAccessError, with the read error text.
     */
    public void showImageAccessError(Window w) {
        if (w != null) {
            View v = w.getDecorView();
            if (v != null) {
                Snackbar.make(v, R.string.shared_imagepicker_read_error, Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }

    /**
     * Call before launching; a host comparing codes in onActivityResult must use the same three
     * values.
     */
    public void setRequestCodes(int takePictureRequestCode, int selectImageRequestCode, int deleteImageRequestCode) {
        mTakePictureRequestCode = takePictureRequestCode;
        mSelectImageRequestCode = selectImageRequestCode;
        mDeleteImageRequestCode = deleteImageRequestCode;
    }


    //***********************************************************************************************
    // begin image source picker
    //***********************************************************************************************

    // show a dialog to take or select an image if both are available; otherwise just take or
    // select depending on which is available

    public void start(@NonNull BCActivity activity, @Nullable BCFragment fragment, int titleStringId) {
        // Same as the four-argument start with no delete entry.
        start(activity, fragment, titleStringId, false);
    }

    public void start(@NonNull BCActivity activity, @Nullable BCFragment fragment, int titleStringId, boolean showDelete) {

        // A capture file that no getCameraImage call consumed is deleted and both capture fields
        // are cleared before a new choice is made.
        if (mCameraOutputFile != null) {
            mCameraOutputFile.delete();
            mCameraOutputFile = null;
        }
        mCameraOutputUri = null;

        mShowDelete=showDelete;
        boolean canPhoto = canTakePhoto(activity);
        boolean canSelect = canSelectImage(activity);
        // Example: camera and chooser both resolve gives true and shows the dialog; only the
        // camera with showDelete false gives false and goes straight to takePhoto; neither source
        // with showDelete true gives false, so only the warning below runs and nothing is shown.
        boolean needDialog = ((canPhoto && canSelect) || ((canPhoto||canSelect) && showDelete));

        // Stored before branching because takePhoto and selectImage read mTitleStringId for the
        // chooser title.
        mTitleStringId = titleStringId;
        if (needDialog) {
            // both take and select are available or we need the delete option, need ImageSourcePickerDialog
            new ImageSourcePickerDialog(activity, fragment, mTitleStringId, this)
                    .show(activity.getFragmentManager(), "ImageSourcePickerDialog");
        }
        else if (canPhoto) {
            // only take photo is available, just do that
            takePhoto(activity, fragment);
        }
        else if (canSelect) {
            // only select from library is available, just do that
            selectImage(activity, fragment);
        } else if (showDelete) {
            // no image source is available
            log.w("ImagePicker showDelete option set w/o access to any image sources");
        }
    }

    /**
     * Null before any capture and after start resets it.
     */
    public Uri getCameraOutputUri() {
        return mCameraOutputUri;
    }

    /**
     * This takes the picker through its constructor so that it can reach mShowDelete and the
     * picker methods of the ImagePicker that showed it. The framework's check on such fragments is
     * suppressed.
     */
    @SuppressLint("ValidFragment")
    public static class ImageSourcePickerDialog extends DialogFragment {

        /**
         * Host that a chosen action is run for; when mFragment is null the activity starts the
         * request and receives the result.
         */
        @NonNull
        private final BCActivity mActivity;

        @Nullable
        private final BCFragment mFragment;
        private final int mTitleStringId;
        /**
         * Supplies the labels, the mShowDelete flag and the actions; null only when built through
         * the no-argument constructor.
         */
        private final ImagePicker mPicker;

        public ImageSourcePickerDialog(@NonNull BCActivity activity, @Nullable BCFragment fragment, int titleStringId, ImagePicker picker) {
            mActivity = activity;
            mFragment = fragment;
            mTitleStringId = titleStringId;
            mPicker = picker;
        }

        /**
         * For the fragment manager when it recreates the screen. The picker and host that a choice
         * goes to are not kept, so onCreate closes the chooser; tapping again opens a new one.
         */
        public ImageSourcePickerDialog() {
            // All fields end up null or zero, which onCreate detects through mPicker.
            this(null, null, 0, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Turning off showsDialog before dismiss keeps the framework from calling
            // onCreateDialog, which would dereference the null picker and activity.
            if (mPicker == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the framework AlertDialog builder, matching this DialogFragment type, with the
            // host activity as context.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);

            // At most three entries: take photo and choose existing always, delete only when
            // mShowDelete is set.
            final ArrayList<CharSequence> buttonItems = new ArrayList<>(4);
            final CharSequence takePhotoLabel = mActivity.getString(mPicker.getTakePictureStringResourceID());
            final CharSequence pickImageLabel = mActivity.getString(mPicker.getChooseExistingStringResourceID());
            final CharSequence deleteImageLabel = mActivity.getString(mPicker.getDeleteExistingStringResourceID());
            buttonItems.add(takePhotoLabel);
            buttonItems.add(pickImageLabel);
            if (mPicker.mShowDelete) buttonItems.add(deleteImageLabel);
            final CharSequence[] items = buttonItems.toArray(new CharSequence[buttonItems.size()]);
            builder.setTitle(mTitleStringId)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ignores any index outside the item array.
                            if (which < 0 || which >= items.length) {
                                return;
                            }
                            // The choice is matched by label text, not by position. Example: with
                            // delete shown, which 2 gives deleteImageLabel. If two resources
                            // resolved to the same text, the first matching branch would win.
                            final CharSequence label = items[which];
                            log.d("image picker choice: ", label);
                            if (label.equals(takePhotoLabel)) {
                                mPicker.takePhoto(mActivity, mFragment);
                            } else if (label.equals(pickImageLabel)) {
                                mPicker.selectImage(mActivity, mFragment);
                            } else if (label.equals(deleteImageLabel)) {
                                // The confirmation is posted to the main looper, so it appears
                                // after this click handler returns and the chooser has been
                                // dismissed below.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                             @Override
                                                                             public void run() {
                                                                                 mPicker.deleteImage(mActivity, mFragment);
                                                                             }
                                                                         }
                                );
                            }
                            // Runs after every in-range choice, including a label that matched no
                            // branch.
                            dialog.dismiss();
                        }
                    });

            return builder.create();
        }

    }

    //***********************************************************************************************
    // begin image selection calls
    //***********************************************************************************************

    public interface ImagePickerCallback {
        /**
         * getPickedImage and getCameraImage post to the main looper before either method is
         * called, but the public getImageFromUriSync calls them on whatever thread runs it.
         */
        @MainThread
        void success(Bitmap bitmap);

        /**
         * e is null for several failures, such as no data URI or no file path.
         */
        @MainThread
        void failure(String reason, Throwable e);
    }

    /**
     * True when an ACTION_GET_CONTENT handler for images or an image-capture handler resolves; the
     * delete option plays no part.
     */
    public static boolean canPickImage(Context context) {
        return canSelectImage(context) || canTakePhoto(context);
    }

    /**
     * A null result from resolveActivity means no installed activity handles the intent.
     */
    private static boolean canSelectImage(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    private static boolean canTakePhoto(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Returns at once; the URI resolution and decoding run later on the main thread, and the
     * callback gets the result.
     */
    public void getPickedImage(final Context context, final Intent intent, final Integer maxDimension, final ImagePickerCallback callback) {
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                getPickedImageSync(context, intent, maxDimension, callback);
            }
        });
    }

    private void getPickedImageSync(final Context context, final Intent intent, final Integer maxDimension, final ImagePickerCallback callback) {

        // With no data URI there is nothing to resolve, so failure is reported with no throwable.
        Uri selectedImage = intent.getData();
        if (selectedImage == null) {
            log.w("ImagePicker.getPickedBitmap: got null from intent.getData", intent.toString());
            callback.failure("No image selected.", null);
            return;
        }
        log.i("ImagePicker.getPickedBitmap attempting to resolve URI", selectedImage.toString());

        // Only the photos-app and file URIs go through getImageFromUriSync, where maxDimension
        // applies and no cleanup file is passed; the cursor branches below decode at full size.
        String selectedImageUri = selectedImage.toString();
        if (selectedImageUri.startsWith("content://com.android.gallery3d.provider")) {
            // rewrite the Gallery3D provider authority to the Google one
            selectedImage = Uri.parse(selectedImageUri.replace("com.android.gallery3d", "com.google.android.gallery3d"));
            log.i("ImagePicker.getPickedBitmap fixed URI with com.android");
        } else if (selectedImageUri.startsWith("content://com.google.android.apps.photos.content") || selectedImageUri.startsWith("file://")) {
            log.i("ImagePicker.getPickedBitmap handling photos app or file system URI");
            getImageFromUriSync(context, selectedImage, null, maxDimension, callback);
            return;
        }

        // Asks for the file-path column and the display name; getColumnIndex gives -1 for the path
        // when the provider lacks that column.
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                // Rewritten gallery3d URIs land here. The image is copied to a cache file only
                // when the provider returns a display name column, and any other outcome ends in
                // the fetch failure.
                if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                    // fetch the photo through the Picasa (gallery3d) provider
                    log.i("ImagePicker.getPickedBitmap processing Picasa URI");
                    if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {
                        Bitmap bmp = getBitmapFromURL(context, "image_file_name.jpg", selectedImage);
                        if (bmp != null) {
                            log.i("ImagePicker.getPickedBitmap succceeded fetching Picasa URI");
                            callback.success(bmp);
                            return;
                        }
                    }
                    callback.failure("Unable to fetch image.", null);
                    return;
                } else if (selectedImage.getScheme().equals("content")) {
                    // read the content URI directly
                    log.i("ImagePicker.getPickedBitmap processing local image URI (content:)");
                    // A content URI is decoded straight from its stream; only an IOException drops
                    // through to the file-path fallback below.
                    try {
                        InputStream input = context.getContentResolver().openInputStream(selectedImage);
                        Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                        log.i("ImagePicker.getPickedBitmap succeeded with local file (content:): URI");
                        callback.success(bmp);
                        return;
                    } catch (IOException e) {
                        // reading the stream failed--fall back to the file path from the cursor
                        log.i("ImagePicker.getPickedBitmap failed with local file (content:): trying old code", e);
                    }
                }
                // Reached for schemes other than content, or after a content stream failed with an
                // IOException.
                log.i("ImagePicker.getPickedBitmap processing local image URI (other:)");

                // get the file path from the media content provider
                // and create a bitmap from the result.

                String filePath = cursor.getString(columnIndex);
                log.d("ImagePicker.getPickedBitmap found path", filePath);
                // A missing path column or a null value both end here as a failure.
                if (filePath == null) {
                    log.i("ImagePicker.getPickedBitmap failed to open file (other:) from cursor");
                    callback.failure("No file path available.", null);
                    return;
                }
                // Decodes the file path at full resolution.
                Bitmap bmp = decodeFile(new File(filePath));
                log.i("ImagePicker.getPickedBitmap succeeded with local file (other:): URI");
                callback.success(bmp);
            } else {
                // Covers both a null cursor and a cursor with no rows.
                log.i("ImagePicker.getPickedBitmap got null cursor for URI", selectedImage.toString());
                callback.failure("Unable to resolve image.", null);
            }
        } finally {
            // Every return inside the try passes through here, so the cursor is closed on each
            // path.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Copies the image into a fixed-name file in a cache directory, then decodes that file. The
     * directory is a named folder on external storage when it is mounted, otherwise the app cache
     * dir. Returns null when the directory cannot be made or on any exception.
     */
    private static Bitmap getBitmapFromURL(Context context, String name, Uri selectedImage) {
        Bitmap bitmap = null;
        File sd;
        // The mounted check decides between the external directory and the app cache dir.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            // can use external storage dir for cache
            log.e("ImagePicker.getBitmapFromURL using external storage:", selectedImage.toString());
            sd = new File(Environment.getExternalStorageDirectory(), ".OCFL311");
        } else {
            // no external storage, use the standard cache dir
            log.e("ImagePicker.getBitmapFromURL using internal cache dir:", selectedImage.toString());
            sd = context.getCacheDir();
        }
        // Make sure the directory exists.
        if (!sd.exists() && !sd.mkdirs()) {
            // Reached only when the directory is missing and mkdirs fails; the bitmap stays null.
            log.e("ImagePicker.getBitmapFromURL: error creating cache directory");
        } else {
            // A fixed name means each call overwrites the same cache file.
            File dest = new File(sd, name);
            try {
                InputStream is;
                if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                    // fetch image from Picasa cloud
                    log.e("ImagePicker.getBitmapFromURL decoding Picasa bitmap:", selectedImage.toString());
                    is = context.getContentResolver().openInputStream(selectedImage);
                } else {
                    // something else
                    log.e("ImagePicker.getBitmapFromURL decoding other web bitmap:", selectedImage.toString());
                    // URIs outside the gallery3d authority are opened as java.net.URL streams.
                    URL url = new URL(selectedImage.toString());
                    is = url.openStream();
                }

                // The full stream is written to the file before decoding, so decoding reads the
                // local copy.
                OutputStream os = new FileOutputStream(dest);
                Utils.copyStream(is, os);
                os.close();
                // Null when the copied file cannot be decoded.
                bitmap = decodeFile(dest);
            } catch (Exception ex) {
                log.e("ImagePicker.getBitmapFromURL: error decoding bitmap: " + ex.getMessage(), ex);
            }
        }
        return bitmap;
    }

    /**
     * Full-resolution decode with no sampling; BitmapFactory returns null when the file cannot be
     * decoded.
     */
    private static Bitmap decodeFile(File f) {
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    /**
     * Must run on the same instance that launched the capture, since it reads that capture's
     * fields; the file is passed for deletion, so after one call there is nothing left to read.
     */
    public void getCameraImage(Context context, Integer maxDimension, @NonNull ImagePickerCallback callback) {
        getImageFromUri(context, mCameraOutputUri, mCameraOutputFile, maxDimension, callback);
    }

    /**
     * Defers the synchronous decode to the main looper of the given context.
     */
    private static void getImageFromUri(final Context context, final Uri uri, final File cleanupFile, final Integer maxDimension, @NonNull final ImagePickerCallback callback) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getImageFromUriSync(context, uri, cleanupFile, maxDimension, callback);
            }
        });
    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick a power-of-two sample size,
     * the second decodes pixels. An OutOfMemoryError gets one retry at double the sample size. It
     * calls the callback and also returns the bitmap, or null on failure, and deletes cleanupFile
     * whatever the outcome.
     */
    public static Bitmap getImageFromUriSync(Context context, Uri uri, File cleanupFile, Integer maxDimension, @NonNull ImagePickerCallback callback) {

        Bitmap bitmap;
        int imageHeight, imageWidth, imageMaxDimension;
        String imageType;

        // Null or non-positive limits fall back to MAX_DIMENSION.
        if (maxDimension == null || maxDimension <= 0) {
            maxDimension = MAX_DIMENSION;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {

            InputStream input = getStreamFromUri(context, uri);

            // read only the image bounds into options
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            imageHeight = options.outHeight;
            imageWidth = options.outWidth;
            // Longest side of the source image.
            imageMaxDimension = (imageHeight > imageWidth) ? imageHeight : imageWidth;
            imageType = options.outMimeType;
            int sampleFactor = 1;
            // Doubles while half the current size still exceeds the limit, so the decoded longest
            // side can reach twice maxDimension. Example with limit 1000: a 4000-pixel side gives
            // 2000 > 1000, so factor 2, then 1000 is not > 1000, so it stops and decodes 2000
            // pixels. A 1500-pixel side gives 750, so factor 1 and full size.
            while ((imageMaxDimension / (sampleFactor * 2.0)) > maxDimension) {
                // sample factor is kept a power of two
                log.d("ImagePicker.getCameraImage testing sample factor", sampleFactor, "at imageMaxDimension", (imageMaxDimension / (sampleFactor * 2.0)));
                sampleFactor *= 2;
            }
            log.i("ImagePicker.getCameraImage raw camera image info:", imageHeight, imageWidth, imageType);
            // Switched back so the second pass decodes pixels.
            options.inJustDecodeBounds = false;
            if (sampleFactor > 1) {
                log.d("ImagePicker.getCameraImage computed sample factor", sampleFactor);
                // Left unset for factor 1; the decoder treats the default 0 as 1.
                options.inSampleSize = sampleFactor;
            }
            // The bounds pass consumed the stream, so a fresh one is opened for the pixel decode.
            input.close();
            input = getStreamFromUri(context, uri);
            // then this part actually loads the data into a bitmap, resized if necessary
            try {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
            // An undecodable image becomes an IOException, reported as the read failure below.
            if (bitmap == null) {
                throw new IOException("Can't decode image");
            }
            log.d("ImagePicker.getCameraImage bitmap from camera: " + bitmap.getWidth() + "x" + bitmap.getHeight(), "from uri", uri);

        } catch (IOException e) {
            callback.failure("Can't read file", e);
            return null;
        } catch (OutOfMemoryError e) {
            // first try failed?  manually adjust downsample factor and try one more time
            System.gc();

            // Example: no sample size was set, so 0 becomes 2; a sample size of 2 becomes 4.
            if (options.inSampleSize > 0) {
                options.inSampleSize = options.inSampleSize * 2;
            } else {
                options.inSampleSize = 2;
            }
            options.inJustDecodeBounds = false;
            log.i("ImagePicker.getCameraImage retrying at sample factor:", options.inSampleSize);
            // Any IOException while reopening or decoding is reported as the read failure.
            InputStream input = null;
            try {
                input = getStreamFromUri(context, uri);
                try {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } finally {
                    input.close();
                }
                if (bitmap == null) {
                    throw new IOException("Can't decode image");
                }
                log.d("ImagePicker.getCameraImage bitmap from camera (second try): " + bitmap.getWidth() + "x" + bitmap.getHeight(), "from uri", uri);
            } catch (IOException e2) {
                callback.failure("Can't read file", e2);
                return null;
            } catch (OutOfMemoryError e2) {
                // A second OutOfMemoryError ends the attempt with an out-of-memory failure.
                BCLog.defaultLog.e("ImagePicker.processImage: out of memory error (second try).", e2);
                callback.failure("Out of memory", e2);
                return null;
            }

        } finally {
            // finally if we created a temporary file for the camera, gotta be a good citizen and remember to clean up...
            if (cleanupFile != null) {
                // This finally also runs after the return statements in the catch blocks, so on
                // failure the callback runs before the file is deleted, and on success the file is
                // deleted before success is called.
                log.i("Deleting camera upload temporary file", cleanupFile);
                if (!cleanupFile.delete()) {
                    log.w("Failed to delete camera upload temporary file", cleanupFile);
                }
            }
        }
        // Only reached with a non-null bitmap from one of the two decode attempts.
        callback.success(bitmap);
        return bitmap;
    }


    /**
     * content, file and android.resource URIs open through the ContentResolver; any other scheme
     * opens as a java.net.URL stream.
     */
    private static InputStream getStreamFromUri(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream input;
        if (scheme.equals("content") || scheme.equals("file") || scheme.equals("android.resource")) {
            input = context.getContentResolver().openInputStream(uri);
        } else {
            URL url = new URL(uri.toString());
            input = url.openStream();
        }
        return input;

    }

    /**
     * Sets the chooser title, then launches capture without going through start.
     */
    public void takePhoto(@NonNull BCActivity activity, @Nullable BCFragment fragment, int titleStringId) {
        mTitleStringId = titleStringId;
        takePhoto(activity, fragment);
    }

    //***********************************************************************************************
    // begin image selection actions
    //***********************************************************************************************

    private void takePhoto(@NonNull BCActivity activity, @Nullable BCFragment fragment) {
        // Resolving the capture intent again guards the public path, which does not run start's
        // checks.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // make sure there's a camera
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the file where the photo should go
            try {
                // The file and URI are stored before the extra is added, and getCameraImage later
                // reads them. On IOException nothing is launched and no error is shown.
                makeCameraOutputFile(activity);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraOutputUri);
                log.i("ImagePicker.takePhoto output file", mCameraOutputFile, "uri", mCameraOutputUri);
            } catch (IOException e) {
                // Error occurred while creating the File
                log.e(e);
                return;
            }
            // From Lollipop the platform copies an image-capture EXTRA_OUTPUT into the intent's
            // clip data with a write grant; older releases need an explicit grant to every package
            // that can handle the intent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // grant every matching camera app write access to the output URI

                List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager()
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                    String packageName = resolvedIntentInfo.activityInfo.packageName;

                    activity.grantUriPermission(packageName, mCameraOutputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                }
            }

            // Wrapped in a chooser; the fragment is preferred so that its onActivityResult gets
            // the result.
            String chooserTitle = activity.getString(mTitleStringId);
            Intent chooser = Intent.createChooser(takePictureIntent, chooserTitle);
            if (fragment != null) {
                fragment.startActivityForResult(chooser, mTakePictureRequestCode);
            } else {
                activity.startActivityForResult(chooser, mTakePictureRequestCode);
            }
        } else {
            // Reached when no capture activity resolves; the user sees the camera error snackbar.
            log.w("ImagePicker.takePhoto: no camera available or can't handle the intent (shouldn't get here)");
            showCameraAccessError(activity.getWindow());
        }
    }

    /**
     * Creates a uniquely named temp file under the external cache images folder; createTempFile
     * throws IOException if the folder could not be made.
     */
    private void makeCameraOutputFile(Context context) throws IOException {
        File imageDir = new File(context.getExternalCacheDir(), "images");
        //noinspection ResultOfMethodCallIgnored
        imageDir.mkdirs();
        // Create an image file name
        mCameraOutputFile = File.createTempFile("ImagePicker", ".jpg", imageDir);

        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared and its paths cover this folder.
        String authority = Platform.getConfiguration().getAppIdentifier() + ".ImagePicker.FileProvider";
        mCameraOutputUri = FileProvider.getUriForFile(context, authority, mCameraOutputFile);
    }

    /**
     * Sets the chooser title, then launches selection without going through start.
     */
    public void selectImage(@NonNull BCActivity activity, @Nullable BCFragment fragment, @StringRes int titleStringId) {
        mTitleStringId = titleStringId;
        selectImage(activity, fragment);
    }

    private void selectImage(@NonNull BCActivity activity, @Nullable BCFragment fragment) {
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams.
        Intent selectPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
        selectPictureIntent.addCategory(Intent.CATEGORY_OPENABLE);
        selectPictureIntent.setType("image/*");

        if (selectPictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            // Same routing as takePhoto, but with the select request code.
            String chooserTitle = activity.getString(mTitleStringId);
            Intent galleryPickerChooser = Intent.createChooser(selectPictureIntent, chooserTitle);
            if (fragment != null) {
                fragment.startActivityForResult(galleryPickerChooser, mSelectImageRequestCode);
            } else {
                activity.startActivityForResult(galleryPickerChooser, mSelectImageRequestCode);
            }
        } else {
            log.w("ImagePicker.selectImage: no image selecting activity available");
            showImageAccessError(activity.getWindow());
        }
    }

    /**
     * Asks for confirmation; on OK the host's onActivityResult is called directly with the delete
     * code, RESULT_OK and a null intent, and no activity is launched, so the host does the
     * deletion and must accept null data for that code.
     */
    private void deleteImage(@NonNull BCActivity activity, @Nullable BCFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getDeleteConfirmStringResourceID())
                .setPositiveButton(R.string.shared_ok_capital,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (fragment != null) {
                                    fragment.onActivityResult(mDeleteImageRequestCode, Activity.RESULT_OK, null);
                                } else {
                                    activity.onActivityResult(mDeleteImageRequestCode, Activity.RESULT_OK, null);

                                }
                                // Closes the dialog after the host has received the delete result.
                                dialog.cancel();
                            }
                        }
                )
                .setNegativeButton(R.string.shared_cancel_capital,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
