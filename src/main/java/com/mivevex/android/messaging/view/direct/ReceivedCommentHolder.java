/*
 * Holder for a received comment in a direct message thread, picked by its own layout.
 */
package com.mivevex.android.messaging.view.direct;

import android.view.View;

import com.mivevex.android.R;

public class ReceivedCommentHolder extends DirectMessageCommentHolder {
  /**
   * The layout id doubles as the view type, keeping received rows apart from sent ones.
   */
  public static final int VIEW_TYPE = R.layout.direct_message_received_comment;

  public ReceivedCommentHolder(View itemView) {
    super(itemView);
  }
}
