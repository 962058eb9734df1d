/*
 * Row that asks the adapter for more comments. The button is enabled only while the adapter
 * reports it is not loading, checked both on bind and right after each request.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.messaging.MessageAdapter;

public class CommentLoaderHolder extends BulkItemHolder
{
  @BindView(R.id.load_more_comments)
  TextView mLoadMoreComments;

  private MessageAdapter messageActions;
  

  public CommentLoaderHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    messageActions = data.getAdapter();
    mLoadMoreComments.setEnabled(!messageActions.isLoading());
  }
  
  @OnClick(R.id.load_more_comments)
  void onLoadMore()
  {
    messageActions.loadMoreComments();
    // The loading flag is read again after the request, so the button turns off if the request set
    // it.
    mLoadMoreComments.setEnabled(!messageActions.isLoading());
  }

}
