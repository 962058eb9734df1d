/*
 * Serializable base that holds a package's id, title and image ids. Its static helpers treat an
 * array of packages as one flat run of images and map between image ids, flat image positions and
 * package indexes.
 */
package com.mivevex.android.model.tralbuminfo;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageDetailsLite implements Serializable {
    private final long mId;
    private final String mTitle;
    private final long[] mImageIds;

    /**
     * Reads the title and the "image_ids" array; a missing array gives zero images.
     */
    public PackageDetailsLite(long id, JSONObject raw) {
        mId = id;
        mTitle = raw.optString("title");

        JSONArray imageIds = raw.optJSONArray("image_ids");
        mImageIds = new long[imageIds == null ? 0 : imageIds.length()];
        for (int i = 0; i < mImageIds.length; i++) {
            mImageIds[i] = imageIds.optLong(i);
        }
    }

    public PackageDetailsLite(long id, String title, long[] imageids) {
        mId = id;
        mTitle = title;
        mImageIds = imageids;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() { return mTitle; }

    public long[] getImageIds() {
        return mImageIds;
    }

    /**
     * Scans packages in array order and returns the first whose images contain the id, or null
     * when none does.
     */
    public static PackageDetailsLite getPackageByImageId(long imageId, PackageDetailsLite[] packages) {
        for (int i = 0; i < packages.length; i++) {
            long[] imageids = packages[i].getImageIds();
            for (int j = 0; j < imageids.length; j++) {
                if (imageids[j] == imageId) {
                    return packages[i];
                }
            }
        }

        return null;
    }

    /**
     * Works in two passes: the first sums the image counts to size the result, and the second
     * copies each package's ids in order, so flat position k matches what
     * getPackageIndexByImageIndex expects.
     */
    public static long[] flattenImageIds(PackageDetailsLite[] packages) {
        int count = 0;
        for (int i = 0; i < packages.length; i++) {
            count += packages[i].getImageIds().length;
        }

        long[] result = new long[count];
        int index = 0;
        for (int i = 0; i < packages.length; i++) {
            long[] packageImages = packages[i].getImageIds();
            for (int j = 0; j < packageImages.length; j++) {
                result[index++] = packageImages[j];
            }
        }

        return result;
    }

    /**
     * Walks the packages while keeping a running total of earlier images. With packages of 2 and 3
     * images, position 3 fails the first package (2 > 3 is false), the total becomes 2, and the
     * second package matches (3 + 2 > 3), giving 1. A position past the end returns 0.
     */
    public static int getPackageIndexByImageIndex(int imagePosition, PackageDetailsLite[] packages) {
        int position = 0;
        for (int i = 0; i < packages.length; i++) {
            long[] imageids = packages[i].getImageIds();
            if (imageids.length + position > imagePosition) {
                return i;
            } else {
                position += imageids.length;
            }
        }

        return 0;
    }

    /**
     * A miss returns 0, the same value as a match in the first package.
     */
    public static int getPackageIndexByImageId(long imageId, PackageDetailsLite[] packages) {
        for (int i = 0; i < packages.length; i++) {
            long[] imageids = packages[i].getImageIds();
            for (int j = 0; j < imageids.length; j++) {
                if (imageids[j] == imageId) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Returns the image's index within its own package, not within the flat list; a miss also
     * returns 0.
     */
    public static int getPackageImageIndexByImageId(long imageId, PackageDetailsLite[] packages) {
        for (int i = 0; i < packages.length; i++) {
            long[] imageids = packages[i].getImageIds();
            for (int j = 0; j < imageids.length; j++) {
                if (imageids[j] == imageId) {
                    return j;
                }
            }
        }

        return 0;
    }
}
