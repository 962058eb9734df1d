/*
 * Lists the host's size variants as id, width and height, and picks one for a requested size.
 * bestFormat sorts a list from largest to smallest and walks down to the smallest variant that
 * still covers the request. It then takes the next smaller one instead if that one is nearer.
 */
package com.mivevex.android.network.model;

import com.bumptech.glide.request.target.Target;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

enum ImageFormat {
    // fan
    FORMAT_ORIGINAL(1, 2000, 2000),
    FORMAT_SCREEN(10, 1200, 1200),
    FORMAT_700(16, 700, 700),
    FORMAT_350(2, 350, 350),
    FORMAT_210(9, 210, 210),
    FORMAT_100(3, 100, 100),

    // band
    FORMAT_1024_FIT(20, 1024, 1024),
    FORMAT_700_FIT(25, 700, 700),
    FORMAT_300_FIT(23, 300, 300),
    FORMAT_180_FIT(21, 180, 180),

    // merch
    FORMAT_4X3_400(36, 400, 300),
    FORMAT_4X3_144(38, 144, 108),

    // mobile
    FORMAT_MOBILE_FAN_BANNER_XXXHDPI(203, 1125, 420),
    FORMAT_MOBILE_FAN_BANNER_XXHDPI(204, 960, 360),
    FORMAT_MOBILE_FAN_BANNER_XHDPI(205, 640, 240),
    FORMAT_MOBILE_FAN_BANNER_HDPI(206, 480, 180),
    FORMAT_MOBILE_FAN_BANNER_MDPI(207, 320, 120);

    ImageFormat(int id, int width, int height) {
        mId = id;
        mWidth = width;
        mHeight = height;
    }

    public int getId() {
        return mId;
    }

    /**
     * Orders by width descending, then by height descending.
     */
    private static class ImageFormatComparator implements Comparator<ImageFormat> {

        @Override
        public int compare(ImageFormat lhs, ImageFormat rhs) {
            return rhs.mWidth - lhs.mWidth == 0 ? rhs.mHeight - lhs.mHeight : rhs.mWidth - lhs.mWidth;
        }

    }

    /**
     * If even the largest is smaller on either side, it is returned, and a list that all covers
     * the request yields its smallest. Ties in squared distance go to the smaller format. With the
     * band list and 200 by 200, FORMAT_300_FIT covers but FORMAT_180_FIT does not; their distances
     * are 20000 and 800, so FORMAT_180_FIT wins. The list must be non-empty and is reordered.
     */
    public static ImageFormat bestFormat(List<ImageFormat> formats, int width, int height) {
        Collections.sort(formats, new ImageFormatComparator());
        ImageFormat best = formats.get(0);
        // When both sides are SIZE_ORIGINAL, the largest format is returned.
        if (width == Target.SIZE_ORIGINAL && height == Target.SIZE_ORIGINAL) {
            best = formats.get(0);
        } else if (best.mWidth >= width && best.mHeight >= height) {
            int len = formats.size();
            for (int i = 1; i < len; ++i) {
                ImageFormat curr = formats.get(i);
                if (curr.mWidth < width || curr.mHeight < height) {
                    int bestDiff = (best.mWidth - width) * (best.mWidth - width) + (best.mHeight - height) * (best.mHeight - height);
                    int currDiff = (curr.mWidth - width) * (curr.mWidth - width) + (curr.mHeight - height) * (curr.mHeight - height);
                    best = bestDiff < currDiff ? best : curr;
                    break;
                }
                best = curr;
            }
        }
        return best;
    }

    private final int mId;
    private final int mWidth;
    private final int mHeight;
}
