/*
 * Shows a message's release artwork. For new-release messages only, a tap opens that release with
 * its featured track set to autoplay.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class ReleaseArtHolder extends BulkItemHolder
{
  @BindView(R.id.talrevia_art)
  ImageView mArtView;

  private DeprecatedMessageDetails messageDetails;

  
  public ReleaseArtHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    messageDetails = data.getMessageDetails();
    // Loaded from the art id using the feed-story image settings.
    Artwork.loadIntoFeedStory(mArtView, messageDetails.getArtId());
  }

  /**
   * With no id, the click binding attaches to the row's root view, so a tap anywhere on the row
   * lands here.
   */
  @OnClick
  public void onArtClick(View v)
  {
    // Taps on other messages are ignored.
    if (messageDetails.isNewRelease()) {
      TellaTo.getNavigator().openTalrevia(messageDetails.getTalreviaType(), messageDetails.getTalreviaId())
      .setTrackId(messageDetails.getFeaturedTrackId())
      .setAutoplay(true)
      .open();
    }
  }
}
