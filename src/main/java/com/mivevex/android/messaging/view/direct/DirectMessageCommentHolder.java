/*
 * Binds one comment of a direct message thread into a row. bind takes a shared CommentListState,
 * looks up the comment at the position carried by the state's list item, and keeps both that
 * comment and the one before it. hasDateChanged compares the two comments' formatted dates to tell
 * whether a new date group starts at this row. A long press on the text offers deletion through
 * the state's adapter when CommentPermissions allows it. CommentListState is built through its
 * Builder and carries the thread's comments, details and adapter to every row.
 */
package com.mivevex.android.messaging.view.direct;

import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnLongClick;

import permissions.CommentPermissions;
import messageitems.BulkMessageItem;

import com.mivevex.android.R;
import com.mivevex.android.messaging.DirectMessageAdapter;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import formatting.TextFormatter;

import java.util.List;

/**
 * Base view holder for comments that appear in the direct message thread.
 */
public abstract class DirectMessageCommentHolder extends DirectMessageViewHolder implements BulkMessageItem {
    @BindView(R.id.message_text) TextView mMessageText;

    private CommentListState state;
    private DeprecatedComment comment;
    private DeprecatedComment previousComment;

    public DirectMessageCommentHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
    
    /**
     * Must run before the other methods here: the getters and the long-press handler read state or
     * comment, which stay null until this call.
     */
    public void bind(final CommentListState state) {
        this.state = state;
        
        // The position comes from the state's list item, not from this holder's adapter position;
        // it must be a valid index into state.getComments(), or get throws
        // IndexOutOfBoundsException.
        int position = getCommentPosition();
        comment = state.getComments().get(position);
        // The first comment has no predecessor, so previousComment is null at position 0;
        // hasDateChanged handles position 0 before it reads this field.
        previousComment = position > 0 ? state.getComments().get(position - 1) : null;

        mMessageText.setText(TextFormatter.formatCommentText(comment.getCommentText()));
        // LinkMovementMethod makes links in the formatted text respond to taps.
        mMessageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public DeprecatedMessageDetails getMessageDetails() {
        return state.getDetails();
    }
    
    @Override
    public boolean hasDateChanged() {
        // Position 0 always starts a date group. Otherwise both timestamps go from milliseconds to
        // seconds and are compared as formatted strings, so two comments that format to the same
        // date give false.
        if (getCommentPosition() == 0) {
            return true;
        }
        else if (previousComment != null) {
            Resources resources = itemView.getResources();
            long commentDate = comment.getCommentDateMillis() / 1000L;
            String myDate = TextFormatter.formatDate(resources, commentDate, false);
            long previousCommentDate = previousComment.getCommentDateMillis() / 1000L;
            String previousDate = TextFormatter.formatDate(resources, previousCommentDate, false);
            return !myDate.equals(previousDate);
        }
        
        // Reached when a nonzero position has no stored previous comment; the row then reports no
        // date change.
        return false;
    }

    @Override
    public int getCommentPosition() {
        // Casts the state's list item to CommentItem; a state built with any other ListItem type
        // makes this throw ClassCastException.
        return ((DirectMessageAdapter.CommentItem) state.getStoryType()).getPosition();
    }

    @Override
    public DeprecatedComment getComment() {
        return comment;
    }

    @OnLongClick(R.id.message_text)
    boolean onContainerLongClick(View v) {
        // Without delete permission the press is not consumed, because false is returned, so other
        // long-press handling on the view still runs.
        if (!CommentPermissions.canDeleteComment(comment)) {
            return false;
        }
        else {
            // Captures the comment now, so the menu deletes the one that was pressed even if the
            // holder is rebound to another comment while the menu is open.
            final DeprecatedComment pressedComment = comment;
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.END);
            popupMenu.inflate(R.menu.message_comment_options);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.delete) {
                        state.getMessaging().deleteComment(pressedComment);
                    }
                    
                    // Every menu item counts as handled; only the delete item triggers an action.
                    return true;
                }
            });
            popupMenu.show();
            return true;
        }
    }

    /**
     * Created through Builder. The private constructor copies the builder's fields as they stand
     * when build is called, so builder setters called afterwards do not change an already built
     * state, although the comment list is shared by reference.
     */
    public static class CommentListState {
        private final long threadId;
        private final String threadToken;
        private final long threadDateMillis;
        private final List<DeprecatedComment> comments;
        private final DeprecatedMessageDetails details;
        private final DirectMessageAdapter.ListItem storyType;
        private final DirectMessageAdapter messaging;
        private int position;
        
        private CommentListState(Builder builder) {
            threadId = builder.threadId;
            threadToken = builder.threadToken;
            threadDateMillis = builder.threadDateMillis;
            comments = builder.comments;
            details = builder.details;
            storyType = builder.storyType;
            messaging = builder.messaging;
            position = builder.position;
        }
        
        public List<DeprecatedComment> getComments() {
            return comments;
        }

        DeprecatedMessageDetails getDetails() {
            return details;
        }

        DirectMessageAdapter.ListItem getStoryType() {
            return storyType;
        }

        public DirectMessageAdapter getMessaging() {
            return messaging;
        }

        public static class Builder {
            private final DirectMessageAdapter messaging;
            private final long threadId;
            private final String threadToken;
            private final long threadDateMillis;
            private List<DeprecatedComment> comments;
            private DeprecatedMessageDetails details;
            private DirectMessageAdapter.ListItem storyType;
            private int position;

            /**
             * The adapter and the thread identity are required up front. Comments, details,
             * storyType and position are optional setters and stay null or 0 if skipped, but bind
             * needs both comments and storyType to be set.
             */
            public Builder(DirectMessageAdapter messaging, long threadId, String threadToken, long threadDateMillis) {
                this.messaging = messaging;
                this.threadId = threadId;
                this.threadToken = threadToken;
                this.threadDateMillis = threadDateMillis;
            }

            public Builder setComments(List<DeprecatedComment> comments) {
                this.comments = comments;
                return this;
            }

            public Builder setDetails(DeprecatedMessageDetails details) {
                this.details = details;
                return this;
            }

            public Builder setStoryType(DirectMessageAdapter.ListItem storyType) {
                this.storyType = storyType;
                return this;
            }

            public Builder setPosition(int position) {
                this.position = position;
                return this;
            }

            public CommentListState build() {
                return new CommentListState(this);
            }
        }
    }
}
