/*
 * Reports that a comment was posted. It pairs the parent message's token with the new comment's
 * token, both final and read back unchanged.
 */
package com.mivevex.android.messaging.event;

import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;

public class CommentPostedEvent {
  private final MessageToken mParentToken;
  private final CommentToken mCommentToken;

  /**
   * No validation happens here, so a null token is kept as given.
   */
  public CommentPostedEvent(MessageToken parent, CommentToken comment) {
    mParentToken = parent;
    mCommentToken = comment;
  }

  public MessageToken getParentToken() {
    return mParentToken;
  }

  public CommentToken getCommentToken() {
    return mCommentToken;
  }
}
