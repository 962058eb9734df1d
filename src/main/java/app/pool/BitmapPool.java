/*
 * Declares a pool that takes bitmaps back and returns ones matching a size and config.
 */
package app.pool;

import android.graphics.Bitmap;

public interface BitmapPool {

  boolean put(Bitmap bitmap);

  Bitmap get(int width, int height, Bitmap.Config config);

  void trimMemory(int level);

  void clearMemory();

  Bitmap getDirty(int width, int height, Bitmap.Config config);

}
