/*
 * Shows a button that asks the presenter for older comments. The button is enabled only while the
 * presenter reports no comment load in progress.
 */
package app.messaging.view;

import android.view.View;
import android.widget.TextView;

import app.messaging.MessageDetailAdapter;

import com.mivevex.android.R;

public class LoadOlderCommentsViewHolder extends MessageViewHolder {
    public TextView loadMoreView;
    public MessageDetailAdapter presenter;

    public LoadOlderCommentsViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListener(itemView);
    }

    private void bindViews(View v) {
        this.loadMoreView = (TextView) v.findViewById(R.id.load_more_comments);
    }

    private void bindClickListener(View v) {
        v.findViewById(R.id.load_more_comments).setOnClickListener(c -> loadOlderComments());
    }

    @Override
    public void bind(MessageRow row) {
        this.presenter = row.getPresenter();
        loadMoreView.setEnabled(!presenter.isLoadingComments());
    }

    public void loadOlderComments() {
        presenter.loadMoreComments();
        // The enabled state is read again after the request, so a load that has started leaves the
        // button disabled until a later bind.
        loadMoreView.setEnabled(!presenter.isLoadingComments());
    }
}
