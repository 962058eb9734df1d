/*
 * Defines the base holder that every message-detail row extends and the MessageRow value passed to
 * each bind. A Builder takes the presenter, id, name and anchor id up front, and chained setters
 * add comments, details, newer count and list item. build then copies everything into a MessageRow
 * through the Builder's static getters. Each holder reads only the fields its row needs, so
 * builder fields left unset reach the row as null or 0.
 */
package app.messaging.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.messaging.MessageDetailAdapter;

import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

import java.util.List;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder {
    public MessageViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called with the row to show. Holders keep what their click handlers need in fields, because
     * the same holder is later rebound to other rows.
     */
    public abstract void bind(MessageRow row);

    public static class MessageRow {
        public final MessageDetailAdapter presenter;
        /**
         * The list is stored as given, not copied, so later changes to the caller's list show up
         * here.
         */
        public final List<DeprecatedComment> comments;
        /**
         * Unlike the other fields, newerCount is not final and can change after construction.
         */
        public int newerCount;
        public final long id;
        /**
         * For a linked artist's comment, the comment holder uses the anchor id as the image id.
         */
        public final long anchorId;
        public final String name;
        public final MessageDetailAdapter.ListItem item;
        public final DeprecatedMessageDetails details;


        /**
         * The constructor reads each value through the Builder's static getters and takes it as it
         * stands when build runs.
         */
        public MessageRow(Builder builder) {
            id = Builder.getId(builder);
            name = Builder.getName(builder);
            anchorId = Builder.getAnchorId(builder);
            comments = Builder.getComments(builder);
            details = Builder.getDetails(builder);
            item = Builder.getItem(builder);
            presenter = Builder.getPresenter(builder);
            newerCount = Builder.getNewerCount(builder);
        }

        public MessageDetailAdapter getPresenter() {
            return presenter;
        }

        public List<DeprecatedComment> getComments() {
            return comments;
        }

        public long getId() {
            return id;
        }

        public long getAnchorId() {
            return anchorId;
        }

        public DeprecatedMessageDetails getDetails() {
            return details;
        }

        public int getNewerCount() {
            return newerCount;
        }

        public MessageDetailAdapter.ListItem getItem() {
            return item;
        }

        public static class Builder {
            public final MessageDetailAdapter presenter;
            public final long id;
            public final String name;
            public final long anchorId;
            public List<DeprecatedComment> comments;
            public DeprecatedMessageDetails details;
            public int newerCount;
            public MessageDetailAdapter.ListItem item;

            /**
             * Only these four values are fixed at construction; everything else stays null or 0
             * until its setter is called.
             */
            public Builder(MessageDetailAdapter presenter, long id, String name, long anchorId) {
                this.presenter = presenter;
                this.id = id;
                this.name = name;
                this.anchorId = anchorId;
            }

            public MessageRow build() {
                return new MessageRow(this);
            }

            public static List<DeprecatedComment> getComments(Builder builder) {
                return builder.comments;
            }

            public static long getId(Builder builder) {
                return builder.id;
            }

            public static String getName(Builder builder) {
                return builder.name;
            }

            public static long getAnchorId(Builder builder) {
                return builder.anchorId;
            }

            public static DeprecatedMessageDetails getDetails(Builder builder) {
                return builder.details;
            }

            public static MessageDetailAdapter.ListItem getItem(Builder builder) {
                return builder.item;
            }

            public static int getNewerCount(Builder builder) {
                return builder.newerCount;
            }

            public static MessageDetailAdapter getPresenter(Builder builder) {
                return builder.presenter;
            }

            /**
             * Setters return the builder so calls chain, as in new Builder(p, id, name,
             * anchor).setDetails(d).setItem(i).build().
             */
            public Builder setComments(List<DeprecatedComment> comments) {
                this.comments = comments;
                return this;
            }

            public Builder setDetails(DeprecatedMessageDetails details) {
                this.details = details;
                return this;
            }

            public Builder setNewerCount(int newerCount) {
                this.newerCount = newerCount;
                return this;
            }

            public Builder setItem(MessageDetailAdapter.ListItem item) {
                this.item = item;
                return this;
            }
        }
    }
}
