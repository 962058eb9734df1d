/*
 * Shows a video thumbnail sized to the video's aspect ratio and opens the video when the thumbnail
 * or the play button is tapped. bind stores the video info that the shared click handler reads.
 */
package app.messaging.view;

import android.view.View;

import api.Controllers;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.tellato.messaging.data.DeprecatedVideoInfo;
import com.mivevex.shared.platform.Platform;

public class VideoViewHolder extends MessageViewHolder {
    public View playButton;
    public DeprecatedVideoInfo videoInfo;
    public AspectRatioImageView thumbnail;

    public VideoViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListeners(itemView);
    }

    private void bindClickListeners(View view) {
        view.findViewById(R.id.image).setOnClickListener(c -> onClick(c));
        view.findViewById(R.id.play_button).setOnClickListener(c -> onClick(c));
    }

    private void bindViews(View view) {
        thumbnail = (AspectRatioImageView) view.findViewById(R.id.image);
        playButton = view.findViewById(R.id.play_button);
    }

    @Override
    public void bind(MessageRow row) {
        videoInfo = row.getDetails().getVideoInfo();
        // The original aspect is cast to float and set on the view before the poster image loads
        // into it.
        thumbnail.setAspectRatio((float) videoInfo.getOriginalAspect());
        Image.loadSubscriptionVideoThumbInto(thumbnail, videoInfo.getPosterImageId());
    }

    public void onClick(View view) {
        // With no connection, a snackbar shows and nothing opens. This check runs before the null
        // check, so it applies even when no video is bound.
        if (!Platform.getNetwork().isConnected()) {
            Controllers.getViewUtils().showOfflineSnackbar(view.getContext());
            return;
        }

        if (videoInfo == null) {
            return;
        }

        // getURL is told whether the network is Wi-Fi, so the link opened can differ between Wi-Fi
        // and other connections.
        String url = videoInfo.getURL(Platform.getNetwork().isWifi());
        TellaTo.getInstance().openVideo(url);
    }
}
