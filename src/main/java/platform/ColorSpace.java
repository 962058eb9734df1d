package platform;

/**
 * Colour conversions of the platform. Components and hue run from 0 to 1.
 */
public interface ColorSpace {

    float[] rgbToHsv(float r, float g, float b);

    float[] hsvToRgb(float h, float s, float v);
}
