/*
 * Binds one comment from a thread onto a RecyclerView row and offers a long-press delete menu. A
 * ViewData, built through its Builder, carries the thread's comment list, details, pagination item
 * and owning adapter. bind stores that ViewData, then reads the comment index from the pagination
 * item to pick the current comment and the one before it. The MessageContent methods answer from
 * this stored state, so none of them works before bind has run. A delete request goes back through
 * the adapter held in ViewData.
 */
package messaging.viewholder;

import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.filter.CommentOwnership;
import app.messaging.DirectMessageAdapter;
import app.messaging.model.MessageContent;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

import java.util.List;

import androidx.appcompat.widget.PopupMenu;

public abstract class CommentViewHolder extends BaseViewHolder implements MessageContent {

    /**
     * Snapshot of one thread row, with values taken from the Builder at build time; only position
     * stays writable afterwards.
     */
    public static class ViewData {

        public final long threadId;
        public final String subject;
        public final long lastUpdated;
        public final List<DeprecatedComment> comments;
        public final DeprecatedMessageDetails details;
        public final DirectMessageAdapter.ThreadItem pagination;
        public final DirectMessageAdapter thread;
        public int position;

        public ViewData(Builder builder) {
            this.threadId = builder.threadId;
            this.subject = builder.subject;
            this.lastUpdated = builder.lastUpdated;
            this.comments = builder.comments;
            this.details = builder.details;
            this.pagination = builder.pagination;
            this.thread = builder.thread;
            this.position = builder.position;
        }

        public DirectMessageAdapter getThread() {
            return thread;
        }

        public List<DeprecatedComment> getComments() {
            return comments;
        }

        public DeprecatedMessageDetails getDetails() {
            return details;
        }

        public DirectMessageAdapter.ThreadItem getPagination() {
            return pagination;
        }

        /**
         * The constructor requires the adapter, id, subject and update time. Comments, details,
         * pagination and position stay null or 0 unless their setters are called, and each setter
         * returns the builder so calls can be chained.
         */
        public static class Builder {
            public final DirectMessageAdapter thread;
            public final long threadId;
            public final String subject;
            public final long lastUpdated;
            public List<DeprecatedComment> comments;
            public DeprecatedMessageDetails details;
            public DirectMessageAdapter.ThreadItem pagination;
            public int position;


            public Builder(DirectMessageAdapter thread, long threadId, String subject, long lastUpdated) {
                this.thread = thread;
                this.threadId = threadId;
                this.subject = subject;
                this.lastUpdated = lastUpdated;
            }

            public ViewData build() {
                return new ViewData(this);
            }

            public Builder setComments(List<DeprecatedComment> comments) {
                this.comments = comments;
                return this;
            }

            public Builder setDetails(DeprecatedMessageDetails details) {
                this.details = details;
                return this;
            }

            public Builder setPagination(DirectMessageAdapter.ThreadItem pagination) {
                this.pagination = pagination;
                return this;
            }

            public Builder setPosition(int position) {
                this.position = position;
                return this;
            }
        }
    }

    /**
     * The comment at the bound index and the one before it; bind sets previousComment to null at
     * index 0.
     */
    public DeprecatedComment comment;
    public DeprecatedComment previousComment;
    public ViewData data;
    public TextView messageText;


    public CommentViewHolder(View itemView) {
        super(itemView);
        // Views must be looked up before the listener is attached, or messageText would still be
        // null.
        findViews(itemView);
        messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The press is consumed even when showOptionsMenu declines to open a menu.
                showOptionsMenu(v);
                return true;
            }
        });
    }

    private void findViews(View itemView) {
        messageText = (TextView) itemView.findViewById(R.id.message_text);
    }

    public void bind(ViewData viewItem) {
        // data must be assigned first, because getIndex reads the pagination item from it.
        data = viewItem;
        int dataIndex = this.getIndex();
        // The index must fall inside the comment list or get throws; for index 3, comment is
        // element 3 and previousComment is element 2.
        comment = viewItem.getComments().get(dataIndex);
        previousComment = dataIndex > 0 ? viewItem.getComments().get(dataIndex - 1) : null;
        messageText.setText(Utils.formatMarkup(comment.getCommentText(), false));
        // LinkMovementMethod lets links in the formatted text respond to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public boolean showOptionsMenu(final View anchor) {
        // Only comments accepted by CommentOwnership.isByCurrentFan get the menu; for others false
        // is returned and nothing is shown.
        if (!CommentOwnership.isByCurrentFan(comment)) {
            return false;
        }
        final DeprecatedComment pressedComment = comment;
        // Gravity.END aligns the popup with the end edge of the pressed view.
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor, Gravity.END);
        popup.inflate(R.menu.message_comment_options);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    // Uses the comment bound when the menu opened, not the holder's current one.
                    data.getThread().deleteComment(pressedComment);
                }
                // Every item click is reported as handled, including items other than delete.
                return true;
            }
        });
        popup.show();
        return true;
    }

    // MessageContent interface
    @Override
    public DeprecatedMessageDetails getMessageDetails() {
        return data.getDetails();
    }

    @Override
    public DeprecatedComment getComment() {
        return comment;
    }

    @Override
    public int getIndex() {
        // The cast throws ClassCastException unless the pagination item is a CommentItem, so this
        // holder only fits comment rows.
        return ((DirectMessageAdapter.CommentItem) data.getPagination()).getCommentIndex();
    }

    @Override
    public boolean isDeleted() {
        int dataIndex = getIndex();
        // The first comment in the list reports true without any date comparison.
        if (dataIndex == 0) {
            return true;
        }
        if (previousComment != null) {
            // true when this comment's date differs from the previous comment's
            Resources r = itemView.getResources();
            // Millisecond timestamps are divided by 1000 before formatting, and the formatted
            // strings are compared, so two comments whose times give the same formatted date yield
            // false.
            String fromDate = Utils.formatDate(r,
                comment.getCommentDateMillis() / 1000,
                false);
            String fromPrevDate = Utils.formatDate(r,
                previousComment.getCommentDateMillis() / 1000,
                false);
            return !fromDate.equals(fromPrevDate);
        }
        // Past index 0 this is reached only if the list holds a null entry before the bound
        // comment.
        return false;
    }
}
