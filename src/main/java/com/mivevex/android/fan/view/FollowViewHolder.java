/*
 * Binds one row of a follow list to either a fan or a band, shared by the followers and following
 * adapters and by their placeholder subclasses. Each bind call writes the row's id into one of two
 * view tags and clears the other, and onClick later reads those tags to open the fan or band page.
 * A row that matches the signed-in fan or band hides its follow button and shows a "that's you"
 * label instead. The "new" badge is set up once in the constructor, and bind only toggles whether
 * it is visible.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.fan.model.SimpleFollowableBand;
import com.mivevex.android.fan.model.SimpleFollowableFan;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.widget.BadgeView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.fan.data.FollowedBand;
import com.mivevex.tellato.fan.data.FollowedFollowingFan;
import com.mivevex.generated.Controllers;

/**
 * Represents a followed or following fan or band in the follow adapters.
 */
class FollowViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, MonkeyableHolder {

  /**
   * The adapters return VIEW_TYPE from getItemViewType and match it in onCreateViewHolder, and
   * they inflate LAYOUT for it.
   */
  public static final int LAYOUT = R.layout.fan_artist_follow_holder;
  public static final int VIEW_TYPE = R.id.fan_artist_follow_holder;

  /**
   * True only for rows in the followers list, and it gates the "new" badge.
   */
  private final boolean mIsFollower;

  FollowViewHolder(View itemView, boolean isFollower) {
    super(itemView);
    mIsFollower = isFollower;

    // The badge view is optional in the layout, so it is null-checked here and again in each bind.
    BadgeView badge = (BadgeView) itemView.findViewById(R.id.item_badge);
    if (badge != null) {
      badge.update(ContextCompat.getColor(itemView.getContext(), R.color.badgeNewBG),
          itemView.getResources().getString(R.string.util_badge_new));
    }
    itemView.setOnClickListener(this);
  }

  public void bind(Context context, FollowedFollowingFan fan, boolean isForLoggedInUser, boolean isNew) {
    // Holders are recycled and onClick acts on any non-null tag, so the band tag is cleared here;
    // otherwise a row that last showed a band would open that band too.
    itemView.setTag(R.id.item_tag_band_id, null);
    itemView.setTag(R.id.item_tag_fan_id, fan.getId());

    ImageView bioImage = (ImageView) itemView.findViewById(R.id.item_bio_image);
    Image.loadFanImageInto(bioImage, fan.getImageId());

    // Falls back to the username when the name is null or empty, and the same text is passed to
    // the follow button's followable.
    final String displayName = TextUtils.isEmpty(fan.getName()) ? fan.getUsername() : fan.getName();
    TextView name = (TextView) itemView.findViewById(R.id.name);
    name.setText(displayName);

    TextView location = (TextView) itemView.findViewById(R.id.location);
    if (TextUtils.isEmpty(fan.getLocation())) {
      location.setVisibility(View.GONE);
    } else {
      location.setVisibility(View.VISIBLE);
      location.setText(fan.getLocation());
    }

    FollowButton followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
    followButton.setShouldConfirmUnfollow(isForLoggedInUser);

    View thatsYou = itemView.findViewById(R.id.thats_you_label);
    // Compares the row's fan id with the signed-in fan's bio id, and only when someone is logged
    // in.
    if (LoginController.loggedIn() && fan.getId() == Controllers.bio().getId()) {
      followButton.setVisibility(View.GONE);
      thatsYou.setVisibility(View.VISIBLE);
    } else {
      followButton.setVisibility(View.VISIBLE);
      thatsYou.setVisibility(View.GONE);
      followButton.setFollowable(new SimpleFollowableFan(fan.getId(), displayName));
    }

    BadgeView badge = (BadgeView) itemView.findViewById(R.id.item_badge);
    if (badge != null) {
      // Shown only when all three hold: this is the followers list, it belongs to the logged-in
      // user, and the row is flagged new.
      if (mIsFollower && isForLoggedInUser && isNew) {
        badge.setVisibility(View.VISIBLE);
      } else {
        badge.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does nothing here. NoFollowersViewHolder overrides it to add its own setup, and the adapters
   * call it for placeholder rows.
   */
  public void bind(Context context, boolean isForLoggedInUser) {
  }

  public void bind(Context context, FollowedBand band, boolean isForLoggedInUser) {
    itemView.setTag(R.id.item_tag_band_id, band.getId());
    itemView.setTag(R.id.item_tag_fan_id, null);

    ImageView bioImage = (ImageView) itemView.findViewById(R.id.item_bio_image);
    // Picks the band's own image first, then its latest artwork, and otherwise the last fallback
    // call.
    if (band.getImageId() != null) {
      Image.loadBandImageInto(bioImage, band.getImageId());
    } else if (band.getLatestArtId() != null) {
      Artwork.loadIntoImageView(bioImage, band.getLatestArtId());
    } else {
        Artwork.loadIntoImageView(bioImage, 0L);
    }

    TextView name = (TextView) itemView.findViewById(R.id.name);
    name.setText(band.getName());

    TextView location = (TextView) itemView.findViewById(R.id.location);
    if (TextUtils.isEmpty(band.getLocation())) {
      location.setVisibility(View.GONE);
    } else {
      location.setVisibility(View.VISIBLE);
      location.setText(band.getLocation());
    }

    FollowButton followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
    followButton.setShouldConfirmUnfollow(isForLoggedInUser);
    View thatsYou = itemView.findViewById(R.id.thats_you_label);
    // The band data is null-checked before its id is read, so a user without band data always sees
    // the follow button.
    if (LoginController.loggedIn() && Controllers.subscriptions().getBandData() != null &&
        band.getId() == Controllers.subscriptions().getBandData().getId()) {
      followButton.setVisibility(View.GONE);
      thatsYou.setVisibility(View.VISIBLE);
    } else {
      followButton.setVisibility(View.VISIBLE);
      thatsYou.setVisibility(View.GONE);
      followButton.setFollowable(new SimpleFollowableBand(band.getId(), band.getName()));
    }

    BadgeView badge = (BadgeView) itemView.findViewById(R.id.item_badge);
    if (badge != null) {
      // Bands never get the "new" badge.
      badge.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {
    // Exactly one tag is set by the latest bind, so only one page opens.
    Object fanIdTag = view.getTag(R.id.item_tag_fan_id);
    Object artistIdTag = view.getTag(R.id.item_tag_band_id);
    if (fanIdTag != null) {
      Controllers.views().showFan(view.getContext(), (long) fanIdTag);
    }
    if (artistIdTag != null) {
      Controllers.views().showBand(view.getContext(), (Long) artistIdTag);
    }
  }

  @Override
  public void monkeyTestAction(MonkeyController monkey) {
    // Clicks the whole row, which routes through onClick.
    itemView.performClick();
  }

}
