/*
 * Zoomable image view that loads its picture asynchronously from an image id. setImageId cancels
 * any request in flight and starts a new one. loadImage waits until the view has a non-zero size,
 * and onSizeChanged retries it. The request reports a low-resolution bitmap, then the full one or
 * an error; imageLoader stays set until the full image or the error arrives, and the request is
 * cancelled when the view leaves the window.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import app.image.ImageRequest;
import app.image.ImageSpec;

import app.resources2.DrawableIds;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;
import com.github.chrisbanes.photoview.PhotoView;

public class BCPhotoView extends PhotoView implements ImageRequest.Callback {

    public ImageId imageId;
    public ImageRequest imageLoader;


    public BCPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void cancelLoad() {
        if (imageLoader != null) {
            imageLoader.cancel();
            imageLoader = null;
        }
    }

    @Override
    public void onLowResHit(Object bitmap) {
        // The request is still running, so imageLoader is kept and the later full-resolution
        // bitmap replaces this one.
        setImageBitmap((Bitmap) bitmap);
    }


    @Override
    public void onFullResolution(Object bitmap) {
        setImageBitmap((Bitmap) bitmap);
        imageLoader = null;
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadImage();
    }


    public void setImageId(ImageId id) {
        // Ignores a repeated id, whether it is the same reference, both null or equal, so
        // rebinding neither restarts nor blanks the image.
        if (!(id == imageId || (id != null && id.equals(imageId)))) {
            cancelLoad();
            imageId = id;
            loadImage();
        }
    }


    public final void loadImage() {
        int width = getWidth();
        int height = getHeight();
        // Skips while a request is running or before layout; onSizeChanged calls again once a size
        // exists.
        if (imageLoader != null || width == 0 || height == 0) { return; }

        // Clears the previous picture first; an id that is null or has a numericId of zero or less
        // leaves the view empty.
        setImageBitmap(null);

        if (imageId != null && imageId.numericId > 0L) {
            ImageSpec imageSpec = ImageSpec.forImageId(imageId);

            imageLoader = new ImageRequest(imageSpec, this);
            imageLoader.start();

        }
    }


    @Override
    public void onDetachedFromWindow() {
        cancelLoad();
        super.onDetachedFromWindow();
    }

    @Override
    public void onError(Throwable t) {
        BCLog.UI_LOG.debug("image load failed", t);
        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), DrawableIds.iconPlaceholder);
        // setImageBitmapRaw clears imageId, so a later setImageId with the failed id is not
        // treated as a repeat and starts a fresh load.
        setImageBitmapRaw(placeholder);
        imageLoader = null;
    }

    public void setImageBitmapRaw(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        imageId = null;
    }
}
