/*
 * Shows the message's image at the row's width and opens it in an image viewer when tapped. bind
 * stores the image id that both the loader and the tap handler read.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.ImageViewerDialog;

public class ImageHolder extends BulkItemHolder
{  
  @BindView(R.id.image)
  ImageView mImageView;

  private long messageImageId;
  
  
  public ImageHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    messageImageId = data.getMessageDetails().getMessageImageId();
    updateImage();
  }
  
  void updateImage()
  {
    // The image is loaded at the view's width, so wait until it has been laid out.
    if (mImageView.getWidth() == 0) {
      // The listener removes itself before retrying, so it fires once per wait. If the width is
      // still 0 on that pass, updateImage registers a new listener.
      mImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
      {
        @Override
        public boolean onPreDraw()
        {
          mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
          updateImage();
          return true;
        }
      });
    }
    else {
      Image.loadMessageImageInto(mImageView, messageImageId, mImageView.getWidth());
    }
  }
  
  @OnClick(R.id.image)
  void onImageClicked(View v)
  {
    // The viewer receives a one-element id array and the same id as its starting image.
    new ImageViewerDialog(v.getContext(), new long[] { messageImageId }, false, messageImageId).show();
  }

}
