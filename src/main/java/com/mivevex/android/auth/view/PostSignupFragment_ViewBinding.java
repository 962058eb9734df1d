/*
 * Binds PostSignupFragment's toolbar and message fields to views in the inflated layout, and sends
 * got-it button clicks to onGotIt. The constructor does every lookup, and unbind undoes them a
 * single time by clearing the fields and the listener.
 */
package com.mivevex.android.auth.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class PostSignupFragment_ViewBinding implements Unbinder {
  private PostSignupFragment target;

  private View viewGotIt;

  public PostSignupFragment_ViewBinding(final PostSignupFragment target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
    // The button is held in viewGotIt only so that unbind can remove its listener, because the
    // fragment has no field for it.
    view = Utils.findRequiredView(source, R.id.got_it_button, "method 'onGotIt'");
    viewGotIt = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGotIt();
      }
    });
  }

  @Override
  public void unbind() {
    PostSignupFragment target = this.target;
    // A second call throws, since the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mMessage = null;

    viewGotIt.setOnClickListener(null);
    viewGotIt = null;
  }
}
