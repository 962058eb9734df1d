/*
 * Binds one suggested-fan card: margin, banner, avatar, collection thumbnails, name, a details
 * line, a follow button and a dismiss control. The adapter is held only weakly, so a dismiss tap
 * after the adapter is gone does nothing instead of keeping it reachable. A tap on the card
 * records a stats event and opens the fan's profile; the monkey hook simply performs that tap.
 */
package app.feed3;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFan;

import java.lang.ref.WeakReference;

import api.Controllers;
import app.fan2.FanFollowController;
import app.feed.SuggestedFanAdapter;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;

public class SuggestedFanViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
    public final WeakReference<SuggestedFanAdapter> listenerRef;

    public SuggestedFanViewHolder(View itemView, SuggestedFanAdapter listener) {
        super(itemView);
        listenerRef = new WeakReference<>(listener);
    }

    public void bind(final DeprecatedSuggestedFan fan, boolean first, int listMargin) {
        Resources res = itemView.getResources();
        ViewUtils settingsManager = Controllers.getViewUtils();

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        // Only the first card gets a left margin: listMargin is given in dp and converted to
        // pixels. Every other card is reset to 0 because a recycled view may keep the first card's
        // margin.
        if (first) {
            layoutParams.leftMargin = (int) settingsManager.dpToPx(listMargin);
        } else {
            layoutParams.leftMargin = 0;
        }
        itemView.setLayoutParams(layoutParams);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long fanId = fan.getFanId();
                StatsController.getInstance().recordEvent("feed_sf_tap");
                TellaTo.getInstance().openFanProfile(fanId, true);
            }
        });

        ImageView bannerImage = (ImageView) itemView.findViewById(R.id.banner);
        if (bannerImage != null) {
            // Ids of 0 or less mean no image. The banner then shows a solid colour and the avatar
            // is cleared, so a recycled card does not show a previous fan's pictures.
            if (fan.getBannerImageId() > 0) {
                Image.loadBannerImageInto(bannerImage, fan.getBannerImageId(), false);
            } else {
                bannerImage.setImageResource(R.color.shared_bc_grey_green);
            }
        }

        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        if (image != null) {
            if (fan.getImageId() > 0) {
                Image.loadFanImageInto(image, fan.getImageId());
            } else {
                image.setImageDrawable(null);
            }
        }

        LinearLayout imagesLayout = (LinearLayout) itemView.findViewById(R.id.collection_images);
        long[] collectionImageIds = fan.getCollectionImages();
        if (imagesLayout != null) {
            int childCount = imagesLayout.getChildCount();
            int imageCount = collectionImageIds.length;
            // Fills only as many slots as both the layout and the id array allow; for example,
            // three child views and two ids load the first two.
            for (int i = 0; i < childCount && i < imageCount; i++) {
                ImageView imageView = (ImageView) imagesLayout.getChildAt(i);
                Artwork.loadIntoImageView(imageView, collectionImageIds[i]);
            }
        }

        TextView name = (TextView) itemView.findViewById(R.id.name);
        name.setText(fan.getDisplayName());

        TextView details = (TextView) itemView.findViewById(R.id.details);
        if (details != null) {
            int numItemsInCommon = fan.getNumItemsInCommon();
            int numFollowsInCommon = fan.getFollowsInCommon();

            String favoriteGenre = fan.getFavoriteGenreName();

            // numItems counts the parts written after the location line, so the non-breaking " / "
            // separator goes only between parts. For example, a location, a genre and 3 items in
            // common give the location, a newline, then the genre, a separator and the items
            // phrase.
            int numItems = 0;
            details.setVisibility(View.VISIBLE);

            String location = fan.getLocation();
            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(location)) {
                sb.append(location);
                sb.append("\n");
            }

            if (!TextUtils.isEmpty(favoriteGenre)) {
                sb.append(favoriteGenre);
                numItems++;
            }

            // Counts in common are added only when the fragment host reports itself available;
            // otherwise the details hold at most the location and genre.
            if (Controllers.getTalreviaFragmentHost().isAvailable()) {
                if (numItemsInCommon > 0) {
                    if (numItems > 0) {
                        sb.append("\u00a0/\u00a0");
                    }
                    // getQuantityString receives the count twice: once to choose the plural form
                    // and once as the format argument.
                    sb.append(res.getQuantityString(R.plurals.suggested_fan_items_in_common, numItemsInCommon,
                            numItemsInCommon));
                    numItems++;
                }

                if (numFollowsInCommon > 0) {
                    if (numItems > 0) {
                        sb.append("\u00a0/\u00a0");
                    }
                    sb.append(res.getQuantityString(R.plurals.suggested_fan_follows_in_common, numFollowsInCommon,
                            numFollowsInCommon));
                    numItems++;
                }
            }

            details.setText(sb);
        }

        FollowButton followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
        if (followButton != null) {
            // The follow button gets a new follow entry for this fan on each bind, with
            // "feed_sf_follow" as its tracking key.
            followButton.setFollowable(new FanFollowController.FanFollowEntry(fan.getFanId()));

            followButton.setTrackingUrls("feed_sf_follow", null);
        }

        View dismissView = itemView.findViewById(R.id.dismiss);
        if (dismissView != null) {
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SuggestedFanAdapter adapter = listenerRef.get();
                    if (adapter == null) {
                        return;
                    }
                    adapter.dismissFan(fan);
                }
            });
        }

    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        if (itemView == null) {
            return;
        }
        itemView.performClick();
    }
}
