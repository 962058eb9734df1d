/*
 * Concrete comment holder with no behavior beyond what CommentViewHolder supplies.
 */
package messaging.viewholder;

import android.view.View;

public class ReplyCommentViewHolder extends CommentViewHolder {

    public ReplyCommentViewHolder(View itemView) {
        super(itemView);
    }
}
