/*
 * Encodes a platform image as JPEG data that fits a byte budget for upload, using the platform
 * Images service to measure, resize and encode it. The longer side is first capped at 4096 pixels.
 * Up to five attempts follow: the first miss lowers JPEG quality, and each later miss shrinks the
 * scale by 0.8. If the last attempt still does not fit, FileTooBig is thrown.
 */
package com.mivevex.shared.image;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.mivevex.shared.network.UploadException;
import com.mivevex.shared.platform.Images;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.ByteArrayOutputStream;

public abstract class ImageUtils {

    public static final int MAX_DIMENSION = 4096;

    private static final int MAX_ITERATIONS = 5;
    private static final float MAX_QUALITY = 0.9f;
    private static final float MIN_QUALITY = 0.7f;
    private static final float SCALE_SCALE = 0.8f;

    static final private BCLog log = BCLog.defaultLog;

    /**
     * Prepare a bitmap for upload by resizing it and compressing it to make it as good quality as possible.
     * @param image Platform-specific image type.
     * @param maxBytes Maximum number of bytes to fit in.
     * @return JPEG-encoded data for the image
     */
    @ObjectiveCName("processForUpload:maxSize:")
    public static @NonNull byte[] processForUpload(Object image, int maxBytes)
    throws UploadException.FileTooBig {
        Images images = Platform.getImages();
        Pair<Integer, Integer> imageSize = images.getImageSize(image);
        ByteArrayOutputStream os = new ByteArrayOutputStream(maxBytes);
        Object scaled;

        float scale = 1;
        // Example: an 8192x6144 image gives scale 4096/8192 = 0.5, so the first attempt encodes
        // 4096x3072.
        if (imageSize.first > MAX_DIMENSION || imageSize.second > MAX_DIMENSION) {
            int maxSideLength = Math.max(imageSize.first, imageSize.second);
            scale = MAX_DIMENSION / (float)(maxSideLength);
        }
        float quality = MAX_QUALITY;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            os.reset();
            scaled = image;
            int width = imageSize.first;
            int height = imageSize.second;
            if (scale < 1) {
                width = (int)(imageSize.first * scale);
                height = (int)(imageSize.second * scale);
                scaled = images.resizeImage(image, width, height);
            }
            images.encodeJpegToStream(scaled, os, quality);

            // Debug: log sizes
            log.d("ImageUtils.processForUpload() iteration", i, "original " + imageSize.first + "x" + imageSize.second, "scaled to " +  width + "x" + height,
                "quality", quality, "size", os.size());
            if (os.size() <= maxBytes) {
                break;
            }
            // The first miss only drops quality from 0.9 to 0.7. Every later miss keeps 0.7 and
            // multiplies scale by 0.8, so scale falls below 1 and resizing starts even for images
            // that began within the cap.
            if (quality > MIN_QUALITY) {
                quality = MIN_QUALITY;
            } else {
                scale *= SCALE_SCALE;
            }
        }

        // The stream still holds the output of the final attempt, so this checks that attempt's
        // size.
        if (os.size() > maxBytes) {
            throw new UploadException.FileTooBig(maxBytes, os.size());
        }
        return os.toByteArray();
    }
}
