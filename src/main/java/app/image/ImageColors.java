/*
 * Derives a palette from an image. extract scales the image so its longer side equals size, then
 * asks the platform for color counts with a threshold of one percent of the scaled height.
 * buildResult keeps the four most frequent colors and derives background, text and highlight
 * colors from the most frequent one by fixing saturation and brightness in HSV. extractAsync runs
 * this on one background thread and posts the result to the platform dispatcher for the callback.
 */
package app.image;

import android.util.Pair;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import util.StringUtils;

public class ImageColors {

  public interface ColorCallback {
    void onColorsReady(Result result);
  }

  public static final Executor executor = Executors.newSingleThreadExecutor();

  /**
   * Longest side in pixels used by extractAsyncDefault.
   */
  public static int defaultSize = 50;

  public static Result extract(Object image, int size) {
    Pair originalDimensions = Platform.getImageProcessor().getDimensions(image);
    Integer originalWidth = (Integer) originalDimensions.first;
    Integer originalHeight = (Integer) originalDimensions.second;
    Pair resizeDimensions;
    // Scales so the longer side equals size. A 200x100 image at size 50 has ratio 2 and becomes
    // 50x25; a 100x400 image becomes 12.5x50, which intValue truncates to 12x50.
    if (originalWidth < originalHeight) {
      final double ratio = (double) originalHeight / (double) originalWidth;
      resizeDimensions = new Pair<>(size / ratio, (double) size);
    } else {
      final double ratio = (double) originalWidth / (double) originalHeight;
      resizeDimensions = new Pair<>((double) size, size / ratio);
    }

    BCLog.COLOR_LOG.debug(
      "ImageColors: resizing image to",
      ((Double) resizeDimensions.first).intValue(),
      ((Double) resizeDimensions.second).intValue(),
      "from",
      originalWidth,
      originalHeight
    );

    Object resizedImage = Platform
      .getImageProcessor()
      .scale(
        image,
        ((Double) resizeDimensions.first).intValue(),
        ((Double) resizeDimensions.second).intValue()
      );

    // One percent of the scaled height, truncated: height 50 gives (int) 0.5 = 0, so a threshold
    // of 1 needs a height of at least 100.
    int minPixelThreshold = minPixelThreshold(
      ((Double) resizeDimensions.second).intValue()
    );
    List<ColorCount> colorSet = Platform
      .getImageProcessor()
      .getColorCounts(resizedImage, minPixelThreshold);

    BCLog.COLOR_LOG.debug("ImageColors: minimum pixel threshold for image", minPixelThreshold);

    return buildResult(colorSet);
  }

  public static Result extractColors(Object image, int size) {
    return extract(image, size);
  }

  public static BCSColor createBackgroundColor(ColorCount proposed) {
    float[] hsbValues = Platform
      .getColorSpace()
      .rgbToHsv(
        (float) (proposed.getRed() / 255),
        (float) (proposed.getGreen() / 255),
        (float) (proposed.getBlue() / 255)
      );

    BCLog.COLOR_LOG.debug(
      "ImageColors: converted base color to HSB",
      hsbValues[0],
      hsbValues[1],
      hsbValues[2]
    );

    // Saturation or brightness of at most 0.075 marks grays and near-blacks. Those get a hueless
    // light gray (brightness 0.8, so each RGB channel is 0.8), while other colors keep their hue
    // at saturation 0.3 and full brightness.
    if (hsbValues[1] <= 0.075f || hsbValues[2] <= 0.075f) {
      hsbValues[0] = 0f;
      hsbValues[1] = 0f;
      hsbValues[2] = .8f;
      BCLog.COLOR_LOG.debug("ImageColors: created fallback for background color");
    } else {
      hsbValues[1] = .3f;
      hsbValues[2] = 1f;
      BCLog.COLOR_LOG.debug("ImageColors: adjusted background color");
    }

    float[] rgbValues = Platform
      .getColorSpace()
      .hsvToRgb(hsbValues[0], hsbValues[1], hsbValues[2]);

    return new BCSColor(rgbValues[0], rgbValues[1], rgbValues[2]);
  }

  public static BCSColor createHighlightColor(ColorCount mostFrequentColor) {
    float[] hsbValues = Platform
      .getColorSpace()
      .rgbToHsv(
        (float) (mostFrequentColor.getRed() / 255),
        (float) (mostFrequentColor.getGreen() / 255),
        (float) (mostFrequentColor.getBlue() / 255)
      );

    // Uses the same gray or dark test as createBackgroundColor. Such colors get a fixed HSV triple
    // shared with createPrimaryTextColor; others keep their hue at saturation 0.3 and brightness
    // 0.8.
    if (hsbValues[1] <= 0.075f || hsbValues[2] <= 0.075f) {
      hsbValues[0] = 0.5351406f;
      hsbValues[1] = 0.85128206f;
      hsbValues[2] = 0.7647059f;
    } else {
      hsbValues[1] = .3f;
      hsbValues[2] = .8f;
    }

    float[] rgbComponents = Platform
      .getColorSpace()
      .hsvToRgb(hsbValues[0], hsbValues[1], hsbValues[2]);

    return new BCSColor(rgbComponents[0], rgbComponents[1], rgbComponents[2]);
  }

  public static BCSColor createPrimaryTextColor(ColorCount mostFrequentColor) {
    float[] hsbValues = Platform
      .getColorSpace()
      .rgbToHsv(
        (float) (mostFrequentColor.getRed() / 255),
        (float) (mostFrequentColor.getGreen() / 255),
        (float) (mostFrequentColor.getBlue() / 255)
      );

    // Other colors keep their hue at full saturation and brightness 0.6.
    if (hsbValues[1] <= 0.075f || hsbValues[2] <= 0.075f) {
      hsbValues[0] = 0.5351406f;
      hsbValues[1] = 0.85128206f;
      hsbValues[2] = 0.7647059f;
    } else {
      hsbValues[1] = 1f;
      hsbValues[2] = .6f;
    }

    float[] rgbComponents = Platform
      .getColorSpace()
      .hsvToRgb(hsbValues[0], hsbValues[1], hsbValues[2]);

    return new BCSColor(rgbComponents[0], rgbComponents[1], rgbComponents[2]);
  }

  public static int minPixelThreshold(int imageHeight) {
    return (int) (imageHeight * .01);
  }

  public static Result buildResult(List<ColorCount> colorList) {
    // Sorts the caller's list in place, most frequent first, via ColorCount.compareTo.
    Collections.sort(colorList);

    BCLog.COLOR_LOG.debug("ImageColors: beginning with set of size: ", colorList.size());

    List<BCSColor> mostFrequent = new ArrayList<>(4);

    ColorCount proposedColor = null;
    // Up to four colors are reported; the first, most frequent one drives all three derived
    // colors.
    for (int i = 0; i < Math.min(colorList.size(), 4); i++) {
      ColorCount colorCount = colorList.get(i);

      if (i == 0) {
        proposedColor = colorCount;
      }

      mostFrequent.add(new BCSColor(colorCount));
    }

    // Handle case where no colors are available.
    if (proposedColor == null) {
      // An empty list yields packed value 0, which decodes to black. Its brightness is 0, so every
      // create method takes its fallback branch, while mostFrequentColors stays empty.
      proposedColor = new ColorCount(0.0, 1);
    }

    BCLog.COLOR_LOG.debug("ImageColors: proposed color", proposedColor);

    BCSColor backgroundColor = createBackgroundColor(proposedColor);
    BCSColor mainTextColor = createPrimaryTextColor(proposedColor);
    BCSColor highlightColor = createHighlightColor(proposedColor);

    Result color = new Result();
    color.mostFrequentColors = mostFrequent;
    color.adjustedBackgroundColor = backgroundColor;
    color.adjustedPrimaryTextColor = mainTextColor;
    color.adjustedHighlightTextColor = highlightColor;

    BCLog.COLOR_LOG.debug("ImageColors: returning result", color);

    return color;
  }

  public static void extractAsync(
    final Object image,
    final int size,
    final ColorCallback callback
  ) {
    executor.execute(
      new Runnable() {
        @Override
        public void run() {
          // Extraction runs on the single background executor, one image at a time, and the
          // callback is posted to the platform dispatcher rather than called on that thread.
          final Result colors = extractColors(image, size);
          Platform.getDispatcher().post(
            new Runnable() {
              @Override
              public void run() {
                callback.onColorsReady(colors);
              }
            }
          );
        }
      }
    );
  }

  public static void extractAsyncDefault(Object image, ColorCallback callback) {
    extractAsync(image, defaultSize, callback);
  }

  public static Result defaultResult() {
    // Fixed grays built without any platform call, unlike buildResult on an empty list, which
    // derives its colors from black.
    Result d = new Result();
    d.mostFrequentColors = Collections.singletonList(new BCSColor(0.8, 0.8, 0.8));
    d.adjustedBackgroundColor = new BCSColor(0.8, 0.8, 0.8);
    d.adjustedPrimaryTextColor = new BCSColor(0.3, 0.3, 0.3);
    d.adjustedHighlightTextColor = new BCSColor(0.3, 0.3d, 0.3d);
    return d;
  }

  /**
   * Holds up to four most frequent colors plus the three derived colors; the getters return the
   * adjusted fields.
   */
  public static class Result {

    public List<BCSColor> mostFrequentColors;
    public BCSColor adjustedBackgroundColor;
    public BCSColor adjustedPrimaryTextColor;
    public BCSColor adjustedHighlightTextColor;

    public BCSColor getBackgroundColor() {
      return adjustedBackgroundColor;
    }

    public BCSColor getHighlightColor() {
      return adjustedHighlightTextColor;
    }

    public BCSColor getPrimaryTextColor() {
      return adjustedPrimaryTextColor;
    }

    public String toString() {
      return (
        "Result{mostFrequentColors = [" +
        StringUtils.join(",", mostFrequentColors) +
        "], " +
        "adjustedBackgroundColor = " +
        adjustedBackgroundColor +
        ", " +
        "adjustedPrimaryTextColor = " +
        adjustedPrimaryTextColor +
        ", " +
        "adjustedHighlightTextColor = " +
        adjustedHighlightTextColor +
        "}"
      );
    }
  }

  /**
   * Color whose channels are fractions of 255 when built from a ColorCount, or the given values
   * otherwise.
   */
  public static class BCSColor {

    public final double red;
    public final double green;
    public final double blue;

    public BCSColor(ColorCount mostFrequentColor) {
      // Converts 0..255 channels to fractions: 255 becomes 1.0 and 128 becomes about 0.502.
      this.red = mostFrequentColor.getRed() / 255;
      this.green = mostFrequentColor.getGreen() / 255;
      this.blue = mostFrequentColor.getBlue() / 255;
    }

    public BCSColor(double red, double green, double blue) {
      this.red = red;
      this.green = green;
      this.blue = blue;
    }

    public String toString() {
      return (
        "BCSColor{" +
        "red = " +
        red +
        ", green = " +
        green +
        ", blue = " +
        blue +
        '}'
      );
    }

    public double getBlue() {
      return blue;
    }

    public double getGreen() {
      return green;
    }

    public double getRed() {
      return red;
    }
  }
}
