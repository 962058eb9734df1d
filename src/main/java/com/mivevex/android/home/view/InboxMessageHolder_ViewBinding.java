package com.mivevex.android.home.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;
import binding.ClickCallback;
import binding.ViewFinder;

/**
 * Binds InboxMessageHolder's views by id and wires the delete button and message body clicks.
 * unbind() reverses this.
 */
public class InboxMessageHolder_ViewBinding implements Unbinder {
  private InboxMessageHolder target;

  private View deleteButtonView;

  private View messageView;

  public InboxMessageHolder_ViewBinding(final InboxMessageHolder target, View source) {
    this.target = target;

    View view;
    target.mDeleteBody = ViewFinder.findView(source, R.id.delete_bg, "field 'mDeleteBody'");
    // The delete button is both a holder field and the target for deleteClicked.
    view = ViewFinder.findView(source, R.id.delete_button, "field 'mDeleteButton' and method 'deleteClicked'");
    target.mDeleteButton = view;
    deleteButtonView = view;
    view.setOnClickListener(new ClickCallback() {
      @Override
      public void doClick(View finder) {
        target.deleteClicked();
      }
    });
    target.mBody = ViewFinder.findView(source, R.id.body, "field 'mBody'");
    target.mBandName = ViewFinder.findViewAsType(source, R.id.band_name, "field 'mBandName'", TextView.class);
    target.mStoryDate = ViewFinder.findViewAsType(source, R.id.story_date, "field 'mStoryDate'", TextView.class);
    target.mStoryType = ViewFinder.findViewAsType(source, R.id.story_type, "field 'mStoryType'", TextView.class);
    target.mIndicator = ViewFinder.findView(source, R.id.new_activity_indicator, "field 'mIndicator'");
    target.mBandImage = ViewFinder.findViewAsType(source, R.id.band_image, "field 'mBandImage'", ImageView.class);
    target.mBlurb = ViewFinder.findViewAsType(source, R.id.blurb, "field 'mBlurb'", TextView.class);
    target.mMessageImage = ViewFinder.findViewAsType(source, R.id.message_image, "field 'mMessageImage'", ImageView.class);
    target.mDivider = ViewFinder.findView(source, R.id.divider, "field 'mDivider'");
    // The message view is not a holder field. It is kept here only so unbind can remove its click
    // and long-click listeners.
    view = ViewFinder.findView(source, R.id.message, "method 'onClick' and method 'onLongClick'");
    messageView = view;
    view.setOnClickListener(new ClickCallback() {
      @Override
      public void doClick(View finder) {
        target.onClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View finder) {
        return target.onLongClick();
      }
    });
  }

  @Override
  public void unbind() {
    InboxMessageHolder target = this.target;
    // unbind may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeleteBody = null;
    target.mDeleteButton = null;
    target.mBody = null;
    target.mBandName = null;
    target.mStoryDate = null;
    target.mStoryType = null;
    target.mIndicator = null;
    target.mBandImage = null;
    target.mBlurb = null;
    target.mMessageImage = null;
    target.mDivider = null;

    // Clearing the listeners drops the anonymous callbacks that hold the target.
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
    messageView.setOnClickListener(null);
    messageView.setOnLongClickListener(null);
    messageView = null;
  }
}
