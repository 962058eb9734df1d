/*
 * Shows the release title and a line naming the artist, both filled from the message details on
 * each bind.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class ReleaseTitleHolder extends BulkItemHolder
{
  @BindView(R.id.title)
  TextView mTitle;
  @BindView(R.id.by)
  TextView mBy;

  
  public ReleaseTitleHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    DeprecatedMessageDetails messageDetails = data.getMessageDetails();
    mTitle.setText(messageDetails.getTalreviaTitle());
    // The artist name is passed as the argument of a formatted string resource.
    mBy.setText(itemView.getContext().getString(R.string.util_talrevia_by_tpl, messageDetails.getArtistName()));
  }

}
