package com.mivevex.android.shared.gallery;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import bc.a_2;
import bc.b_2;

import butterknife.Unbinder;

import common.R;

public class ImageGalleryActivity_ViewBinding implements Unbinder {
  private ImageGalleryActivity target;

  private View deleteButtonView;

  private View replaceButtonView;

  /**
   * The delete and replace views are kept so unbind() can remove their click listeners; the
   * listeners capture target, so clearing them drops that reference.
   */
  public ImageGalleryActivity_ViewBinding(ImageGalleryActivity target, View source) {
    this.target = target;

    target.mGallery = b_2.b(source, R.id.gallery, "field 'mGallery'", ViewPager.class);
    target.mPageIndicator = b_2.b(source, R.id.page_indicator, "field 'mPageIndicator'", CircleViewPagerIndicator.class);
    target.mTitleView = b_2.b(source, R.id.title, "field 'mTitleView'", TextView.class);
    View view;
    view = b_2.a(source, R.id.delete_button, "field 'mDeleteButton' and method 'onDeleteClick'");
    target.mDeleteButton = b_2.c(view, R.id.delete_button, "field 'mDeleteButton'", Button.class);
    deleteButtonView = view;
    view.setOnClickListener(new a_2(){
      @Override
      public void a(View v) {
        target.onDeleteClick();
      }
    });
    view = b_2.a(source, R.id.replace_button, "field 'mReplaceButton' and method 'onReplaceClick'");
    target.mReplaceButton = b_2.c(view, R.id.replace_button, "field 'mReplaceButton'", Button.class);
    replaceButtonView = view;
    view.setOnClickListener(new a_2(){
      @Override
      public void a(View v) {
        target.onReplaceClick();
      }
    });
  }

  @Override
  public void unbind() {
    ImageGalleryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGallery = null;
    target.mPageIndicator = null;
    target.mTitleView = null;
    target.mDeleteButton = null;
    target.mReplaceButton = null;

    // Fields on target are cleared first, then listeners; calling unbind() twice throws before
    // anything is touched.
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
    replaceButtonView.setOnClickListener(null);
    replaceButtonView = null;
  }
}
