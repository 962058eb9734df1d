/*
 * Row shown while older direct messages load. It adds nothing to the base holder.
 */
package com.mivevex.android.messaging.view.direct;

import android.view.View;

import com.mivevex.android.R;

public class LoadingOlderViewHolder extends ViewHolder {
  /**
   * The layout resource id also serves as the row's view type.
   */
  public static final int VIEW_TYPE = R.layout.direct_message_loading_older;

  public LoadingOlderViewHolder(View itemView) {
    super(itemView);
  }
}
