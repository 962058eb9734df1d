/*
 * Binds one supporter's review inside a story. The row index selects the supporter from the
 * story's supporters manager. That supporter's avatar, name, linkified reason and optional
 * favorite track are filled in. A shared listener records a stats event and opens the fan page,
 * and it is attached to the avatar and, when the reason has no links, to the review container.
 * Nothing is bound when the story has no manager.
 */
package com.mivevex.android.home.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.generated.Controllers;

import java.lang.ref.WeakReference;

/**
 * Holder for the fan review view. If the supporter avatar is clicked the
 * user is sent to the supporter's fan page. If the review has no links, clicking
 * the review container does the same.
 */
public class FanReviewHolder extends FeedViewHolder implements MonkeyableHolder {

  public static final int VIEW_TYPE = R.id.feed_story_collected_by_review;
  public static final int LAYOUT = R.layout.feed_collected_by_fan_review;

  private Story mStory;

  /**
   * The weak reference lets the supporter be collected while a listener is still attached to the
   * view. In that case a tap records nothing and opens nothing.
   */
  private static class ViewFanListener implements View.OnClickListener {
    private final WeakReference<TalreviaCollector> mSupporter;

    ViewFanListener(TalreviaCollector details) {
      mSupporter = new WeakReference<>(details);
    }

    @Override
    public void onClick(View v) {
      TalreviaCollector supporter = mSupporter.get();
      if (supporter != null) {
        Controllers.stats().recordEvent("supported_by_tap_feed");
        Controllers.views().showFan(v.getContext(), supporter.getFanId());
      }
    }
  }

  private final View mReviewContainer;
  private final ImageView mReviewerImage;
  private final TextView mReviewerName;
  private final TextView mJustification;
  private final TextView mFavoriteTrack;

  public FanReviewHolder(View container) {
    super(container);
    mReviewContainer = container.findViewById(R.id.review_container);
    mReviewerImage = (ImageView)container.findViewById(R.id.reviewer_image);
    mReviewerName = (TextView)container.findViewById(R.id.reviewer_name);
    mJustification = (TextView)container.findViewById(R.id.review_justification);
    mFavoriteTrack = (TextView)container.findViewById(R.id.review_fav_track);
  }

  @Override
  public void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource) {
    mStory = story;
    Context c = itemView.getContext();
    SupportersManager manager = Controllers.home().getSupportersManager(story);
    if (manager != null) {
      // The row argument is used directly as the supporter index, so rows must be numbered in the
      // manager's list of justified supporters.
      TalreviaCollector details = manager.getJustifiedSupporterAtIndex(row);
      ViewFanListener listener = new ViewFanListener(details);
      // When the supporter is the signed-in user, the image id comes from the user's own bio
      // rather than from the supporter record.
      Image.loadFanImageInto(mReviewerImage, (details.getFanId() == Controllers.bio().getId()) ? Controllers.bio().getImageId() : details.getImageId());
      mReviewerImage.setOnClickListener(listener);
      mReviewerName.setText(details.getName());
      mJustification.setText(Utils.linkifyText(details.getWhy()));
      // When the reason contains a link, the container listener is removed so that tapping a link
      // only follows it. Without links, the movement method is cleared and the whole container
      // opens the fan page. Both branches reset state left over from a recycled bind.
      if (Utils.whyContainsLink(details.getWhy())) {
        mJustification.setMovementMethod(LinkMovementMethod.getInstance());
        mReviewContainer.setOnClickListener(null);
      } else {
        mJustification.setMovementMethod(null);
        mReviewContainer.setOnClickListener(listener);
      }
      // The favorite track view is hidden first and shown again only when a title exists, so a
      // recycled row never shows the previous supporter's track.
      mFavoriteTrack.setVisibility(View.GONE);
      if (!TextUtils.isEmpty(details.getFavTrackTitle())) {
        mFavoriteTrack.setText(c.getResources().getString(R.string.favorite_track_title_tmpl, details.getFavTrackTitle()));
        mFavoriteTrack.setVisibility(View.VISIBLE);
      }
    }
  }

  @Nullable
  @Override
  public Story getStory() {
    return mStory;
  }

  @Override
  public void monkeyTestAction(MonkeyController monkey) {
    mReviewerImage.performClick();
  }
}
