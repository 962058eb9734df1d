/*
 * Looks up the two text views of PurchaseFlowOfflineFragment by id and stores them in its fields,
 * throwing if either is missing or is not a TextView; unbind nulls them again.
 */
package com.mivevex.android.purchasing;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;

public class PurchaseFlowOfflineFragment_ViewBinding implements Unbinder {
  private PurchaseFlowOfflineFragment target;

  public PurchaseFlowOfflineFragment_ViewBinding(PurchaseFlowOfflineFragment target, View source) {
    this.target = target;

    target.goBackText = Utils.findRequiredViewAsType(source, R.id.offline_message_action_prompt, "field 'goBackText'", TextView.class);
    target.transactionFailedMessage = Utils.findRequiredViewAsType(source, R.id.offline_message_secondary_title, "field 'transactionFailedMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    PurchaseFlowOfflineFragment target = this.target;
    // target is cleared on the first unbind, so calling it again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.goBackText = null;
    target.transactionFailedMessage = null;
  }
}
