/*
 * Holds a package's id, title and image ids, and offers static lookups over an array of packages
 * as if their images formed one list in package order. flattenImageIds builds that list, and the
 * other static methods map an image id, or a position in that list, back to a package, its index,
 * or the image's index within its package.
 */
package com.mivevex.android.talrevia.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable data representation of an album package. Holds only the id, title and image ids,
 * not the rest of the data that the full PackageDetails model contains.
 */
public class PackageDetailsLite implements Serializable {

    private final long mId;
    private final String mTitle;
    private final long[] mImageIds;
    
    /**
     * A missing "image_ids" array yields an empty id array.
     */
    public PackageDetailsLite(long id, JSONObject obj) {
        mId = id;
        mTitle = obj.optString("title");
        JSONArray imageIds = obj.optJSONArray("image_ids");
        mImageIds = new long[imageIds == null ? 0 : imageIds.length()];
        for (int i = 0; i < mImageIds.length; i++) {
            mImageIds[i] = imageIds.optLong(i);
        }
    }
    
    /**
     * The given array is stored as is, not copied, so later changes to it show through
     * getImageIds.
     */
    public PackageDetailsLite(long id, String title, long[] imageIds) {
        mId = id;
        mTitle = title;
        mImageIds = imageIds;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long[] getImageIds() {
        return mImageIds;
    }

    /**
     * For the input array of packages, returns the array of all image ids for any of those packages,
     * in the order given.
     */
    public static long[] flattenImageIds(PackageDetailsLite[] packages) {
        // The first pass sizes the result exactly, so the second pass fills it without growing it.
        int total = 0;
        for (PackageDetailsLite p : packages) {
            total += p.getImageIds().length;
        }
        long[] result = new long[total];
        int resultIndex = 0;
        for (PackageDetailsLite p : packages) {
            for (long id : p.getImageIds()) {
                result[resultIndex] = id;
                resultIndex++;
            }
        }
        return result;
    }

    /**
     * Find the package entry by the image id.
     */
    public static PackageDetailsLite getPackageByImageId(long imageId, PackageDetailsLite[] packages) {
        for (PackageDetailsLite p : packages) {
            for (long id : p.getImageIds()) {
                if (id == imageId) {
                    return p;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the image's index inside the first package that holds the id, not its position in
     * the flattened list; an id found nowhere also returns 0, which looks the same as the first
     * image.
     */
    public static int getPackageImageIndexByImageId(long imageId, PackageDetailsLite[] packages) {
        for (PackageDetailsLite p : packages) {
            long[] ids = p.getImageIds();
            for (int i = 0; i < p.getImageIds().length; i++) {
                if (ids[i] == imageId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * An id found in no package returns 0, the same as a match in the first package.
     */
    public static int getPackageIndexByImageId(long imageId, PackageDetailsLite[] packages) {
        for (int i = 0; i < packages.length; i++) {
            PackageDetailsLite p = packages[i];
            for (long id : p.getImageIds()) {
                if (id == imageId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Walks a running image count until it passes the index. For example, image counts [2, 3] and
     * index 3: 0+2 > 3 fails, the count becomes 2, then 2+3 > 3 gives package 1. An index past the
     * last image returns 0.
     */
    public static int getPackageIndexByImageIndex(int index, PackageDetailsLite[] packages) {
        int imageCount = 0;
        for (int i = 0; i < packages.length; i++) {
            PackageDetailsLite p = packages[i];
            if (imageCount + p.getImageIds().length > index) {
                return i;
            } else {
                imageCount += p.getImageIds().length;
            }
        }
        return 0;
    }
}
