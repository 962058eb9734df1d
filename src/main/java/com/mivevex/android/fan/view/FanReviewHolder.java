/*
 * Binds one justified-supporter review row: the reviewer's image, name, linkified reason and an
 * optional favourite-track line. The child position is used directly as the index into the
 * supporters manager, which works because the adapter sets the manager's start index to the first
 * review row. Tapping the image, or the container when the reason has no link, records a stats
 * event and opens that fan's page.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.generated.Controllers;

import java.lang.ref.WeakReference;

public class FanReviewHolder extends CollectionWishlistViewHolder implements MonkeyableHolder {
  public static final int LAYOUT = R.layout.feed_collected_by_fan_review;
  public static final int VIEW_TYPE = R.id.feed_story_collected_by_review;
  private final ImageView mReviewerImage;
  private final TextView mReviewerName;
  private final TextView mJustification;
  private final TextView mFavoriteTrack;
  private final View mReviewContainer;

  public FanReviewHolder(View itemView) {
    super(itemView);
    mReviewContainer = itemView.findViewById(R.id.review_container);
    mReviewerImage = (ImageView) itemView.findViewById(R.id.reviewer_image);
    mReviewerName = (TextView) itemView.findViewById(R.id.reviewer_name);
    mJustification = (TextView) itemView.findViewById(R.id.review_justification);
    mFavoriteTrack = (TextView) itemView.findViewById(R.id.review_fav_track);
  }

  @Override public void bind(Context context, int pos, @NonNull FanBio fan, @NonNull FanCollectionItem item, @Nullable FanTrack track, SupportersManager supportersManager) {
    TalreviaCollector reviewer = supportersManager.getJustifiedSupporterAtIndex(pos);
    ViewFanListener listener = new ViewFanListener(reviewer);
    // When the reviewer's fan id equals the id from Controllers.bio(), the image id comes from
    // that bio instead of the collector record.
    Image.loadFanImageInto(mReviewerImage, reviewer.getFanId() == Controllers.bio().getId() ? Controllers.bio().getImageId() : reviewer.getImageId());
    mReviewerImage.setOnClickListener(listener);
    mReviewerName.setText(reviewer.getName());
    mJustification.setText(Utils.linkifyText(reviewer.getWhy()));
    // With a link in the reason, the text gets link movement and the container loses its listener,
    // so taps go to the links. Both branches set both values because the holder is recycled.
    if (Utils.whyContainsLink(reviewer.getWhy())) {
      mJustification.setMovementMethod(LinkMovementMethod.getInstance());
      mReviewContainer.setOnClickListener(null);
    } else {
      mJustification.setMovementMethod(null);
      mReviewContainer.setOnClickListener(listener);
    }
    // Hidden first so that a recycled row whose new reviewer has no favourite track does not show
    // the previous title.
    mFavoriteTrack.setVisibility(View.GONE);
    if (!TextUtils.isEmpty(reviewer.getFavTrackTitle())) {
      mFavoriteTrack.setText(context.getResources().getString(R.string.favorite_track_title_tmpl, reviewer.getFavTrackTitle()));
      mFavoriteTrack.setVisibility(View.VISIBLE);
    }
  }

  @Override public void monkeyTestAction(MonkeyController controller) {
    mReviewerImage.performClick();
  }

  private static class ViewFanListener implements View.OnClickListener {
    /**
     * Weak reference, so a collector that has been released makes the tap a no-op.
     */
    private final WeakReference<TalreviaCollector> mSupporter;

    ViewFanListener(TalreviaCollector supporter) {
      mSupporter = new WeakReference<>(supporter);
    }

    @Override public void onClick(View view) {
      TalreviaCollector collector = mSupporter.get();
      if (collector != null) {
        Controllers.stats().recordEvent("supported_by_tap_fan_collection");
        Controllers.views().showFan(view.getContext(), collector.getFanId());
      }
    }
  }
}
