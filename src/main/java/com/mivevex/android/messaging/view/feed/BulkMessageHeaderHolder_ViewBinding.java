/*
 * Wires a BulkMessageHeaderHolder to its layout. It looks up the header container, the date and
 * the secondary label by id, stores them in the holder's fields and sends container clicks to
 * onClick; unbind clears the fields and the listener.
 */
package com.mivevex.android.messaging.view.feed;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;

public class BulkMessageHeaderHolder_ViewBinding implements Unbinder {
  private BulkMessageHeaderHolder target;

  private View containerView;

  public BulkMessageHeaderHolder_ViewBinding(final BulkMessageHeaderHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bulk_message_story_header, "field 'mContainer' and method 'onClick'");
    target.mContainer = view;
    containerView = view;
    // DebouncingOnClickListener ignores repeated clicks that arrive before it re-enables itself,
    // so a quick double tap opens the detail only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mMessageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'mMessageDate'", TextView.class);
    target.mSecondaryLabel = Utils.findRequiredViewAsType(source, R.id.secondary_label, "field 'mSecondaryLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    BulkMessageHeaderHolder target = this.target;
    // A second unbind throws, because target is null after the first call.
    if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
    this.target = null;

    target.mContainer = null;
    target.mMessageDate = null;
    target.mSecondaryLabel = null;

    containerView.setOnClickListener(null);
    containerView = null;
  }
}
