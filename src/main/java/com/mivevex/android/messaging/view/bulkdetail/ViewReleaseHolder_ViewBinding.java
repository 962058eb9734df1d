/*
 * Attaches a debounced click listener to the required listen-now button and forwards taps to
 * onListenNowClicked. unbind clears the listener once; a second call throws.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ViewReleaseHolder_ViewBinding implements Unbinder
{
  private ViewReleaseHolder target;

  private View containerView;

  public ViewReleaseHolder_ViewBinding(final ViewReleaseHolder target, View source)
  {
    this.target = target;

    // No holder field takes this view; it is looked up only to carry the listener.
    View containerView = Utils.findRequiredView(source, R.id.listen_now_button, "method 'onListenNowClicked'");
    this.containerView = containerView;
    containerView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onListenNowClicked(v);
      }
    });
  }

  @Override
  public void unbind()
  {
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The holder has no view fields, so clearing the reference and the listener is all unbind
    // does.
    target = null;

    containerView.setOnClickListener(null);
    containerView = null;
  }
}
