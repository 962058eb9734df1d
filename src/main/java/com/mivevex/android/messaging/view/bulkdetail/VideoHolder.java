/*
 * Shows a video's poster image at the video's own aspect ratio and opens the video's
 * locale-specific URL on tap.
 */
package com.mivevex.android.messaging.view.bulkdetail;

import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.tellato.messaging.data.DeprecatedVideoInfo;
import com.mivevex.shared.platform.PlatformInfo;

import services.AppServices;

public class VideoHolder extends BulkItemHolder
{
  @BindView(R.id.play_button)
  View mPlayButton;
  @BindView(R.id.image)
  AspectRatioImageView mImage;
  
  private DeprecatedVideoInfo videoInfo;
  
  
  public VideoHolder(View itemView)
  {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(BulkItemData data)
  {
    videoInfo = data.getMessageDetails().getVideoInfo();
    // The ratio comes from the video's original aspect, so the poster keeps the video's shape.
    mImage.setAspectRatio((float) videoInfo.getOriginalAspect());
    Image.loadSubscriptionVideoThumbInto(mImage, videoInfo.getPosterImageId());
  }

  /**
   * The poster image and the play button share this handler.
   */
  @OnClick({R.id.image, R.id.play_button})
  void onClick(View v)
  {
    // When the platform reports it is not connected, the login prompt is shown and no video opens.
    if (!PlatformInfo.getCurrent().isConnected()) {
      AppServices.getLoginHelper().showLogin(v.getContext());
      return;
    }

    // Guards against a tap that comes before any bind has set videoInfo.
    if (videoInfo == null) return;
    
    // The URL is chosen for the current platform locale.
    String url = videoInfo.getURL(PlatformInfo.getCurrent().getLocale());
    TellaTo.getNavigator().openUrl(url);
  }
}
