/*
 * Connects an ImageGalleryActivity to its inflated views. The constructor looks up the pager, page
 * indicator, title and two buttons in the source view and stores them in the activity's fields. It
 * also routes clicks on the delete and replace buttons to showDeleteDialog and finishWithReplace.
 * The button views are also kept here, so unbind can detach their listeners as well as clearing
 * the activity's fields. Unbind works only once, and calling it again throws
 * IllegalStateException.
 */
package com.mivevex.android.shared.gallery;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.widget.CircleViewPagerIndicator;

import common.R;

public class ImageGalleryActivity_ViewBinding implements Unbinder {
  private ImageGalleryActivity target;

  private View deleteButtonView;

  private View replaceButtonView;

  public ImageGalleryActivity_ViewBinding(ImageGalleryActivity target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.gallery, "field 'viewPager'", ViewPager.class);
    target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.page_indicator, "field 'pageIndicator'", CircleViewPagerIndicator.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    View view;
    // The view is looked up once and then used three ways: it is cast for the typed field, kept in
    // deleteButtonView for unbind, and given the click listener.
    view = Utils.findRequiredView(source, R.id.delete_button, "field 'deleteButton' and method 'showDeleteDialog'");
    target.deleteButton = Utils.castView(view, R.id.delete_button, "field 'deleteButton'", Button.class);
    deleteButtonView = view;
    // The anonymous listener captures the activity passed to the constructor, not this.target, so
    // it keeps calling showDeleteDialog until unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener(){
      @Override
      public void doClick(View v) {
        target.showDeleteDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.replace_button, "field 'replaceButton' and method 'finishWithReplace'");
    target.replaceButton = Utils.castView(view, R.id.replace_button, "field 'replaceButton'", Button.class);
    replaceButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener(){
      @Override
      public void doClick(View v) {
        target.finishWithReplace();
      }
    });
  }

  @Override
  public void unbind() {
    ImageGalleryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.pageIndicator = null;
    target.titleView = null;
    target.deleteButton = null;
    target.replaceButton = null;

    // Removing the listeners releases the activity reference that the anonymous listeners
    // captured, which nulling target alone does not do.
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
    replaceButtonView.setOnClickListener(null);
    replaceButtonView = null;
  }
}
