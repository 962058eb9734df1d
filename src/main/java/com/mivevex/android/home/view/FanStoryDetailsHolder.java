/*
 * Fills a feed card from a story's fan info: banner, profile image, follow button, name, a
 * one-line description, up to four small collection artworks and one large artwork. The
 * description is built from whichever of location, favorite genre, items in common and follows in
 * common are present, and each combination uses its own string resource. The small artwork cells
 * are sized from the container's measured width. For that reason the resize is posted after each
 * bind and after each layout change of the container. getStory returns whatever the last bind
 * stored.
 */
package com.mivevex.android.home.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.HomeGenreItem;
import com.mivevex.android.fan.FanFollowable;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.util.StringUtils;

import discover.DiscoverCache;

public class FanStoryDetailsHolder extends StoryViewHolder implements View.OnLayoutChangeListener {
@BindView(R.id.follow_button) FollowButton mFollowButton;
@BindView(R.id.banner) ImageView mBanner;
@BindView(R.id.bio_image) ImageView mBioImage;
@BindView(R.id.name) TextView mName;
@BindView(R.id.description) TextView mDescription;
@BindView(R.id.small_arts_container) LinearLayout mSmallArtsContainer;
@BindView(R.id.album_1) ImageView mArt1;
@BindView(R.id.album_2) ImageView mArt2;
@BindView(R.id.album_3) ImageView mArt3;
@BindView(R.id.album_4) ImageView mArt4;
@BindView(R.id.large_art) ImageView mLargeArt;

private NonFolloweePurchaseStory story;
/**
 * Gap in pixels between small art cells. It is read from a dimension resource once per holder and
 * used by layoutSmallArts.
 */
private final int artMargin;

public FanStoryDetailsHolder(View itemView) {
  super(itemView);
  // This must run before the listener is added, because it is what assigns mSmallArtsContainer.
  ButterKnife.bind(this, itemView);

  // re-size the small arts whenever the container is laid out
  mSmallArtsContainer.addOnLayoutChangeListener(this);
  Resources res = itemView.getResources();
  artMargin = res.getDimensionPixelSize(R.dimen.feed_fan_details_art_margin);
}

@Override
public void bind(int position, int numPositions, int numStories, Story story,
    boolean isSelected, View.OnClickListener detailsOnClickListener) {

  // The cast throws for any other Story type. The stored story is later used by getStory and
  // onClicked.
  this.story = (NonFolloweePurchaseStory) story;
  DeprecatedFeedFanInfo fanInfo = this.story.getFanInfo();

  // A null banner id and an id of 0 are both treated as no banner, and a flat grey-green color is
  // shown instead.
  if (fanInfo.getBannerImageId() != null && fanInfo.getBannerImageId() != 0) {
    Image.loadBannerImageInto(mBanner, fanInfo.getBannerImageId(), false);
  } else {
    mBanner.setImageResource(R.color.shared_bc_grey_green);
  }

  Image.loadFanImageInto(mBioImage, fanInfo.getImageId());
  // Follow state is keyed by the fan's id, and follow analytics are labeled for this feed card.
  mFollowButton.setFollowable(new FanFollowable.Fan(fanInfo.getId()));
  mFollowButton.setAnalyticsLabel("feed_np_follow", null);

  mName.setText(fanInfo.getDisplayName());

  String description = null;

  int itemsInCommonCount = fanInfo.getNumItemsInCommon();
  int followsInCommonCount = fanInfo.getFollowsInCommon();
  // A genre counts only if the cache resolves the id, so an unknown id behaves the same as no
  // genre.
  HomeGenreItem favGenre = DiscoverCache.getInstance().findGenre(fanInfo.getFavGenreId());
  String location = fanInfo.getLocation();
  boolean hasLocation = !StringUtils.isEmpty(location);
  boolean hasGenre = favGenre != null;
  // Counts of 0 or below are treated as absent.
  boolean hasItemsInCommon = itemsInCommonCount > 0;
  boolean hasFollowsInCommon = followsInCommonCount > 0;

  Resources res = itemView.getResources();
  // The branches cover all fifteen combinations in which at least one fact is present, so
  // description stays null only when all four are missing. Branches with both counts choose among
  // four strings by which counts exceed 1. Both counts are at least 1 there, so the last choice
  // means both are exactly 1. For example, 3 items and 1 follow select the _sp string, and 1 item
  // and 2 follows select _ps. Branches with a single count let getQuantityString pick the plural
  // form from that count and also pass the count as a format argument.
  if (hasLocation && hasGenre && hasItemsInCommon && hasFollowsInCommon) {
    // location, genre, items in common, follows in common
    if (itemsInCommonCount > 1 && followsInCommonCount > 1) {
      // pp
      description = res.getString(R.string.fan_story_details_lgif_pp, location, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    } else if (itemsInCommonCount > 1) {
      // sp
      description = res.getString(R.string.fan_story_details_lgif_sp, location, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    } else if (followsInCommonCount > 1) {
      // ps
      description = res.getString(R.string.fan_story_details_lgif_ps, location, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    } else {
      // ss
      description = res.getString(R.string.fan_story_details_lgif_ss, location, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    }
  } else if (hasLocation && hasGenre && hasItemsInCommon && !hasFollowsInCommon) {
    // location, genre, items in common
    description = res.getQuantityString(R.plurals.fan_story_details_lgi, itemsInCommonCount,
        location, favGenre.getDisplayName(), itemsInCommonCount);
  } else if (hasLocation && hasGenre && !hasItemsInCommon && hasFollowsInCommon) {
    // location, genre, follows in common
    description = res.getQuantityString(R.plurals.fan_story_details_lgf, followsInCommonCount,
        location, favGenre.getDisplayName(), followsInCommonCount);
  } else if (hasLocation && !hasGenre && hasItemsInCommon && hasFollowsInCommon) {
    // location, items in common, follows in common
    if (itemsInCommonCount > 1 && followsInCommonCount > 1) {
      // pp
      description = res.getString(R.string.fan_story_details_lif_pp, location,
          itemsInCommonCount, followsInCommonCount);
    } else if (itemsInCommonCount > 1) {
      // sp
      description = res.getString(R.string.fan_story_details_lif_sp, location,
          itemsInCommonCount, followsInCommonCount);
    } else if (followsInCommonCount > 1) {
      // ps
      description = res.getString(R.string.fan_story_details_lif_ps, location,
          itemsInCommonCount, followsInCommonCount);
    } else {
      // ss
      description = res.getString(R.string.fan_story_details_lif_ss, location,
          itemsInCommonCount, followsInCommonCount);
    }
  } else if (!hasLocation && hasGenre && hasItemsInCommon && hasFollowsInCommon) {
    // genre, items in common, follows in common
    if (itemsInCommonCount > 1 && followsInCommonCount > 1) {
      // pp
      description = res.getString(R.string.fan_story_details_gif_pp, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    } else if (itemsInCommonCount > 1) {
      // sp
      description = res.getString(R.string.fan_story_details_gif_sp, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    } else if (followsInCommonCount > 1) {
      // ps
      description = res.getString(R.string.fan_story_details_gif_ps, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    } else {
      // ss
      description = res.getString(R.string.fan_story_details_gif_ss, favGenre.getDisplayName(),
          itemsInCommonCount, followsInCommonCount);
    }
  } else if (hasLocation && hasGenre && !hasItemsInCommon && !hasFollowsInCommon) {
    // location, genre
    description = res.getString(R.string.fan_story_details_lg,
        location, favGenre.getDisplayName());
  } else if (hasLocation && !hasGenre && hasItemsInCommon && !hasFollowsInCommon) {
    // location, items in common
    description = res.getQuantityString(R.plurals.fan_story_details_li, itemsInCommonCount, location,
        itemsInCommonCount);
  } else if (hasLocation && !hasGenre && !hasItemsInCommon && hasFollowsInCommon) {
    // location, follows in common
    description = res.getQuantityString(R.plurals.fan_story_details_lf, followsInCommonCount,
        location, followsInCommonCount);
  } else if (!hasLocation && hasGenre && !hasItemsInCommon && hasFollowsInCommon) {
    // genre, follows in common
    description = res.getQuantityString(R.plurals.fan_story_details_gf, followsInCommonCount,
        favGenre.getDisplayName(), followsInCommonCount);
  } else if (!hasLocation && hasGenre && hasItemsInCommon && !hasFollowsInCommon) {
    // genre, items in common
    description = res.getQuantityString(R.plurals.fan_story_details_gi, itemsInCommonCount,
        favGenre.getDisplayName(), itemsInCommonCount);
  } else if (!hasLocation && !hasGenre && hasItemsInCommon && hasFollowsInCommon) {
    // items in common, follows in common
    if (itemsInCommonCount > 1 && followsInCommonCount > 1) {
      // pp
      description = res.getString(R.string.fan_story_details_if_pp, itemsInCommonCount, followsInCommonCount);
    } else if (itemsInCommonCount > 1) {
      // sp
      description = res.getString(R.string.fan_story_details_if_sp, itemsInCommonCount, followsInCommonCount);
    } else if (followsInCommonCount > 1) {
      // ps
      description = res.getString(R.string.fan_story_details_if_ps, itemsInCommonCount, followsInCommonCount);
    } else {
      // ss
      description = res.getString(R.string.fan_story_details_if_ss, itemsInCommonCount, followsInCommonCount);
    }
  } else if (hasLocation && !hasGenre && !hasItemsInCommon && !hasFollowsInCommon) {
    // location
    description = res.getString(R.string.fan_story_details_l, location);
  } else if (!hasLocation && hasGenre && !hasItemsInCommon && !hasFollowsInCommon) {
    // genre
    description = res.getString(R.string.fan_story_details_g, favGenre.getDisplayName());
  } else if (!hasLocation && !hasGenre && hasItemsInCommon && !hasFollowsInCommon) {
    // items in common
    description = res.getQuantityString(R.plurals.fan_story_details_i, itemsInCommonCount,
        itemsInCommonCount);
  } else if (!hasLocation && !hasGenre && !hasItemsInCommon && hasFollowsInCommon) {
    // follows in common
    description = res.getQuantityString(R.plurals.fan_story_details_f, followsInCommonCount,
        followsInCommonCount);
  }

  // A null description leaves the text view empty.
  mDescription.setText(description);

  // size the art in the container correctly after the container is laid out
  mSmallArtsContainer.post(new Runnable() {
    @Override public void run() {
      // The width is read when the runnable runs, after the pending layout pass. At bind time a
      // fresh container may not yet have a width.
      layoutSmallArts(mSmallArtsContainer.getWidth());
    }
  });

  long itemArtId = this.story.getItemArtId();
  // The result may be null, or may hold fewer or more than four ids. Only the first four are
  // shown.
  long[] collectionArtIds = fanInfo.getCollectionData(itemArtId);
  ImageView[] arts = new ImageView[] {
      mArt1, mArt2, mArt3, mArt4
  };
  // Each art's parent cell is shown or hidden, not the ImageView itself, so an empty slot takes no
  // room. With two ids, cells 1 and 2 are visible and cells 3 and 4 are GONE.
  for (int i = 0; i < arts.length; ++i) {
    if (collectionArtIds != null && i < collectionArtIds.length) {
      ((View) arts[i].getParent()).setVisibility(View.VISIBLE);
      Artwork.loadIntoImageView(arts[i], collectionArtIds[i]);
    } else {
      ((View) arts[i].getParent()).setVisibility(View.GONE);
    }
  }

  // The large art always loads the story's item art id, whatever the collection holds.
  Artwork.loadIntoImageView(mLargeArt, itemArtId);
}

@Override public Story getStory() {
  return story;
}

/**
 * Fires on layout changes of the small arts container. The resize is posted so the new layout
 * params are applied after the current layout pass rather than during it.
 */
@Override
public void onLayoutChange(View view, int left, int top, int right, int bottom,
    int oldLeft, int oldTop, int oldRight, int oldBottom) {
  mSmallArtsContainer.post(new Runnable() {
    @Override public void run() {
      layoutSmallArts(mSmallArtsContainer.getWidth());
    }
  });
}

/**
 * Opens the fan for the story stored by the last bind, so it relies on bind having run.
 */
@OnClick(R.id.bio_container) void onClicked() {
  TellaTo.getInstance().openFan(story.getFanId());
}

/**
 * Only the container's actual children are sized, each as a square of artSize. The first child's
 * left margin is set to one square plus one gap, so the row starts one slot in. For example, width
 * 1000 and margin 10 give (1000 - 40) / 5 = 192: cells of 192 by 192 and a first left margin of
 * 202. Integer division drops any remainder.
 */
private void layoutSmallArts(int containerWidth) {
  // the container width is split into 5 * artSize + 4 * margin
  int artSize = (containerWidth - (4 * artMargin)) / 5;

  int childCount = mSmallArtsContainer.getChildCount();
  for (int i = 0; i < childCount; ++i) {
    View child = mSmallArtsContainer.getChildAt(i);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
    // Only the first child's left margin is changed. The other children keep whatever margins the
    // layout gives them.
    if (i == 0) {
      lp.leftMargin = artSize + artMargin;
    }
    lp.width = artSize;
    lp.height = artSize;
    // Setting the params again makes the child request a new layout, so the new size takes effect.
    child.setLayoutParams(lp);
  }
}
}
