package app.image;

import android.util.Pair;

import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.ByteArrayOutputStream;

import platform.ImageProcessor;

/**
 * Utilities for handling user image uploads.
 *
 */
public abstract class ImageUploads {
    private static final BCLog log = BCLog.DATA_LOG;

    public static byte[] processForUpload(Object image, int limit)
        throws UploadException.FileTooBig
    {
        ImageProcessor platform = Platform.getImageProcessor();
        // limit doubles as the initial buffer capacity, and a negative limit makes this
        // constructor throw IllegalArgumentException.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(limit);

        Pair<Integer, Integer> dims = platform.getDimensions(image);
        float scale = 1.0f;  // no scaling
        final int MAX_DIMENSION = 4096;
        if (dims.first > MAX_DIMENSION || dims.second > MAX_DIMENSION) {
            // Longest side capped at 4096, e.g. 8192x6000 scales by 0.5 to 4096x3000.
            scale = (float) MAX_DIMENSION / (float) Math.max(dims.first, dims.second);
        }

        float quality = 0.9f;  // how much compression to apply
        final float QUALITY_STEP = 0.8f;
        final float QUALITY_MINIMUM = 0.7f;

        final Object orig = image;
        // Attempt 0 uses quality 0.9 and attempt 1 drops to 0.7. Attempts 2-4 shrink by 0.8 each:
        // 3000x2000 goes to 2400x1600, 1920x1280, then 1536x1024.
        for (int i=0; i<5; i++) {
            // Retry progressively more severe compression up to 5 times.
            // The first tries will be either no resize at all or down to the
            // max (4096), with increasing compression.  If we still haven't made it, the
            // remaining attempts shrink the image further by 80% each time.
            baos.reset();
            int w = dims.first;
            int h = dims.second;
            if (scale < 1.0f) {
                w = (int) (dims.first * scale);
                h = (int) (dims.second * scale);
                // Always resized from the original, so shrinks don't compound earlier resizes.
                image = platform.scale(orig, w, h);
            }
            platform.compress(image, baos, quality);
            log.debug("ImageUtils.processForUpload() iteration", i,
                      "original " + dims.first + "x" + dims.second,
                      "scaled to " + w + "x" + h,
                      "quality", quality,
                      "size", baos.size());
            if (baos.size() <= limit) {
                break;
            } else {
                // still too big, try again harder
                if (quality > QUALITY_MINIMUM) {
                    // dial back the quality before we start shrinking the image
                    quality = QUALITY_MINIMUM;
                } else {
                    // OK, we're at bare-minimum quality and we still have too big
                    // of an image.  Shrink it just a bit more (80% of its size) and retry.
                    scale *= QUALITY_STEP;
                }
            }
        }
        // Reached when all five attempts stay over the limit; reports the last attempt's size.
        if (baos.size() > limit) {
            throw new UploadException.FileTooBig(limit, baos.size());
        }
        return baos.toByteArray();
    }
}
