/*
 * Holder for a sent comment in a direct message thread, picked by its own layout.
 */
package com.mivevex.android.messaging.view.direct;

import android.view.View;

import com.mivevex.android.R;

public class SentCommentHolder extends DirectMessageCommentHolder {
  /**
   * The layout id doubles as the view type, keeping sent rows apart from received ones.
   */
  public static final int VIEW_TYPE = R.layout.direct_message_sent_comment;

  public SentCommentHolder(View itemView) {
    super(itemView);
  }
}
