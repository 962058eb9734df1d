/*
 * Connects an InboxMessageHolder to the views of its row layout and wires its handlers, and unbind
 * undoes both. The constructor looks up each required view by id and stores it in the matching
 * holder field. The delete button's click calls deleteClicked, and the message view's click and
 * long click call onClick and onLongClick. The two listener-carrying views are kept so that unbind
 * can remove their listeners, and unbind may run only once.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class InboxMessageHolder_ViewBinding implements Unbinder {
  private InboxMessageHolder target;

  private View deleteButtonView;

  private View messageView;

  public InboxMessageHolder_ViewBinding(final InboxMessageHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description when the layout lacks the id, so a layout
    // missing any of these views stops binding here.
    target.mDeleteBody = Utils.findRequiredView(source, R.id.delete_bg, "field 'mDeleteBody'");
    view = Utils.findRequiredView(source, R.id.delete_button, "field 'mDeleteButton' and method 'deleteClicked'");
    target.mDeleteButton = view;
    deleteButtonView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap runs deleteClicked
    // once; swipeTouchListener's performClick also goes through this listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View finder) {
        target.deleteClicked();
      }
    });
    target.mBody = Utils.findRequiredView(source, R.id.body, "field 'mBody'");
    target.mBandName = Utils.findRequiredViewAsType(source, R.id.band_name, "field 'mBandName'", TextView.class);
    target.mStoryDate = Utils.findRequiredViewAsType(source, R.id.story_date, "field 'mStoryDate'", TextView.class);
    target.mStoryType = Utils.findRequiredViewAsType(source, R.id.story_type, "field 'mStoryType'", TextView.class);
    target.mIndicator = Utils.findRequiredView(source, R.id.new_activity_indicator, "field 'mIndicator'");
    target.mBandImage = Utils.findRequiredViewAsType(source, R.id.band_image, "field 'mBandImage'", ImageView.class);
    target.mBlurb = Utils.findRequiredViewAsType(source, R.id.blurb, "field 'mBlurb'", TextView.class);
    target.mMessageImage = Utils.findRequiredViewAsType(source, R.id.message_image, "field 'mMessageImage'", ImageView.class);
    target.mDivider = Utils.findRequiredView(source, R.id.divider, "field 'mDivider'");
    view = Utils.findRequiredView(source, R.id.message, "method 'onClick' and method 'onLongClick'");
    messageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View finder) {
        target.onClick();
      }
    });
    // The holder's result is passed back, so its true return consumes the long press.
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
    // A second unbind fails here, because the first one cleared target.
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

    // Listeners are removed so these views no longer call into the holder after it is unbound.
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
    messageView.setOnClickListener(null);
    messageView.setOnLongClickListener(null);
    messageView = null;
  }
}
