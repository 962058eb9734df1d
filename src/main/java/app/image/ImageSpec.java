package app.image;

import android.util.Pair;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;

/**
 * ImageSpec wraps an ImageId with options describing the desired transformations for the image.
 */
public class ImageSpec {
    /** extra factor applied when computing scaled sizes */
    private static float scale = 1.0f;

    private final ImageId imageId;
    private final Format format;

    /**
     * Formats capture the end of the image loading pipeline after the image has been
     * retrieved and decoded.
     */
    public interface Format {
        /**
         * empty array for formats without hi-res sizes
         */
        public static final int[] NO_SIZES = {};

        /**
         * Transform (scale, etc.) what was returned from the network into what
         * will get put in the cache.
         */
        Object transform(Object original);

        /**
         * Format code representing what the image "looks like" now.
         * E.g. 2 for square-350
         */
        int getFormatCode();

        /**
         * Sizes the pre-cacher should look for and scale down from.
         */
        int[] getHiResSizes();

        /**
         * Adapts a cached image to this format.
         */
        Object encode(Object transformed);

        /**
         * Hi-res version of this image to precache.
         * return 0 if there is no hi-res version.
         */
        int getHiResFormat();
    }

    /**
     * Format that leaves the image untransformed.
     */
    public static class OriginalFormat implements Format {
        /**
         * This value is also the format code, e.g. new OriginalFormat(16) reports code 16.
         */
        private final int size;

        public static boolean isSupportedFormat(int code) {
            switch (code) {
                case 3:   // square-100 (thumb)
                case 9:   // square-210
                case 21:
                case 23:
                case 38:
                case 36:
                    return true;
                default:
                    return false;
            }
        }

        public OriginalFormat(int size) {
            this.size = size;
        }

        public Object transform(Object original) {
            return original;
        }

        public int getFormatCode() {
            return size;
        }

        public int[] getHiResSizes() {
            return Format.NO_SIZES;
        }

        public Object encode(Object transformed) {
            return transformed;
        }

        /** no hi-res version to precache */
        public int getHiResFormat() {
            return 0;
        }

        public boolean equals(Object other) {
            return ((other instanceof OriginalFormat) && this.size == ((OriginalFormat)other).size);
        }

        @Override
        public int hashCode() {
            // Derived from toString, which encodes size, so equal formats hash equally.
            return toString().hashCode();
        }

        public String toString() {
            return "original-" + size;
        }
    }

    public static class SquareFormat implements Format {
        /**
         * Codes handed to OriginalFormat when looking for a cached larger image, tried in this
         * order.
         */
        private static final int[] hiResSizes = {9, 3};
        private final int size;

        public SquareFormat(int size) {
            if (size <= 0) {
                throw new AssertionError("size must be positive");
            }
            this.size = size;
        }

        public Object transform(Object original) {
            Pair<Integer, Integer> dims = Platform.getImageProcessor().getDimensions(original);
            switch (getFormatCode()) {
                case 3:  // square-100 (thumb)
                    if (dims.first != 100) {
                        return Platform.getImageProcessor().scale(original, 100, 100);
                    }
                    break;
                case 9:  // square-210
                    if (dims.first != 210) {
                        return Platform.getImageProcessor().scale(original, 210, 210);
                    }
                    break;
                case 2:  // square-350
                    if (dims.first != 350) {
                        return Platform.getImageProcessor().scale(original, 350, 350);
                    }
                    break;
                case 16: // square-700
                    if (dims.first != 700) {
                        original = Platform.getImageProcessor().scale(original, 700, 700);
                    }
                    break;
                default:
                    // other formats are left as they are
                    break;
            }
            return original;
        }

        public int getFormatCode() {
            // Uses the display-scaled size. For example, size 100 at display scale 1 scales to 200
            // and gives 9, while at display scale 2 it stays 100 and gives 3. Bounds are
            // inclusive.
            Pair<Integer, Integer> scaledSize = computeScaledSize(size, size);
            if (scaledSize.first <= 100) {
                // thumb
                return 3;
            } else if (scaledSize.first <= 210) {
                return 9;
            } else if (scaledSize.first <= 350) {
                return 2;
            } else {
                return 16;
            }
        }

        public int[] getHiResSizes() {
            // Compares the raw size, not the scaled one used by getFormatCode. Returns null rather
            // than NO_SIZES; ImageRequest checks for null.
            if (size <= 100) {
                // no hi-res fetch for thumb-size images
                return null;
            }
            return hiResSizes;
        }

        public Object encode(Object transformed) {
            // Resizes to the raw size, not the display-scaled one.
            return Platform.getImageProcessor().scale(transformed, size, size);
        }

        public int getHiResFormat() {
            // 16 is the largest code here. Every smaller one upgrades to it, and 16 itself has
            // nothing to upgrade to.
            return this.getFormatCode() != 16 ? 16 : 0;
        }

        public boolean equals(Object other) {
            return ((other instanceof SquareFormat) && this.size == ((SquareFormat)other).size);
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return "square-" + size;
        }
    }

    /**
     * Returns an ImageSpec for the passed cache ID.
     */
    public static ImageSpec forImageId(ImageId imageId) {
        return new ImageSpec(imageId, new OriginalFormat(10));
    }

    public static Pair<Integer, Integer> computeScaledSize(int width, int height) {
        float pxScale = Platform.getImageProcessor().getDensity();
        // Displays below scale 1 count as 1, so realScale never exceeds 2 * scale.
        pxScale = (pxScale < 1) ? 1 : pxScale;
        // With scale 1 and display scale 3, realScale is 2/3, so 90 becomes round(60.0) = 60.
        float realScale = scale * 2.0f / pxScale;
        return new Pair<>(Math.round(width * realScale), Math.round(height * realScale));
    }

    public ImageSpec(ImageId imageId, Format format) {
        this.imageId = imageId;
        this.format = format;
    }

    public ImageId getImageId() {
        return imageId;
    }

    public Format getFormat() {
        return format;
    }

    public ImageSpec asOriginal() {
        // Keeps the format code but drops the transform. For SquareFormat the code depends on the
        // display scale at call time.
        return new ImageSpec(imageId, new OriginalFormat(this.format.getFormatCode()));
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ImageSpec) &&
            this.imageId.equals(((ImageSpec)other).imageId) &&
            this.format.equals(((ImageSpec)other).format);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return "#<ImageSpec " + imageId + " " + format + ">";
    }

    /**
     * Fills width x height, scaled so that it covers the size and cropped evenly.
     */
    public static ImageSpec aspectFill(ImageId imageId, int width, int height, int borderARGB, float borderWidth) {
        int code = width <= 180 ? 21 : width <= 300 ? 23 : width <= 700 ? 25 : 20;
        int[] hiRes = width <= 180 || height <= 180 ? null : new int[] {23, 21};
        return new ImageSpec(imageId, new ResizedFormat("aspectfill", code, hiRes, width, height, true, 0, borderARGB, borderWidth));
    }

    /**
     * A square; with no radius and a fully transparent border it is the plain SquareFormat.
     */
    public static ImageSpec roundedSquare(ImageId imageId, int size, float cornerRadius, int borderARGB, float borderWidth) {
        SquareFormat square = new SquareFormat(size);
        if (cornerRadius == 0 && (borderARGB >>> 24) == 0) {
            return new ImageSpec(imageId, square);
        }
        return new ImageSpec(imageId, new ResizedFormat("roundedsquare", square.getFormatCode(), square.getHiResSizes(),
                size, size, false, cornerRadius, borderARGB, borderWidth));
    }

    /**
     * A 4:3 thumbnail; the height is width * 3 / 4, rounded.
     */
    public static ImageSpec fourByThree(ImageId imageId, int width, int borderARGB, float borderWidth) {
        int code = width <= 144 ? 38 : width <= 400 ? 36 : 26;
        int[] hiRes = width <= 144 ? null : new int[] {36, 38};
        return new ImageSpec(imageId, new ResizedFormat("4x3thumb", code, hiRes, width, Math.round(width * 3f / 4f), false, 0, borderARGB, borderWidth));
    }

    /**
     * Resized to an exact size (filled and cropped, or stretched), with rounded corners and a
     * border when they are given.
     */
    public static class ResizedFormat implements Format {
        private final String name;
        private final int code;
        private final int[] hiResSizes;
        private final int width;
        private final int height;
        private final boolean fill;
        private final float cornerRadius;
        private final int borderARGB;
        private final float borderWidth;

        public ResizedFormat(String name, int code, int[] hiResSizes, int width, int height, boolean fill, float cornerRadius, int borderARGB, float borderWidth) {
            if (width <= 0 || height <= 0) {
                throw new AssertionError("width and height must be positive");
            }
            this.name = name;
            this.code = code;
            this.hiResSizes = hiResSizes;
            this.width = width;
            this.height = height;
            this.fill = fill;
            this.cornerRadius = cornerRadius;
            this.borderARGB = borderARGB;
            this.borderWidth = borderWidth;
        }

        public Object transform(Object original) {
            int insetX = 0;
            int insetY = 0;
            if (fill) {
                Pair<Integer, Integer> dims = Platform.getImageProcessor().getDimensions(original);
                // Scales by the side that makes the image cover the size; the other side overshoots.
                float ratio = (float) width / height < (float) dims.first / dims.second
                        ? height / (float) dims.second : width / (float) dims.first;
                insetX = (width - (int) (dims.first * ratio)) / 2;
                insetY = (height - (int) (dims.second * ratio)) / 2;
            }
            return Platform.getImageProcessor().resizeImage(original, width, height, insetX, insetY, cornerRadius, borderARGB, borderWidth);
        }

        public int getFormatCode() {
            return code;
        }

        public int[] getHiResSizes() {
            return hiResSizes;
        }

        public Object encode(Object transformed) {
            return transform(transformed);
        }

        public int getHiResFormat() {
            return 0;
        }

        public boolean equals(Object other) {
            return (other instanceof ResizedFormat) && toString().equals(other.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return name + "-" + width + "x" + height + "-r" + cornerRadius + "-#" + Integer.toHexString(borderARGB) + "-" + borderWidth;
        }
    }
}
