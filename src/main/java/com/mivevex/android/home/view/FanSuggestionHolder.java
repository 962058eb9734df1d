/*
 * Binds one card in the horizontal list of suggested fans. Binding sets the card's left margin,
 * the click-through to the fan page, the banner, avatar and collection images, a details label,
 * the follow button and the dismiss action. The dismiss action removes the suggestion through the
 * owning adapter, which is held weakly. Most subviews are looked up and null-checked, so layouts
 * that lack some of them still bind.
 */
package com.mivevex.android.home.view;

import android.content.res.Resources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.fan.FanFollowController;
import com.mivevex.android.home.FanSuggestionsAdapter;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.home.data.SuggestedFan;
import com.mivevex.generated.Controllers;

import java.lang.ref.WeakReference;

public class FanSuggestionHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {

  public static final int LAYOUT = R.layout.home_fan_suggestion;

  /**
   * A weak reference, so cards held by listeners or pools do not keep the adapter alive. Dismiss
   * taps are ignored once it has been collected.
   */
  private final WeakReference<FanSuggestionsAdapter> mAdapter;

  public FanSuggestionHolder(final View rootView, final FanSuggestionsAdapter adapter) {
    super(rootView);
    mAdapter = new WeakReference<>(adapter);
  }

  public void setFanSuggestion(SuggestedFan suggestion, boolean isFirst, int firstItemPaddingDp) {
    Resources res = itemView.getResources();
    ViewUtils viewUtils = Controllers.views();

    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)itemView.getLayoutParams();
    // Only the first card gets the extra left inset. The others are reset to 0 explicitly because
    // a recycled card may still carry the first card's margin.
    if (isFirst) {
      params.leftMargin = (int) viewUtils.dipToPixels(firstItemPaddingDp);
    } else {
      params.leftMargin = 0;
    }
    itemView.setLayoutParams(params);

    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Controllers.views().showFan(v.getContext(), suggestion.getFanId());
      }
    });

    ImageView banner = (ImageView)itemView.findViewById(R.id.banner);
    if (banner != null) {
      // Banner ids of 0 or below fall back to a built-in gradient drawable.
      if (suggestion.getBannerImageId() > 0) {
        Image.loadBannerImageInto(banner, suggestion.getBannerImageId(), false);
      } else {
        banner.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.shared_gradient_purp_green));
      }
    }

    ImageView image = (ImageView) itemView.findViewById(R.id.image);
    // When there is no positive image id, the avatar is cleared so a recycled card does not show
    // the previous fan's picture.
    if (image != null && suggestion.getImageId() > 0) {
      Image.loadFanImageInto(image, suggestion.getImageId());
    } else if (image != null) {
      image.setImageDrawable(null);
    }

    LinearLayout collectionImages = (LinearLayout)itemView.findViewById(R.id.collection_images);
    long[] collectionImageIds = suggestion.getCollectionImages();
    if (collectionImages != null) {
      int slotCount = collectionImages.getChildCount();
      int idCount = collectionImageIds.length;
      // Loads min(slots, ids) images. For example, 3 slots and 5 ids fill all 3 slots, while 3
      // slots and 2 ids fill 2 slots and leave the third with whatever it last showed.
      for (int i = 0; i < slotCount && i < idCount; i++) {
        ImageView collectionImg = (ImageView)collectionImages.getChildAt(i);
        Artwork.loadIntoImageView(collectionImg, collectionImageIds[i]);
      }
    }

    TextView name = (TextView)itemView.findViewById(R.id.name);
    //noinspection ConstantConditions
    name.setText(suggestion.getDisplayName());

    TextView details = (TextView)itemView.findViewById(R.id.details);
    if (details != null) {
      int itemsInCommon = suggestion.getNumItemsInCommon();
      int followsInCommon = suggestion.getFollowsInCommon();
      String favGenre = suggestion.getFavoriteGenreName();
      details.setVisibility(View.VISIBLE);
      String location = suggestion.getLocation();
      // Builds the label as an optional location line followed by parts joined with a non-breaking
      // " / ". For example, a location, a genre and 3 items in common give "location\ngenre / <3
      // items plural>".
      StringBuilder label = new StringBuilder();
      if (!TextUtils.isEmpty(location)) {
        label.append(location);
        label.append("\n");
      }
      int parts = 0;
      if (!TextUtils.isEmpty(favGenre)) {
        label.append(favGenre);
        parts++;
      }
      // The in-common counts are added only for a logged-in user. Each count is shown only when it
      // is positive, and the separator is added only after an earlier part.
      if (Controllers.login().isLoggedIn()) {
        if (itemsInCommon > 0) {
          if (parts > 0) {
            label.append("\u00A0/\u00A0");
          }
          label.append(res.getQuantityString(R.plurals.suggested_fan_items_in_common, itemsInCommon, itemsInCommon));
          parts++;
        }
        if (followsInCommon > 0) {
          if (parts > 0) {
            label.append("\u00A0/\u00A0");
          }
          label.append(res.getQuantityString(R.plurals.suggested_fan_follows_in_common, followsInCommon, followsInCommon));
          parts++;
        }
      }
      details.setText(label);
    }

    FollowButton followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
    if (followButton != null) {
      followButton.setFollowable(new FanFollowController.SimpleFollowable(suggestion.getFanId()));
      // Only the first event name is set; the second is passed as null.
      followButton.setEventNames("feed_sf_follow", null);
    }

    View dismiss = itemView.findViewById(R.id.dismiss);
    if (dismiss != null) {
      dismiss.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FanSuggestionsAdapter adapter = mAdapter.get();
          if (adapter != null) {
            adapter.removeSuggestion(suggestion);
          }
        }
      });
    }
  }

  @Override
  public void monkeyTestAction(MonkeyController monkey) {
    if (itemView != null) {
      itemView.performClick();
    }
  }
}
