/*
 * Adapts the callback-based image picker it extends into Promises. Each method starts the matching
 * inherited call and returns a Promise. The callback resolves that Promise with the Bitmap or
 * rejects it with the reason and error.
 */
package com.mivevex.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public class ImagePicker extends com.mivevex.android.shared.widget.ImagePicker {

    public Promise<Bitmap> getPickedImage(Context c, Intent data, Integer maxDimension) {
        final Promise<Bitmap> result = new Promise<>();
        getPickedImage(c, data, maxDimension, new ImagePickerCallback() {
            @Override
            public void success(Bitmap b) {
                result.resolve(b);
            }

            @Override
            public void failure(String reason, Throwable err) {
                // The reason and throwable pass through unchanged.
                result.reject(reason, err);
            }
        });
        // Returned at once; it settles whenever the inherited call invokes the callback.
        return result;
    }

    public Promise<Bitmap> getCameraImage(Context c, Integer maxDimension) {
        final Promise<Bitmap> result = new Promise<>();
        getCameraImage(c, maxDimension, new ImagePickerCallback() {
            @Override
            public void success(Bitmap b) {
                result.resolve(b);
            }

            @Override
            public void failure(String reason, Throwable err) {
                result.reject(reason, err);
            }
        });
        return result;
    }
}
