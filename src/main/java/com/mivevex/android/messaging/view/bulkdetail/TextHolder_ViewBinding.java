/*
 * Looks up the message text view by id and stores it in the TextHolder. unbind nulls it, and a
 * second unbind throws because the holder reference is already cleared.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.Utils;

public class TextHolder_ViewBinding implements Unbinder
{
  private TextHolder target;

  public TextHolder_ViewBinding(TextHolder target, View source)
  {
    this.target = target;

    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
  }

  @Override
  public void unbind()
  {
    TextHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.mMessage = null;
  }
}
