/*
 * Binds VideoHolder's image and play button, and sends clicks on either one to the same onClick
 * with the clicked view, so the holder can tell the two apart. Each clicked view is also kept in a
 * private field, so that unbind can remove its listener before dropping it.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.widget.AspectRatioImageView;

public class VideoHolder_ViewBinding implements Unbinder {
  private VideoHolder target;

  private View viewImage;
  private View viewPlayButton;

  public VideoHolder_ViewBinding(final VideoHolder target, View source) {
    this.target = target;

    View view;
    // A single lookup serves both the field and the listener, and castView then checks that the
    // view is an AspectRatioImageView.
    view = Utils.findRequiredView(source, R.id.image, "field 'mImage' and method 'onClick'");
    target.mImage = Utils.castView(view, R.id.image, "field 'mImage'", AspectRatioImageView.class);
    viewImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.play_button, "field 'mPlayButton' and method 'onClick'");
    // The play button is assigned as found, with no type check.
    target.mPlayButton = view;
    viewPlayButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    VideoHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mPlayButton = null;

    viewImage.setOnClickListener(null);
    viewImage = null;
    viewPlayButton.setOnClickListener(null);
    viewPlayButton = null;
  }
}
