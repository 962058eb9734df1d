package com.mivevex.shared.platform;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Pair;

import com.google.j2objc.annotations.ObjectiveCName;

import java.io.File;
import java.io.OutputStream;

/**
 * Image references are opaque platform objects. Only pass objects returned by decodeImageFromFile
 * or resizeImage back into these methods.
 */
public interface Images {

  /**
   * @param imageFile file containing a platform-dependent image.
   * @return unspecified reference to a platform-dependent image.
   */
  @Nullable
  @ObjectiveCName("decodeImageFromFile:")
  @WorkerThread
  Object decodeImageFromFile(@NonNull File imageFile);

  /**
   * Write a JPEG representation of a given image reference to given stream.
   *
   * @param image object reference from {@link #decodeImageFromFile(File)} or
   *              {@link #resizeImage(Object, int, int)}.
   * @param outputStream stream where we encode image data.
   * @param quality JPEG quality as a number from 0.0 (worst) to 1.0 (least possible compression).
   * @return true if we wrote JPEG data to stream.
   */
  @ObjectiveCName("encodeImage:toJpegStream:quality:")
  @WorkerThread
  boolean encodeJpegToStream(@NonNull Object image,
                             @NonNull OutputStream outputStream,
                             float quality);

  /**
   * first is the width and second is the height, which is how
   * UploadException.validateImageDimensions reads them.
   */
  @ObjectiveCName("getImageSize:")
  @NonNull
  Pair<Integer, Integer> getImageSize(@NonNull Object image);

  /**
   * Get new image data scaled to specified dimensions.  If new dimensions do not match original
   * dimensions, the new image will be scaled resulting in changed aspect ratio.
   *
   * @param originalImage reference to original image.
   * @param requiredWidth desired width for scaled image.
   * @param requiredHeight desired height for scaled image.
   * @return reference to platform-dependent image of new dimensions.
   */
  @ObjectiveCName("resizeImage:width:height:")
  @NonNull
  Object resizeImage(@NonNull Object originalImage,
                             final int requiredWidth,
                             final int requiredHeight);

  /**
   * Get new image data scaled as if using {@link #resizeImage(Object, int, int)}, but carve a
   * given amount of empty space before doing so, potentally scaling the image more than is
   * necessary to fill final dimensions.
   *
   * @param originalImage reference to original image to use for scaling.
   * @param requiredWidth desired width for scaled image.
   * @param requiredHeight desired height for scaled image.
   * @param insetX number of pixels to reduce originalWidth when scaling (0 = no width impact).
   * @param insetY number of pixels to reduce originalHeight when scaling (0 = no height impact).
   * @param cornerRadius radius to be applied to corners (0 = square corners).
   * @param borderColor if borderWidth is non-zero, apply a border of this ARGB color.
   * @param borderWidth non-zero width of border to paint around image (0 = no border).
   * @return reference to image with given dimensions and changes.
   */
  @ObjectiveCName("resizeImage:width:height:insetHorizontal:insetVertical:cornerRadius:borderARGB:borderWidth:")
  @NonNull
  Object resizeImage(@NonNull Object originalImage,
                             final int requiredWidth,
                             final int requiredHeight,
                             final int insetX,
                             final int insetY,
                             float cornerRadius,
                             final int borderColor,
                             final float borderWidth);

}
