package com.mivevex.android.imager.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each constant pairs the number written into the image URL with a nominal width and height.
 * bestFormat compares those against the requested size.
 */
enum ImageFormat {

    FORMAT_ORIGINAL(1, 2000, 2000),
    FORMAT_SCREEN(10, 1200, 1200),
    FORMAT_700(16, 700, 700),
    FORMAT_350(2, 350, 350),
    FORMAT_210(9, 210, 210),
    FORMAT_100(3, 100, 100),

    FORMAT_1024_FIT(20, 1024, 1024),
    FORMAT_700_FIT(25, 700, 700),
    FORMAT_300_FIT(23, 300, 300),
    FORMAT_180_FIT(21, 180, 180),

    FORMAT_4X3_400(36, 400, 300),
    FORMAT_4X3_144(38, 144, 108),

    FORMAT_MOBILE_FAN_BANNER_XXXHDPI(200, 1125, 420),
    FORMAT_MOBILE_FAN_BANNER_XXHDPI(204, 960, 360),
    FORMAT_MOBILE_FAN_BANNER_XHDPI(205, 640, 240),
    FORMAT_MOBILE_FAN_BANNER_HDPI(206, 480, 180),
    FORMAT_MOBILE_FAN_BANNER_MDPI(207, 320, 120);

    private final int mId;

    private final int mWidth;
    private final int mHeight;

    ImageFormat(int id, int width, int height) {
        mId = id;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Returns the smallest format at least as big as the request, or the next smaller one when
     * that is closer. Sorts the caller's list in place and needs it non-empty. Example: band
     * formats, 400x400: 700_FIT fits, 300_FIT does not. Squared distances are 180000 and 20000, so
     * 300_FIT wins.
     */
    public static ImageFormat bestFormat(List<ImageFormat> formats, int width, int height) {
        // Sorts the format list from largest to smallest image dimensions
        Collections.sort(formats, new ImageFormatComparator());

        ImageFormat bestFormatSoFar = formats.get(0);
        if (width == Integer.MIN_VALUE && height == Integer.MIN_VALUE) {
            // No size constraint, the original size is asked for: take the largest one
            return formats.get(0);
        } else if (bestFormatSoFar.mWidth >= width && bestFormatSoFar.mHeight >= height) {
            // Largest format meets the requested dimensions, look for the smallest one that still does
            int len = formats.size();
            for (int i = 1; i < len; i++) {
                ImageFormat testFormat = formats.get(i);
                if (testFormat.mWidth >= width && testFormat.mHeight >= height) {
                    // Test format meets dimensions, chooses it
                    bestFormatSoFar = testFormat;
                } else {
                    // Test format doesn't meet dimensions, choses previous or current, depending on pixel-distance
                    if ((bestFormatSoFar.mWidth - width) * (bestFormatSoFar.mWidth - width) +
                            (bestFormatSoFar.mHeight - height) * (bestFormatSoFar.mHeight - height) <
                            (testFormat.mWidth - width) * (testFormat.mWidth - width) +
                            (testFormat.mHeight - height) * (testFormat.mHeight - height)) {
                        // On equal distance the comparison is false, so the smaller testFormat is
                        // chosen.
                        return bestFormatSoFar;
                    } else {
                        return testFormat;
                    }
                }
            }
        }

        // Either even the largest format is too small, or the smallest format still fits
        return bestFormatSoFar;
    }

    public int getId() {
        return mId;
    }

    public static class ImageFormatComparator implements Comparator<ImageFormat> {
        private ImageFormatComparator() {
        }

        @Override
        public int compare(ImageFormat lhs, ImageFormat rhs) {
            // Width descending, then height descending for equal widths. Dimensions are small
            // positive values, so the subtraction cannot overflow. Equal formats keep their order
            // because Collections.sort is stable.
            return (lhs.mWidth - rhs.mWidth == 0) ? rhs.mHeight - lhs.mHeight : rhs.mWidth - lhs.mWidth;
        }
    }
}
