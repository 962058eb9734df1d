package platform;

import android.util.Pair;

import app.image.ColorCount;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Image operations of the platform. Images are opaque platform objects: pass back only those that
 * these methods return.
 */
public interface ImageProcessor {

    Float getDensity();

    Object scale(Object image, int width, int height);

    Pair<Integer, Integer> getDimensions(Object image);

    /**
     * Writes the image as JPEG; quality runs from 0 to 1.
     */
    boolean compress(Object image, OutputStream dest, float quality);

    List<ColorCount> getColorCounts(Object image, int minimum);

    Object decode(File file);
}
