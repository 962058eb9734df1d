/*
 * Concrete comment holder that adds nothing to CommentViewHolder's binding and menu.
 */
package messaging.viewholder;

import android.view.View;

public class MessageCommentViewHolder extends CommentViewHolder {

    public MessageCommentViewHolder(View itemView) {
        super(itemView);
    }
}
