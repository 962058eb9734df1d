/*
 * Binds the ImageHolder's single image view, which is both its field and its tap target, and
 * forwards debounced taps to onImageClicked. unbind clears the field and the listener once; a
 * second call throws because the holder reference is already null.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ImageHolder_ViewBinding implements Unbinder
{
  private ImageHolder target;

  private View containerView;

  public ImageHolder_ViewBinding(final ImageHolder target, View source)
  {
    this.target = target;

    View containerView = Utils.findRequiredView(source, R.id.image, "field 'mImageView' and method 'onImageClicked'");
    target.mImageView = Utils.castView(containerView, R.id.image, "field 'mImageView'", ImageView.class);
    // Stored so unbind can remove the listener later.
    this.containerView = containerView;
    containerView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onImageClicked(v);
      }
    });
  }

  @Override
  public void unbind()
  {
    ImageHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mImageView = null;

    containerView.setOnClickListener(null);
    containerView = null;
  }
}
