/*
 * Holds a color packed in decimal digits as red*1000000 + green*1000 + blue together with a count.
 * It decodes each channel from that packing, orders instances by count from largest to smallest,
 * and classifies near-white, near-black and low-spread gray colors.
 */
package app.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ColorCount implements Comparable<ColorCount> {

  /**
   * Example: 255128064 decodes to red 255, green 128, blue 64.
   */
  public double packedRgb;
  public int count;

  public ColorCount(double rgb, int count) {
    this.packedRgb = rgb;
    this.count = count;
  }

  public double getBlue() {
    return packedRgb % 1000;
  }

  @Override
  public int compareTo(ColorCount another) {
    // The arguments are reversed so that a sort puts the largest count first.
    return Integer.compare(another.count, count);
  }

  public double getGreen() {
    return Math.floor(packedRgb / 1000) % 1000;
  }

  public boolean isBlackOrWhite() {
    return (
      (getRed() > 220 && getGreen() > 220 && getBlue() > 220) ||
      (getRed() < 23 && getGreen() < 23 && getBlue() < 23)
    );
  }

  public boolean isNeutral() {
    return isBlackOrWhite() || isGrayish();
  }

  public boolean isGrayish() {
    ArrayList colors = new ArrayList(
      Arrays.asList(getRed(), getGreen(), getBlue())
    );
    double maxValue = (Double) Collections.max(colors);
    double minValue = (Double) Collections.min(colors);
    // Example: (120, 130, 135) spans 15 and counts as grayish, while (100, 130, 135) spans 35 and
    // does not.
    return maxValue - minValue < 20;
  }

  public double getRed() {
    return Math.floor(packedRgb / 1000000) % 1000000;
  }

  public String toString() {
    return (
      "ColorCount{red = " +
      getRed() +
      ", green = " +
      getGreen() +
      ", blue = " +
      getBlue() +
      ", count = " +
      count +
      ", rgb(" +
      (int) getRed() +
      "," +
      (int) getGreen() +
      "," +
      (int) getBlue() +
      ") }"
    );
  }
}
