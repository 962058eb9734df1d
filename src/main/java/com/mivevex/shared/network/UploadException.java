package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.mivevex.shared.platform.Images;
import com.mivevex.shared.platform.Platform;

/**
 * This class actually represents several more detailed subclasses, each
 * explaining why a given upload was rejected.  The reason and details are available via
 * instanceof comparisons and getters on this class' subclasses.
 */
public class UploadException extends Exception {

  /**
   * The text comes from the platform Localization, which receives this exception and reads the
   * subclass getters. Platform must be initialized before this is called.
   */
  @Override
  public String getLocalizedMessage() {
    return Platform.getLocalization().getLocalizedUploadExceptionMessage(this);
  }

  /**
   * Verify that an image is large enough for upload.
   * @param image Platform-specific image reference.
   * @param requiredWidth Minimum pixel width for acceptance.
   * @param requiredHeight Minimum pixel height for acceptance.
   * @throws UploadException if the image doesn't meet size requirements.
   */
  public static void validateImageDimensions(@NonNull Object image,
                                             int requiredWidth, int requiredHeight)
      throws UploadException {

    // Each dimension is checked separately, and a size equal to the minimum passes. For a
    // 1400x1400 minimum, a 1500x1200 image fails on height alone.
    Images platform = Platform.getImages();
    Pair<Integer, Integer> size = platform.getImageSize(image);
    int width = size.first;
    int height = size.second;
    if (width < requiredWidth || height < requiredHeight) {
      throw new ImageDimensionsTooSmall(requiredWidth, requiredHeight, width, height);
    }
  }

  /**
   * Exception indicating an image being uploaded doesn't meet minimum size requirements.
   */
  public static class ImageDimensionsTooSmall extends UploadException {
    private final int mMinWidth;
    private final int mMinHeight;
    private final int mImageWidth;
    private final int mImageHeight;

    ImageDimensionsTooSmall(int minWidth, int minHeight, int imageWidth, int imageHeight) {
      mMinWidth = minWidth;
      mMinHeight = minHeight;
      mImageWidth = imageWidth;
      mImageHeight = imageHeight;
    }

    public int getMinWidth() {
      return mMinWidth;
    }

    public int getMinHeight() {
      return mMinHeight;
    }

    public int getImageWidth() {
      return mImageWidth;
    }

    public int getImageHeight() {
      return mImageHeight;
    }
  }

  /**
   * Exception indicating file size being uploaded exceeds maximum file size allowed.
   */
  public static class FileTooBig extends UploadException {
    private final int mMaxSize;
    private final int mFileSize;

    /**
     * Sizes are ints, so neither value can go above Integer.MAX_VALUE (about 2 GB).
     */
    public FileTooBig(int maxSize, int size) {
      mMaxSize = maxSize;
      mFileSize = size;
    }

    public int getMaxSize() {
      return mMaxSize;
    }

    public int getFileSize() {
      return mFileSize;
    }
  }
}
