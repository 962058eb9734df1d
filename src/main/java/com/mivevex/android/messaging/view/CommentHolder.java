/*
 * Defines what a comment row exposes: its non-null comment, its parent message details, whether it
 * needs a divider, and its position.
 */
package com.mivevex.android.messaging.view;

import android.support.annotation.NonNull;

import com.mivevex.tellato.messaging.data.Comment;
import com.mivevex.tellato.message.data.MessageDetails;

public interface CommentHolder {
  @NonNull Comment getComment();
  MessageDetails getMessage();
  boolean needsDivider();
  int getCommentPosition();
}
