package app.pool;

import android.graphics.Bitmap;

/**
 * A helper interface to strategize storing, retrieving, and removing bitmaps.
 */
public interface BitmapPoolStrategy {

  void put(Bitmap bitmap);

  Bitmap get(int width, int height, Bitmap.Config config);

  /**
   * getKey describes a requested size and config, and getBitmapKey describes an existing bitmap.
   */
  String getKey(int width, int height, Bitmap.Config config);

  int getSize(Bitmap bitmap);

  String getBitmapKey(Bitmap bitmap);

  Bitmap removeLast();

}
