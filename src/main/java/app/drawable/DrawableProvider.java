package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

/**
 * A {@link Resource} that returns a new instance of a {@link Drawable} on each call.
 *
 * @param <T> The Drawable type.
 */
public abstract class DrawableProvider<T extends Drawable> implements  Resource<T> {

  public final T drawable;

  /**
   * A null drawable is rejected here, so get() never sees a null drawable.
   */
  public DrawableProvider(T drawable) {
    if (drawable == null) {
      throw new NullPointerException("Drawable must not be null!");
    }
    this.drawable = drawable;
  }

  /**
   * Each call builds a new drawable from the shared constant state, so callers can change bounds
   * or state without touching the others. The wrapped drawable must provide a constant state.
   */
  @Override
  public final T get() {
    //noinspection unchecked
    return (T)drawable.getConstantState().newDrawable();
  }
}
