/*
 * Common base type for direct message rows. It adds nothing to RecyclerView.ViewHolder.
 */
package com.mivevex.android.messaging.view.direct;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

public abstract class ViewHolder extends RecyclerView.ViewHolder {
  public ViewHolder(View itemView) {
    super(itemView);
  }
}
