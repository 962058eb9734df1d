/*
 * Base class for the rows of the bulk message detail list, together with the bundle of data each
 * row binds from. A caller builds a BindInfo with the band's id, name, image id and the adapter,
 * then may add comments, message details, position details and a new-comment count. Each subclass
 * reads the values it needs from that bundle in bind().
 */
package com.mivevex.android.messaging.view.bulkdetail;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.messaging.BulkMessageDetailAdapter;
import com.mivevex.tellato.messaging.data.Comment;
import com.mivevex.tellato.messaging.data.MessageDetails;

import java.util.List;

public abstract class MessageDetailHolder extends RecyclerView.ViewHolder {
  /**
   * The constructor is package-private, so only holders in this package can subclass it.
   */
  MessageDetailHolder(View itemView) {
    super(itemView);
  }

  /**
   * Called with a prepared BindInfo each time the row is shown.
   */
  public abstract void bind(BindInfo bindInfo);

  /**
   * Holds the values a row binds from. Several getters are package-private, so only holders in
   * this package can read the band fields, message details and position details.
   */
  public static class BindInfo {
    private final long mMessageBandId;
    private final String mMessageBandName;
    private final long mMessageBandImageId;
    private final List<Comment> mComments;
    private final MessageDetails mMessageDetails;
    private final BulkMessageDetailAdapter.PositionDetails mPositionDetails;
    private final BulkMessageDetailAdapter mAdapter;
    private int mNewCommentsCount;

    /**
     * The adapter and the three band values are required and fixed in the constructor. Comments,
     * details and position default to null, and the new-comment count defaults to 0 when not set.
     */
    public static class Builder {
      private final long mMessageBandId;
      private final String mMessageBandName;
      private final long mMessageBandImageId;
      private List<Comment> mComments;
      private MessageDetails mMessageDetails;
      private BulkMessageDetailAdapter.PositionDetails mPositionDetails;
      private final BulkMessageDetailAdapter mAdapter;
      private int mNewCommentsCount;

      public Builder(BulkMessageDetailAdapter adapter, long messageBandId, String messageBandName,
                     long messageBandImageId) {
        mAdapter = adapter;
        mMessageBandId = messageBandId;
        mMessageBandName = messageBandName;
        mMessageBandImageId = messageBandImageId;
      }

      /**
       * The list reference is kept as is, so later changes by the caller show through in any
       * BindInfo built from it.
       */
      public Builder comments(List<Comment> comments) {
        mComments = comments;
        return this;
      }

      public Builder messageDetails(MessageDetails details) {
        mMessageDetails = details;
        return this;
      }

      public Builder positionDetails(BulkMessageDetailAdapter.PositionDetails details) {
        mPositionDetails = details;
        return this;
      }

      /**
       * The value is stored unchecked, so a negative count is kept as passed.
       */
      public Builder newComments(int newComments) {
        mNewCommentsCount = newComments;
        return this;
      }

      /**
       * Values are copied when build() runs, so changing the builder afterwards leaves an already
       * built BindInfo unchanged. The same builder can therefore produce several bundles.
       */
      public BindInfo build() {
        return new BindInfo(this);
      }
    }

    /**
     * Private, so a BindInfo can only be made through Builder.build().
     */
    private BindInfo(Builder builder) {
      mMessageBandId = builder.mMessageBandId;
      mMessageBandName = builder.mMessageBandName;
      mMessageBandImageId = builder.mMessageBandImageId;
      mComments = builder.mComments;
      mMessageDetails = builder.mMessageDetails;
      mPositionDetails = builder.mPositionDetails;
      mAdapter = builder.mAdapter;
      mNewCommentsCount = builder.mNewCommentsCount;
    }

    long getMessageBandId() {
      return mMessageBandId;
    }

    String getMessageBandName() {
      return mMessageBandName;
    }

    long getMessageBandImageId() {
      return mMessageBandImageId;
    }

    public List<Comment> getComments() {
      return mComments;
    }

    MessageDetails getMessageDetails() {
      return mMessageDetails;
    }

    BulkMessageDetailAdapter.PositionDetails getPositionDetails() {
      return mPositionDetails;
    }

    public BulkMessageDetailAdapter getAdapter() {
      return mAdapter;
    }

    public int getNewCommentsCount() {
      return mNewCommentsCount;
    }
  }
}
