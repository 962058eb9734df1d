/*
 * Renders one comment in a message thread and handles taps and long presses on it. bind picks the
 * comment out of the row's comment list, using the index carried by the row's CommentItem. It also
 * stores the comment before it, the details, the presenter and the row id, and the click handlers
 * and MessageContent accessors later read these fields. A long press offers delete on the current
 * fan's own comments and report on other fans' comments. Deleting goes back through the presenter.
 */
package app.messaging.view;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import api.Controllers;

import app.filter.CommentOwnership;
import app.messaging.MessageDetailAdapter;
import app.messaging.model.MessageContent;
import app.text.LocalizedStrings;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class CommentViewHolder extends MessageViewHolder implements MessageContent {
    public RoundedCornerImageView fanImage;
    public TextView commentText;
    public View newActivityIndicator;

    public int commentIndex;
    public MessageDetailAdapter presenter;
    public DeprecatedComment comment;
    public DeprecatedComment previousComment;
    public DeprecatedMessageDetails details;
    public long threadId;

    public CommentViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListeners(itemView);
    }

    private void bindViews(View view) {
        fanImage = (RoundedCornerImageView) view.findViewById(R.id.image);
        commentText = (TextView) view.findViewById(R.id.comment_text);
        newActivityIndicator = view.findViewById(R.id.new_activity_indicator);
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.container).setOnClickListener(c -> onCommentClick(c));
        // The long-press listener always returns true, so the event is consumed even when
        // onCommentLongClick shows no menu and returns false.
        view.findViewById(R.id.container).setOnLongClickListener(c -> {
            onCommentLongClick(c);
            return true;
        });
    }

    @Override
    public void bind(MessageRow row) {
        // The cast assumes this row carries a CommentItem; any other ListItem type throws
        // ClassCastException here.
        MessageDetailAdapter.CommentItem item = (MessageDetailAdapter.CommentItem) row.getItem();
        this.presenter = row.getPresenter();
        this.details = row.getDetails();
        this.commentIndex = item.getCommentIndex();
        this.comment = row.getComments().get(item.getCommentIndex());
        // previousComment stays null for the comment at index 0. For index 3 it is the comment at
        // index 2.
        this.previousComment = commentIndex > 0 ? row.getComments().get(commentIndex - 1) : null;
        // The row id is kept as the thread id; a tap on a linked artist's comment opens the band
        // with it.
        this.threadId = row.getId();


        Resources resources = itemView.getResources();
        long fanId = comment.getFanId();
        long imageId = comment.getFanImageId();
        String name = comment.getFanDisplayName();

        // On the signed-in fan's own comment, the name and image come from their bio instead of
        // the comment.
        if (fanId == Controllers.getBioController().getId()) {
            name = Controllers.getBioController().getDisplayName();
            imageId = Controllers.getBioController().getImageId();
            fanImage.setRadius(resources.getDimensionPixelSize(R.dimen.comment_image_radius_fan));
        } else {
            // A linked artist's comment gets the artist radius and takes the row's anchor id as
            // its image id, in place of the comment's own image id.
            if (comment.isLinkedArtist()) {
                fanImage.setRadius(resources.getDimensionPixelSize(R.dimen.comment_image_radius_artist));
                imageId = row.getAnchorId();
            } else {
                fanImage.setRadius(resources.getDimensionPixelSize(R.dimen.comment_image_radius_fan));
            }
        }
        Image.loadFanImageInto(fanImage, imageId);
        // The comment_body string combines the name chosen above with the comment text, so the
        // name shown follows the same branch as the image.
        commentText.setText(LocalizedStrings.getFormattedText(itemView.getContext(), R.string.comment_body, name, comment.getCommentText()));

        // Unseen comments show the new-activity indicator. INVISIBLE, unlike GONE, keeps the
        // indicator's layout space in both states.
        if (comment.hasBeenSeen()) {
            newActivityIndicator.setVisibility(View.INVISIBLE);
        } else {
            newActivityIndicator.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getIndex() {
        return commentIndex;
    }

    @Override
    public DeprecatedMessageDetails getMessageDetails() {
        return details;
    }

    @Override
    public DeprecatedComment getComment() {
        return comment;
    }

    public void onCommentClick(View view) {
        // Linked-artist comments open the band for the thread id rather than anything on the
        // comment. Other comments open the commenter's fan profile.
        if (comment.isLinkedArtist()) {
            TellaTo.getInstance().openBand(threadId);
        } else {
            TellaTo.getInstance().openFanProfileById(comment.getFanId());
        }
    }

    public boolean onCommentLongClick(View view) {
        // The comment is captured here because the menu acts later. If the holder is rebound while
        // the menu is open, the comment field changes, but the captured one does not.
        final DeprecatedComment pressedComment = comment;
        // Own comments get the delete menu and other fans' comments get the report menu. A comment
        // matching neither gets no menu, and false is returned.
        if (CommentOwnership.isByCurrentFan(comment)) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view, Gravity.END);
            popupMenu.inflate(R.menu.message_comment_options);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.delete) {
                        presenter.deleteComment(pressedComment);
                    }
                    // True marks the click handled for any menu item, not only for delete.
                    return true;
                }
            });
            popupMenu.show();
            return true;
        } else if (CommentOwnership.isByOtherFan(comment)) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view, Gravity.END);
            popupMenu.inflate(R.menu.message_comment_report_options);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    if (id == R.id.report) {
                        // Reports go to the message controller with the pressed view's context,
                        // not through the presenter.
                        Controllers.getMessageController().reportItem(view.getContext(), pressedComment);
                    }
                    return true;
                }
            });
            popupMenu.show();
            return true;
        }
        return false;
    }

    // True for the first comment and for a comment whose formatted date differs from the previous one's
    @Override
    public boolean isDeleted() {
        if (commentIndex == 0) {
            return true;
        }

        if (previousComment != null) {
            Resources res = itemView.getResources();
            // Dates are compared as formatted strings, after dividing milliseconds by 1000. Two
            // comments whose times format to the same text therefore give false.
            return !Utils.formatDate(res,
                    (comment.getCommentDateMillis()) / 1000,
                    false).equals(Utils.formatDate(res,
                    previousComment.getCommentDateMillis() / 1000,
                    false));
        }

        // A nonzero index with no previous comment leaves nothing to compare, so the result is
        // false.
        return false;
    }
}
