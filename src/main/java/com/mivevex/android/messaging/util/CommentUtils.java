package com.mivevex.android.messaging.util;

import com.mivevex.tellato.messaging.data.Comment;
import api.Controllers;

public class CommentUtils {
  private CommentUtils() { }

  public static boolean canBeDeleted(Comment comment) {
    // True only when the comment's fan id matches the id from Controllers.getBioController().
    return comment.getFanId() == Controllers.getBioController().getId();
  }
}
