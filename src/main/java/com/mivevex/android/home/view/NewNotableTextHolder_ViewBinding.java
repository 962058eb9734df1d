/*
 * Looks up the blurb TextView for a NewNotableTextHolder and stores it in the holder's mBlurb
 * field. unbind clears that field, and it throws if called a second time.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;
import butterknife.internal.Utils;

public class NewNotableTextHolder_ViewBinding implements Unbinder {
  private NewNotableTextHolder target;

  public NewNotableTextHolder_ViewBinding(NewNotableTextHolder target, View source) {
    this.target = target;

    target.mBlurb = Utils.findRequiredViewAsType(source, R.id.blurb, "field 'mBlurb'", TextView.class);
  }

  @Override
  public void unbind() {
    NewNotableTextHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBlurb = null;
  }
}
