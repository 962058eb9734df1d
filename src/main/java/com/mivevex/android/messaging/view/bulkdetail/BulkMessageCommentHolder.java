/*
 * Binds one comment row of a message's detail list. bind takes the comment at the item's index,
 * the comment just before it, the adapter and the message details from the shared item data, and
 * caches them in fields. Those fields then serve the item interface getters, the date-divider
 * check, the tap handler that navigates, and the long-press handler that offers delete or report
 * through a popup menu. bind must run before any getter or handler, because they all read the
 * cached fields.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.messaging.MessageAdapter;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

import formatting.ResourceFormatter;
import comments.CommentPermissions;
import bulkmessage.BulkMessageItem;
import textformat.TextFormatter;
import services.AppServices;

public class BulkMessageCommentHolder extends BulkItemHolder implements BulkMessageItem
{
  @BindView(R.id.image)
  RoundedCornerImageView mImage;
  @BindView(R.id.comment_text)
  TextView mCommentText;
  @BindView(R.id.new_activity_indicator)
  View mNewActivity;
  
  private DeprecatedComment comment;
  /**
   * The comment one slot earlier in the list, kept only so isDateChanged can compare dates; it is
   * null for the first comment.
   */
  private DeprecatedComment previousComment;
  private DeprecatedMessageDetails messageDetails;
  /**
   * Index of this comment in the data's comment list, taken from the item reference.
   */
  private int position;
  /**
   * Comment id taken from the item data as a whole, not from this comment; the linked-artist tap
   * opens it.
   */
  private long commentId;
  /**
   * Adapter that carries out deletion for the long-press menu.
   */
  private MessageAdapter commentActions;
  

  public BulkMessageCommentHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    // The item reference's index picks this comment, and the slot one lower picks its predecessor;
    // an index past the list size makes get throw.
    MessageAdapter.ItemRef ref = (MessageAdapter.ItemRef) data.getItemRef();
    commentActions = data.getAdapter();
    messageDetails = data.getMessageDetails();
    position = ref.getIndex();
    comment = (DeprecatedComment) data.getComments().get(ref.getIndex());
    previousComment = position > 0 ? (DeprecatedComment) data.getComments().get(position - 1) : null;
    commentId = data.getCommentId();
    Resources res = itemView.getResources();

    long imageId = comment.getFanImageId();
    long fanId = comment.getFanId();
    String displayName = comment.getFanDisplayName();
    // The signed-in fan's own comments show the current profile name and image instead of the
    // values stored on the comment. This check runs first, so a linked-artist comment by the
    // current fan still gets the fan radius.
    if (fanId == AppServices.getCurrentFan().getFanId()) {
      displayName = AppServices.getCurrentFan().getDisplayName();
      imageId = AppServices.getCurrentFan().getImageId();
      mImage.setRadius(res.getDimensionPixelSize(R.dimen.comment_image_radius_fan));
    }
    else if (comment.isLinkedArtist()) {
      mImage.setRadius(res.getDimensionPixelSize(R.dimen.comment_image_radius_artist));
      // Linked-artist comments ignore the comment's own image id and use the fallback image id
      // from the item data.
      imageId = data.getFallbackImageId();  
    }
    else {
      // Every branch sets the radius, so a row bound earlier with the artist radius does not keep
      // it.
      mImage.setRadius(res.getDimensionPixelSize(R.dimen.comment_image_radius_fan));
    }
    
    Image.loadFanImageInto(mImage, imageId);
    
    // The display name and the comment text are passed as the two arguments of one formatted
    // string resource.
    mCommentText.setText(
        ResourceFormatter.format(itemView.getContext(), R.string.comment_body, displayName, comment.getCommentText()));
    
    
    // Both states are set explicitly, so the row never keeps an indicator state from a previous
    // bind.
    if (comment.hasBeenSeen()) {
      mNewActivity.setVisibility(View.INVISIBLE);
    }
    else {
      mNewActivity.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public DeprecatedMessageDetails getMessageDetails()
  {
    return messageDetails;
  }


  // True when this comment falls on a different date than the comment before it.
  @Override
  public boolean isDateChanged()
  {
    // The first comment always starts a new date group.
    if (position == 0) {
      return true;
    }
    else if (previousComment != null) {
      Resources res = itemView.getResources();
      // Timestamps are divided by 1000 to get seconds before formatting, so 1,700,000,000,000 ms
      // becomes 1,700,000,000 s. Two comments count as the same date only when their formatted
      // strings are equal.
      String currentCommentDate = 
          TextFormatter.formatCommentDate(res, comment.getCommentDateMillis() / 1000, false);
      String previousCommentDate = 
          TextFormatter.formatCommentDate(res, previousComment.getCommentDateMillis() / 1000, false);
      
      return !currentCommentDate.equals(previousCommentDate);
    }
    else {
      // Reached only when position is above zero but the list held null one slot earlier; no
      // divider is shown then.
      return false;
    }
  }


  @Override
  public int getCommentIndex()
  {
    return position;
  }


  @Override
  public DeprecatedComment getComment()
  {
    return comment;
  }


  @OnClick (R.id.container)
  void onContainerClick(View v)
  {
    // Linked-artist comments open the comment by the row's comment id; all other comments open the
    // author's fan profile.
    if (comment.isLinkedArtist()) {
      TellaTo.getNavigator().openComment(commentId);
    }
    else {
      TellaTo.getNavigator().openFanProfile(comment.getFanId());
    }
    
  }

  @OnLongClick (R.id.container)
  boolean onContainerLongClick(View v)
  {
    // Captured now so that a menu tap after the row has been rebound still acts on the comment
    // that was pressed.
    final DeprecatedComment pressedComment = comment;
    // Delete is checked first, so a comment that is both deletable and reportable only offers
    // delete.
    if (CommentPermissions.canDelete(comment)) {
      PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.END);
      popup.inflate(R.menu.message_comment_options);
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
          if (item.getItemId() == R.id.delete) {
            commentActions.deleteComment(pressedComment);
          }
          // Returning true marks every menu tap as handled, including taps on items other than
          // delete.
          return true;
        }
      });
      
      popup.show();
      return true;
    }
    
    else if (CommentPermissions.canReport(comment)) {
      PopupMenu popup = new PopupMenu(v.getContext(), v, Gravity.END);
      popup.inflate(R.menu.message_comment_report_options);
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
          if (item.getItemId() == R.id.report) {
            AppServices.getCommentReporter().reportComment(v.getContext(), pressedComment);
          }
          return true;
        }
      });
      
      popup.show();
      return true;
    }
    else {
      // Returning false leaves the long press unconsumed when the comment allows neither action.
      return false;
    }
  }
}
