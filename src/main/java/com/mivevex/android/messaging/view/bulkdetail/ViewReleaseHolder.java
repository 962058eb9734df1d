/*
 * Row with a listen-now button that opens the message's release with its featured track set to
 * autoplay.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class ViewReleaseHolder extends BulkItemHolder
{
  private DeprecatedMessageDetails messageDetails;

  
  public ViewReleaseHolder(View itemView)
  {
    super(itemView);
    // This holder has no bound fields; the bind call still wires the button's click handler.
    ButterKnife.bind(this, itemView);
  }

  
  @Override
  public void bind(BulkItemData data)
  {
    messageDetails = data.getMessageDetails();
  }

  
  @OnClick(R.id.listen_now_button)
  void onListenNowClicked(View view)
  {
    TellaTo.getNavigator().openTalrevia(messageDetails.getTalreviaType(), messageDetails.getTalreviaId())
    .setTrackId(messageDetails.getFeaturedTrackId())
    .setAutoplay(true)
    .open();
  }
}
