/*
 * Binds an AlbumOfTheDayTextHolder to its item view. The constructor finds the blurb and read-more
 * views by id, throwing if either is missing, and stores them in the holder. It also routes
 * debounced clicks on read-more to onReadMore. unbind nulls both fields and removes the click
 * listener, and calling it twice throws.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;

public class AlbumOfTheDayTextHolder_ViewBinding implements Unbinder {
  private AlbumOfTheDayTextHolder target;

  /**
   * Kept so that unbind can remove the listener after the holder's mReadMore field has been
   * nulled.
   */
  private View readMoreView;

  public AlbumOfTheDayTextHolder_ViewBinding(final AlbumOfTheDayTextHolder target, View source) {
    this.target = target;

    target.mBlurb = Utils.findRequiredViewAsType(source, R.id.blurb, "field 'mBlurb'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.read_more, "field 'mReadMore' and method 'onReadMore'");
    target.mReadMore = view;
    readMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReadMore();
      }
    });
  }

  @Override
  public void unbind() {
    AlbumOfTheDayTextHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBlurb = null;
    target.mReadMore = null;

    readMoreView.setOnClickListener(null);
    readMoreView = null;
  }
}
