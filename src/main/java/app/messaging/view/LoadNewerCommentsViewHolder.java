/*
 * Shows a button for loading newer comments. Its text comes from the row's count of newer
 * comments, and a tap asks the presenter to reload details.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import app.messaging.MessageDetailAdapter;

import com.mivevex.android.R;

public class LoadNewerCommentsViewHolder extends MessageViewHolder {
    public TextView loadMoreView;
    public MessageDetailAdapter presenter;

    public LoadNewerCommentsViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListener(itemView);
    }

    private void bindViews(View v) {
        this.loadMoreView = (TextView) v.findViewById(R.id.load_more_comments);
    }

    private void bindClickListener(View v) {
        v.findViewById(R.id.load_more_comments).setOnClickListener(c -> loadNewerComments());
    }

    @Override
    public void bind(MessageRow row) {
        this.presenter = row.getPresenter();
        // A count of 10 or more shows the fixed ten-comment text. A count of 3 passes 3 to the
        // plural string as both the quantity and the format argument.
        if (row.getNewerCount() >= 10) {
            loadMoreView.setText(itemView.getContext().getText(R.string.show_10_newer_comments));
        } else {
            loadMoreView.setText(itemView.getResources().getQuantityString(R.plurals.show_newer_comments, row.getNewerCount(), row.getNewerCount()));
        }

        loadMoreView.setEnabled(!presenter.isLoadingDetails());
    }

    public void loadNewerComments() {
        presenter.loadDetails();
        // The button is disabled right after the request. A later bind enables it again once the
        // presenter stops reporting a details load.
        loadMoreView.setEnabled(false);
    }
}
