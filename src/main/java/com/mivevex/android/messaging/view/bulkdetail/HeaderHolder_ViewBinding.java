/*
 * Looks up the header's container, date and label views by id and stores them in the HeaderHolder;
 * no listeners are attached. unbind nulls the three fields once and throws if it is called again.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.R;

import butterknife.internal.Utils;

public class HeaderHolder_ViewBinding implements Unbinder
{
  private HeaderHolder target;

  public HeaderHolder_ViewBinding(HeaderHolder target, View source)
  {
    this.target = target;

    target.mContainer = Utils.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mMessageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'mMessageDate'", TextView.class);
    target.mSecondaryLabel = Utils.findRequiredViewAsType(source, R.id.secondary_label, "field 'mSecondaryLabel'", TextView.class);
  }

  @Override
  public void unbind()
  {
    HeaderHolder target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing the reference first makes the repeat-call check above fail on any later unbind.
    this.target = null;

    target.mContainer = null;
    target.mMessageDate = null;
    target.mSecondaryLabel = null;
  }
}
