package com.mivevex.shared.image;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.mivevex.shared.platform.Images;
import com.mivevex.shared.platform.Platform;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Locale;

/**
 * Contains information on how to cache/retrieve/render an image in the shared image loading system.
 */
public class ImageSpec {

    public final static int MAX_DIMENSION = 6016;

    @ObjectiveCName("roundedSquareId:size:cornerRadius:borderARGB:borderWidth:")
    public static @NonNull ImageSpec roundedSquare(
        @NonNull ImageId id,
        int width,
        float cornerRadius,
        int borderColor,
        float borderWidth) {
        // A zero radius with a fully transparent border (alpha byte zero) has nothing to draw, so
        // the plain square spec is returned and shares its cache entries; borderWidth is then
        // ignored.
        if (cornerRadius == 0 && (borderColor & 0xFF000000) == 0) {
            return new ImageSpec(id, new SquareThumbSize(width));
        }
        return new ImageSpec(id, new RoundedSquareThumbSize(width, cornerRadius, borderColor, borderWidth));
    }

    /**
     * Create an ImageSpec for a 4x3 thumbnail.
     * @param id The ImageId identifying the base image.
     * @param width The output width in pixels.
     * @param borderColor The constant color for the uncovered portion of the result image.
     * @param borderWidth Border width in pixels.
     */
    @ObjectiveCName("fourByThreeId:width:borderARGB:borderWidth:")
    public static @NonNull ImageSpec fourByThree(
        @NonNull ImageId id,
        int width,
        int borderColor,
        float borderWidth) {
        return new ImageSpec(id, new FourByThreeThumbSize(width, borderColor, borderWidth));
    }

    /**
     * Create an ImageSpec for an image in aspect-fill layout.
     * The resulting image will have the given aspect ratio, with the image scaled so that it always
     * fills the entire area.
     *
     * @param id The ImageId identifying the base image.
     * @param maxWidth The maximum output width in pixels.
     * @param maxHeight The maximum output height in pixels.
     * @param borderColor The constant color for the uncovered portion of the result image.
     * @param borderWidth Border width in pixels.
     */
    @ObjectiveCName("aspectFillId:maxWidth:maxHeight:borderARGB:borderWidth:")
    public static @NonNull ImageSpec aspectFill(
        @NonNull ImageId id,
        int maxWidth,
        int maxHeight,
        int borderColor,
        float borderWidth) {
        return new ImageSpec(id, new AspectFillSize(maxWidth, maxHeight, borderColor, borderWidth));
    }

    /**
     * Create an ImageSpec for a server-native image data, without any transformation.
     * @param id The ImageId identifying the base image.
     */
    @ObjectiveCName("serverOriginalId:")
    public static @NonNull ImageSpec serverOriginal(@NonNull ImageId id) {
        // Fetches the server's FORMAT_SCREEN rendition and passes it through unchanged.
        return new ImageSpec(id, new ServerOriginalSize(SizeSpec.FORMAT_SCREEN));
    }

    private final ImageId mId;
    private final SizeSpec mSize;

    @ObjectiveCName("initWithId:sizeSpec:")
    public ImageSpec(@NonNull ImageId id, SizeSpec size) {
        mId = id;
        mSize = size;
    }

    public ImageId getId() {
        return mId;
    }

    public SizeSpec getSize() {
        return mSize;
    }

    /**
     * Return a "raw" spec for the server format best matching the current spec,
     * which the fetching code can use to fetch from the server.
     */
    ImageSpec makeServerFormatSpec() {
        // The size becomes a ServerOriginalSize, so the fetched data is keyed and cached apart
        // from the transformed result, and transformOriginalImage returns it as is.
        return new ImageSpec(mId, new ServerOriginalSize(mSize.serverFormat()));
    }

    public String toString() {
        return "#<ImageSpec " + mId + " " + mSize + ">";
    }

    public boolean equals(Object obj) {
        if (obj instanceof ImageSpec) {
            ImageSpec other = (ImageSpec) obj;
            return mId.equals(other.mId) && mSize.equals(other.mSize);
        }
        return false;
    }

    public int hashCode() {
        // Derived from toString, not from the size's hashCode. Equal specs hash alike only while
        // every SizeSpec's toString prints each field its equals compares, and equal ImageIds
        // print alike.
        return toString().hashCode();
    }

    /**
     * Describes the output of an ImageSpec: which server format to fetch, which lower-resolution
     * formats to try, and how to transform the fetched image. ImageSpec equality and hashing go
     * through it, so implementations must compare by value.
     */
    public static interface SizeSpec {

        // Image server size codes.
        public final static int FORMAT_100     = 3;
        public final static int FORMAT_210     = 9;
        public final static int FORMAT_350     = 2;
        public final static int FORMAT_700     = 16;

        public final static int FORMAT_SCREEN  = 10;

        // Formats for covering a maximum rectangle without transform
        public final static int FORMAT_180_FIT    = 21;
        public final static int FORMAT_300_FIT    = 23;
        public final static int FORMAT_700_FIT    = 25;
        public final static int FORMAT_1024_FIT   = 20;

        // 4x3 image formats
        public final static int FORMAT_4x3_800    = 26;
        public final static int FORMAT_4x3_400    = 36;
        public final static int FORMAT_4x3_144    = 38;

        /**
         * Shared empty result meaning no lower-resolution formats. lowResolutionServerFormats may
         * also return null, so callers must treat both as none.
         */
        public final static int[] NO_FORMATS = new int[0];

        /**
         * Transform an image at the sized described by this object.
         */
        @NonNull Object transformOriginalImage(@NonNull Object image);

        /**
         * Return the image server format best matching this spec.
         */
        int serverFormat();

        /**
         * Return an array of server formats that are lower-resolution alternatives to serverFormat.
         */
        @Nullable int[] lowResolutionServerFormats();
    }

    /**
     * Resize a square image.
     * Returned image will be resized to note bigger than size x size.
     */
    public static class SquareThumbSize implements SizeSpec {

        /**
         * Ordered from larger to smaller.
         */
        private static final int[] LOW_RES = new int[] {
            SizeSpec.FORMAT_210, SizeSpec.FORMAT_100
        };

        public final int size;

        public SquareThumbSize(int size) {
            // Thrown unconditionally, not through assert, so the check holds even with assertions
            // disabled.
            if (size <= 0) {
                throw new AssertionError("size must be positive");
            }
            this.size = size;
        }

        public String toString() {
            return "square-" + size;
        }

        public boolean equals(Object o) {
            return (o instanceof SquareThumbSize) && o.getClass() == getClass() &&
                size == ((SquareThumbSize) o).size;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public @NonNull Object transformOriginalImage(@NonNull Object image) {
            return Platform.getImages().resizeImage(image, size, size);
        }

        /**
         * Picks the first threshold not below size, e.g. 150 gives FORMAT_210. Anything over 350
         * gets FORMAT_700.
         */
        public int serverFormat() {
            if (size <= 100) {
                return SizeSpec.FORMAT_100;
            } else if (size <= 210) {
                return SizeSpec.FORMAT_210;
            } else if (size <= 350) {
                return SizeSpec.FORMAT_350;
            } else {
                return SizeSpec.FORMAT_700;
            }
        }

        @Nullable
        public int[] lowResolutionServerFormats() {
            // Null only at 100 or less, where serverFormat already returns FORMAT_100.
            return size <= 100 ? null : LOW_RES;
        }
    }

    /**
     * Built by roundedSquare only when there is a radius or a visible border. hashCode is
     * inherited and calls this class's toString, so it covers the extra fields.
     */
    private static class RoundedSquareThumbSize extends SquareThumbSize {
        public final float cornerRadius;
        public final int borderARGB;
        public final float borderWidth;

        public RoundedSquareThumbSize(int size, float cornerRadius, int borderARGB, float borderWidth) {
            super(size);
            this.cornerRadius = cornerRadius;
            this.borderARGB = borderARGB;
            this.borderWidth = borderWidth;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof RoundedSquareThumbSize) &&
                size == ((RoundedSquareThumbSize) o).size &&
                cornerRadius == ((RoundedSquareThumbSize) o).cornerRadius &&
                borderARGB == ((RoundedSquareThumbSize) o).borderARGB &&
                borderWidth == ((RoundedSquareThumbSize) o).borderWidth;
        }

        @Override
        public String toString() {
            // Locale.US keeps '.' as the decimal separator on every device, so the string and the
            // hash built from it stay stable. Floats print to two decimals, so values closer than
            // 0.005 hash alike yet stay unequal.
            return String.format(Locale.US, "roundedsquare-%d-r%.2f-#%x-%.2f", size, cornerRadius, borderARGB, borderWidth);
        }

        @Override
        public @NonNull Object transformOriginalImage(@NonNull Object image) {
            return Platform.getImages().resizeImage(image, size, size, 0, 0, cornerRadius, borderARGB, borderWidth);
        }
    }

    /**
     * Resize to fill an exact image size, the original is scaled so the result is big enough that it may
     * have to be cropped.
     */
    private static class AspectFillSize implements SizeSpec {

        private static final int[] LOW_RES = new int[] {
            SizeSpec.FORMAT_300_FIT, SizeSpec.FORMAT_180_FIT
        };

        public final int width;
        public final int height;
        public final int borderARGB;
        public final float borderWidth;

        public AspectFillSize(int width, int height, int borderARGB, float borderWidth) {
            // Both sides must be positive; the aspect ratio divides by height.
            if (width <= 0 || height <= 0) {
                throw new AssertionError("width and height must be positive");
            }
            this.width = width;
            this.height = height;
            this.borderARGB = borderARGB;
            this.borderWidth = borderWidth;
        }

        public String toString() {
            return String.format(Locale.US, "aspectfill-%dx%d-#%x-%.2f", width, height, borderARGB, borderWidth);
        }

        public boolean equals(Object o) {
            return (o instanceof AspectFillSize) &&
                width == ((AspectFillSize) o).width &&
                height == ((AspectFillSize) o).height &&
                borderARGB == ((AspectFillSize) o).borderARGB &&
                borderWidth == ((AspectFillSize) o).borderWidth;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public @NonNull Object transformOriginalImage(@NonNull Object image) {
            Images images = Platform.getImages();
            Pair<Integer, Integer> originalDimensions = images.getImageSize(image);
            float targetAspectRatio = width / ((float) height);
            float originalAspectRatio = originalDimensions.first / (float)originalDimensions.second;

            float dimensionRatio;
            // Scale by the side that makes the image cover the target. E.g. target 300x200 (1.5)
            // and original 1000x500 (2.0): the original is wider, so scale by height, 200/500 =
            // 0.4, giving 400x200.
            if (targetAspectRatio < originalAspectRatio) {
                dimensionRatio = height / (float) originalDimensions.second;
            } else {
                dimensionRatio = width / (float) originalDimensions.first ;
            }
            int scaledWidth = (int) (originalDimensions.first * dimensionRatio);
            int scaledHeight = (int) (originalDimensions.second * dimensionRatio);
            // Negative when the scaled image overshoots, centring it so both edges are cropped
            // equally: (300 - 400) / 2 = -50.
            int xInset = (width - scaledWidth) / 2;
            int yInset = (height- scaledHeight) / 2;
            return images.resizeImage(image, width, height, xInset, yInset, 0, borderARGB, borderWidth);
        }

        /**
         * Chosen by width alone; height does not affect the format.
         */
        public int serverFormat() {
            if (width <= 180) {
                return SizeSpec.FORMAT_180_FIT;
            } else if (width <= 300) {
                return SizeSpec.FORMAT_300_FIT;
            } else if (width <= 700) {
                return SizeSpec.FORMAT_700_FIT;
            } else {
                return SizeSpec.FORMAT_1024_FIT;
            }
        }

        @Nullable
        public int[] lowResolutionServerFormats() {
            // Null when either side is 180 or less.
            return width <= 180 || height <= 180 ? null : LOW_RES;
        }
    }

    /**
     * 4:3 thumbnail whose height is derived from width.
     */
    private static class FourByThreeThumbSize implements SizeSpec {

        private static final int[] LOW_RES = new int[] {
            SizeSpec.FORMAT_4x3_400, SizeSpec.FORMAT_4x3_144
        };

        public final int width;
        public final int borderARGB;
        public final float borderWidth;

        public FourByThreeThumbSize(int width, int borderARGB, float borderWidth) {
            if (width <= 0) {
                throw new AssertionError("width must be positive");
            }
            this.width = width;
            this.borderARGB = borderARGB;
            this.borderWidth = borderWidth;
        }

        public String toString() {
            return String.format(java.util.Locale.US, "4x3thumb-%d-#%x-%.2f", width, borderARGB, borderWidth);
        }

        public int serverFormat() {
            // E.g. 300 falls in FORMAT_4x3_400; over 400 uses FORMAT_4x3_800.
            if (width <= 144) {
                return SizeSpec.FORMAT_4x3_144;
            } else if (width <= 400) {
                return SizeSpec.FORMAT_4x3_400;
            } else {
                return SizeSpec.FORMAT_4x3_800;
            }
        }

        @Nullable
        public int[] lowResolutionServerFormats() {
            return width <= 144 ? null : LOW_RES;
        }

        public @NonNull Object transformOriginalImage(@NonNull Object image) {
            // take smallest, aka width
            int smallest = width;
            // smallest needs to be multipied by 3 then divided by 4
            float nSmallest = (float) smallest * (float) 3;
            nSmallest = nSmallest / (float) 4;
            // Height is width * 3 / 4 rounded to nearest, e.g. width 250 gives 187.5, rounded to
            // 188.
            int smallestWidth = (int) Math.round(nSmallest);
            return Platform.getImages().resizeImage(image, width, smallestWidth, 0,0, 0, borderARGB, borderWidth);
        }

        public boolean equals(Object obj) {
            return (obj instanceof FourByThreeThumbSize) &&
                width == ((FourByThreeThumbSize) obj).width &&
                borderARGB == ((FourByThreeThumbSize) obj).borderARGB &&
                borderWidth == ((FourByThreeThumbSize) obj).borderWidth;
        }
    }

    /**
     * Leave the image untransformed, original server-provided format.
     */
    public static class ServerOriginalSize implements SizeSpec {

        /**
         * True for exactly the formats in the LOW_RES arrays above. FORMAT_350, FORMAT_700,
         * FORMAT_SCREEN and the larger fit and 4x3 formats count as full resolution.
         */
        public static boolean formatIsLowResolution(int format) {
            return
                format == FORMAT_100 ||
                format == FORMAT_210 ||
                format == FORMAT_180_FIT ||
                format == FORMAT_300_FIT ||
                format == FORMAT_4x3_144 ||
                format == FORMAT_4x3_400;
        }

        public final int format;

        /**
         * Any int is accepted; the value is not checked against the known format codes.
         */
        public ServerOriginalSize(int format) {
            this.format = format;
        }

        public String toString() {
            return "original-" + format;
        }

        public boolean equals(Object o) {
            return (o instanceof ServerOriginalSize) &&
                format == ((ServerOriginalSize) o).format;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public @NonNull Object transformOriginalImage(@NonNull Object image) {
            // Returns the same object; no copy is made.
            return image;
        }

        public int serverFormat() {
            return format;
        }

        @Nullable
        public int[] lowResolutionServerFormats() {
            // Empty, not null, so a raw server spec never offers fallbacks.
            return SizeSpec.NO_FORMATS;
        }
    }
}
