/*
 * Row that offers to load newer comments, with a label built from the item data's count, and asks
 * the adapter to load them when tapped.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.messaging.MessageAdapter;

public class NewCommentsLoaderHolder extends BulkItemHolder
{
  @BindView(R.id.load_more_comments)
  TextView mLoadMoreComments;

  private MessageAdapter messageActions;
  

  public NewCommentsLoaderHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    messageActions = data.getAdapter();
    // A count of 10 or more shows the fixed ten-comment label. A lower count passes the count to
    // the plural resource as both the quantity and the argument; for example, count 3 picks the
    // form for 3 and inserts 3.
    if (data.getCount() >= 10) {
      mLoadMoreComments.setText(itemView.getContext().getText(R.string.show_10_newer_comments));
    }
    else {
      mLoadMoreComments.setText(itemView.getResources().getQuantityString(R.plurals.show_newer_comments, data.getCount(), data.getCount()));
    }
    
    mLoadMoreComments.setEnabled(!messageActions.isLoadingNew());
  }
  
  @OnClick(R.id.load_more_comments)
  void onLoadMore()
  {
    messageActions.loadNewComments();
    // The button is disabled at once without asking the adapter; the next bind re-enables it based
    // on isLoadingNew.
    mLoadMoreComments.setEnabled(false);
  }

}
