/*
 * Builds the artist message composer. It requires a subscribed band with a bio image, shows that
 * image, and keeps a BandMessage model in step with the text field and an optional attached photo.
 * Attaching starts an ImagePicker, and the host activity forwards onActivityResult here. A gallery
 * pick is decoded by the picker; a camera capture is decoded with subsampling, with a second try
 * after running out of memory. doImageUpload scales the bitmap to at most MAX_IMAGE_DIMENSION on
 * its longer side, uploads it, runs the artist-message photo processing step, and stores the
 * returned image id and hash in the model. Every model change calls triggerMessageChanged so the
 * listener can refresh its post action.
 */
package com.mivevex.android.nufeed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.UploadController;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.band.BandMessage;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ImagePicker;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CachedImageView;

import java.io.IOException;

public class ArtistMessageCompositionFragment extends Fragment
{
    /**
     * Callback the host uses to learn that the draft changed; the composition activity responds by
     * refreshing its options menu.
     */
    public static interface OnMessageChangedListener
    {
        public void onMessageChanged();
    }

    /**
     * Upper bound, in pixels, on the longer side of an uploaded image; doImageUpload enforces it.
     */
    private final static int MAX_IMAGE_DIMENSION = 1000;

    private PlayerApplication mApp;

    /**
     * Replaced on every attach or preview tap and read in onActivityResult; it stays null until
     * the user starts a pick.
     */
    private ImagePicker mPicker;

    private View mRootView;

    private BandFull mBandFull;

    private CachedImageView mBandImage;

    private EditText mArtistMessageText;

    private ImageButton mAttachImageButton;

    private View mImageContainer;
    private ProgressBar mImageProgress;
    private CachedImageView mImage;
    private ImageButton mDeleteImageButton;

    /**
     * Draft built in onCreateView from the band id and service id. The text, image id and image
     * hash are filled in as the user edits.
     */
    private BandMessage mBandMessageModel;

    /**
     * Set by the host when this fragment attaches; triggerMessageChanged allows it to be null.
     */
    private OnMessageChangedListener mOnMessageChangedListener;

    private TextWatcher mArtistMessageTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // update the message model
            mBandMessageModel.setMessage(charSequence.toString());
            // Notifying on every keystroke lets the host recheck validity as the text changes.
            triggerMessageChanged();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // do nothing
        }
    };

    private View.OnClickListener mAttachImageButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // start the image picker
            mPicker = new ImagePicker(getActivity(), R.string.artist_compose_message_picker_title);
            // A new picker replaces the old one each time, so onActivityResult always uses the
            // latest picker's state, such as its camera output uri.
            mPicker.start();
        }
    };

    private View.OnClickListener mOnDeleteImageClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mBandMessageModel.setImageId(null);
            mBandMessageModel.setImageHash(null);
            // Only the model's id and hash are cleared and the preview is hidden; no request is
            // sent for the uploaded image.
            mImageContainer.setVisibility(View.GONE);
            triggerMessageChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The application context is cast to PlayerApplication to reach the subscriptions and
        // uploads controllers.
        mApp = (PlayerApplication) getActivity().getApplicationContext();
        mRootView = inflater.inflate(R.layout.artist_message_composition_fragment, container, false);

        // check our subscription state for validity
        if (!mApp.subscriptions().isBandWithSubscription()) {
            // we don't. back out the door!
            getActivity().onBackPressed();
        }

        // create a  model of the pending message
        mBandMessageModel = new BandMessage(mApp.subscriptions().getBandData().getId(), mApp.subscriptions().getService().getServiceId());

        mBandFull = mApp.subscriptions().getBandData();
        mBandImage = (CachedImageView) mRootView.findViewById(R.id.band_image);
        mBandImage.setImageCache("fan_photos");
        // The thumbnail size is taken from the width the layout gives band_image.
        mBandImage.setThumbSize(mBandImage.getLayoutParams().width);

        // if there is no image, we have to bail. there must be a band image
        if (mBandFull.getImageId() != null) {
            mBandImage.setImageId(mBandFull.getImageId());
        } else {
            Toast.makeText(getActivity(), R.string.message_composer_no_bio_image_message, Toast.LENGTH_LONG).show();
            getActivity().onBackPressed();
        }

        mArtistMessageText = (EditText) mRootView.findViewById(R.id.artist_message_text);
        mArtistMessageText.addTextChangedListener(mArtistMessageTextChangedListener);

        mAttachImageButton = (ImageButton)mRootView.findViewById(R.id.attach_image_button);
        mAttachImageButton.setOnClickListener(mAttachImageButtonClickedListener);

        mImageContainer = mRootView.findViewById(R.id.artist_message_image_container);
        mImageProgress = (ProgressBar)mRootView.findViewById(R.id.image_progress);
        mImage = (CachedImageView)mRootView.findViewById(R.id.artist_message_image);
        // Tapping the preview reuses the attach listener, so it starts a new pick that replaces
        // the current image.
        mImage.setOnClickListener(mAttachImageButtonClickedListener);
        mDeleteImageButton = (ImageButton)mRootView.findViewById(R.id.artist_message_delete_image);
        mDeleteImageButton.setOnClickListener(mOnDeleteImageClickedListener);

        return mRootView;
    }

    /**
     * Return the band message model so that the parent activity can extract it to send the post
     */
    public BandMessage getBandMessageModel()
    {
        return mBandMessageModel;
    }

    protected void triggerMessageChanged()
    {
        if (mOnMessageChangedListener != null) {
            mOnMessageChangedListener.onMessageChanged();
        }
    }

    public void setOnMessageChangedListener(OnMessageChangedListener listener)
    {
        this.mOnMessageChangedListener = listener;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Logging is checked first, so the string is only built when it will be printed.
        if (BCLog.on())
           BCLog.w("ArtistMessageCompositionFragment.onActivityResult: " + requestCode + " " + resultCode + " " + data);

        if (mPicker == null) {
            // no picker was started from here; just log it
            BCLog.e("ArtistMessageCompositionFragment.onActivityResult - no mPicker available.");
        } else {

            // Both the request code and RESULT_OK must match; a cancelled pick or capture passes
            // both branches and changes nothing.
            if (requestCode == ImagePicker.IMAGE_PICKER_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
                // we got something back from the select image intent. let's let the picker object
                // do a deeper inspection of the data.

                mPicker.getPickedBitmap(data).addSuccessListener(new Promise.MainThreadSuccessListener<Bitmap>() {
                    @Override
                    public void onSuccessOnMainThread(Bitmap data) {
                        if (BCLog.on())
                            BCLog.i("Received bitmap from select image: " + data.getWidth() + "x" + data.getHeight());
                        doImageUpload(data);
                    }
                });

            } else if (requestCode == ImagePicker.IMAGE_PICKER_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
                // get the path uri the camera wrote to and extract a file descriptor from it.
                Uri fileUri = mPicker.getPathUri();
                // Stays null if no decode yields a bitmap; it is checked after both attempts.
                Bitmap output = null;

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A sample size of 4 decodes a quarter of each dimension, which is 1/16 of the
                    // pixels; a 4000x3000 photo becomes 1000x750.
                    opts.inSampleSize = 4;
                    AssetFileDescriptor afd = getActivity().getContentResolver().openAssetFileDescriptor(fileUri, "r");
                    try {
                        output = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opts);
                    } finally {
                        // Closing in finally releases the descriptor even when decoding throws.
                        afd.close();
                    }
                } catch (IOException e) {
                    // If the file cannot be opened, handling ends with no message and no change to
                    // the model.
                    return;
                } catch (OutOfMemoryError oome) {
                    // free up memory and try again
                    BCLog.e("Out of memory error when fetching picture for artist message composition, clearing thumb cache to try again.", oome);
                    // The thumbnail cache is cleared and garbage collection is requested to free
                    // heap before the second, smaller decode.
                    ImageCache.clearThumbCache();
                    System.gc();

                    // try again with a different sample size
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // A sample size of 8 keeps 1/64 of the pixels, so the same 4000x3000 photo
                        // becomes 500x375.
                        opts.inSampleSize = 8;
                        AssetFileDescriptor afd = getActivity().getContentResolver().openAssetFileDescriptor(fileUri, "r");
                        try {
                            output = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opts);
                        } finally {
                            afd.close();
                        }
                    } catch (IOException e) {
                        // something went wrong. let's bail
                        return;
                    } catch (OutOfMemoryError oome2) {
                        // ugh. we got the second exception. just give up.
                        BCLog.e("Out of memory error when fetching picture for artist message composition (second try).", oome2);
                        return;
                    }
                }

                // A null result means the file was read but could not be decoded into a bitmap.
                if (output == null) {
                    BCLog.e("Could not decode picture for artist message composition.");
                    return;
                }
                if (BCLog.on())
                    BCLog.i("Received bitmap from camera: " + output.getWidth() + "x" + output.getHeight());
                doImageUpload(output);
            }
        }
    }

    /**
     * Shrinks the bitmap so its longer side is at most MAX_IMAGE_DIMENSION and shows a progress
     * placeholder with the same aspect ratio. It then uploads and processes the image, and the
     * model receives the id and hash only after both steps succeed.
     */
    private void doImageUpload(Bitmap data)
    {
        // process the image to make sure that it's smaller
        int actualWidth = data.getWidth();
        int actualHeight = data.getHeight();

        int shrinkWidth = actualWidth;
        int shrinkHeight = actualHeight;
        boolean needsShrink = false;

        // A square image takes the else branch; with equal sides, the result is the same as in the
        // width branch.
        if (actualWidth > actualHeight) {
            // width is the dominant dimension
            if (actualWidth > MAX_IMAGE_DIMENSION) {
                shrinkWidth = MAX_IMAGE_DIMENSION;
                // For example, 3000x2000 gives a width of 1000 and a height of (2000/3000)*1000 =
                // 666.67, which is truncated to 666.
                shrinkHeight = (int) (((float) actualHeight / (float) actualWidth) * MAX_IMAGE_DIMENSION);
                needsShrink = true;
            }
        } else {
            // height is the dominant dimension
            if (actualHeight > MAX_IMAGE_DIMENSION) {
                shrinkHeight = MAX_IMAGE_DIMENSION;
                // For example, 1500x2000 gives a height of 1000 and a width of 750.
                shrinkWidth = (int) (((float) actualWidth / (float) actualHeight) * MAX_IMAGE_DIMENSION);
                needsShrink = true;
            }
        }



        Bitmap scaled = data;
        if (needsShrink) {
            // Images within the limit are uploaded unchanged; passing true to createScaledBitmap
            // smooths the downscale.
            scaled = Bitmap.createScaledBitmap(data, shrinkWidth, shrinkHeight, true);
        }

        // pick an appropriate width for the view to be, based on the width
        int uiWidth = mImageProgress.getLayoutParams().width;
        // The height keeps the shrunk aspect ratio at the progress bar's layout width. With a
        // width of 300 and a 1000x666 image, it is 199.8, truncated to 199; when no shrink is
        // needed, the shrink values equal the original size.
        int uiHeight = (int) ((float) shrinkHeight / (float) shrinkWidth * uiWidth);

        mImageContainer.setVisibility(View.VISIBLE);
        mImageProgress.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams ps = mImageProgress.getLayoutParams();
        ps.width = uiWidth;
        ps.height = uiHeight;
        mImageProgress.setLayoutParams(ps);
        ps = mImage.getLayoutParams();
        ps.width = uiWidth;
        ps.height = uiHeight;
        mImage.setLayoutParams(ps);
        // The preview and the delete button stay hidden while the sized progress bar shows, until
        // processing returns an image id.
        mImage.setVisibility(View.GONE);
        mImage.setThumbSize(new Point(uiWidth, uiHeight));
        mImage.setImageCache("band_photos");
        mDeleteImageButton.setVisibility(View.GONE);

        // This outer listener only starts the processing request and touches no views; the inner
        // listeners, which update the UI, are main-thread listeners.
        mApp.uploads().uploadBitmap(scaled).addSuccessListener(new Promise.SuccessListener<UploadController.BitmapUploadResponse>() {
            @Override
            public void onSuccess(UploadController.BitmapUploadResponse data) {
                mApp.uploads().processArtistMessagePhotoUpload(data).addSuccessListener(new Promise.MainThreadSuccessListener<UploadController.PhotoProcessResponse>() {
                    @Override
                    public void onSuccessOnMainThread(UploadController.PhotoProcessResponse data) {
                        mImageProgress.setVisibility(View.GONE);
                        mImage.setVisibility(View.VISIBLE);
                        mImage.setImageId(data.getImageId());
                        mDeleteImageButton.setVisibility(View.VISIBLE);
                        // The model gets the image only after processing finishes, so a pending
                        // upload never leaves the message carrying an image.
                        mBandMessageModel.setImageId(data.getImageId());
                        mBandMessageModel.setImageHash(data.getHash());
                        triggerMessageChanged();
                    }
                }).addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable err) {
                        Toast.makeText(getActivity(), R.string.artist_message_image_upload_error, Toast.LENGTH_LONG).show();
                        BCLog.e(message, err);
                        // A failure in either the upload or the processing step leads to the same
                        // cleanup, leaving the model with no image.
                        clearImageAfterFailure();
                    }
                });
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable err) {
                Toast.makeText(getActivity(), R.string.artist_message_image_upload_error, Toast.LENGTH_LONG).show();
                BCLog.e(message, err);
                clearImageAfterFailure();
            }
        });
    }

    /**
     * Hides the pending image and removes any image from the model after a failed upload.
     */
    private void clearImageAfterFailure()
    {
        mImageProgress.setVisibility(View.GONE);
        mImageContainer.setVisibility(View.GONE);
        mBandMessageModel.setImageId(null);
        mBandMessageModel.setImageHash(null);
        // Notifying the host makes it recheck validity now that the image is gone.
        triggerMessageChanged();
    }
}
