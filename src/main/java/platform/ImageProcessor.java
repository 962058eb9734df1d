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

    /**
     * Draws the image into a width x height image, offset by the insets (negative insets crop it
     * evenly), with corners of the given radius and a border when its width and colour show.
     */
    Object resizeImage(Object image, int width, int height, int insetX, int insetY, float cornerRadius, int borderARGB, float borderWidth);
}
