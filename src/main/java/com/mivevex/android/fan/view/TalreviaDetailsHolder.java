/*
 * Fills a collection item's details card: title, artist line, collection controls and a "listen
 * now" button that opens the talrevia. bind sets all of them from the FanCollectionItem and
 * FanBio, shows the collection controls and hides the subscription controls. setBackgroundResource
 * lets the owner change the card background, and monkey testing passes straight to the collection
 * controls.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.widget.CollectionControlsContainer;
import com.mivevex.tellato.stat.Referrers;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

public class TalreviaDetailsHolder extends CollectionWishlistViewHolder implements MonkeyableHolder {
    public static final int VIEW_TYPE = R.id.feed_story_talrevia_details;
    public static final int LAYOUT = R.layout.feed_talrevia_details_view;

    private final CollectionControlsContainer mCollectionControls;
    private final TextView mTitle;
    private final TextView mArtist;
    private final View mBackground;
    private final View mListenNowButton;
    private final View mSubscriptionControls;

    public TalreviaDetailsHolder(View itemView) {
        super(itemView);
        mBackground = itemView.findViewById(R.id.background);
        mTitle = itemView.findViewById(R.id.title);
        mArtist = itemView.findViewById(R.id.artist);
        mCollectionControls = itemView.findViewById(R.id.collection_controls);
        mSubscriptionControls = itemView.findViewById(R.id.subscription_controls);
        mListenNowButton = itemView.findViewById(R.id.listen_now);
    }

    @Override
    public void bind(Context ctx, int version, @NonNull FanBio fanBio, @NonNull FanCollectionItem item,
                     @Nullable FanTrack track, SupportersManager supportersManager) {

        // The album title is added only when all of these hold: a track exists, it has an album
        // name for 0L, the type is 't', and the item's album title is non-empty. Otherwise only
        // the item title is shown.
        if (track != null && track.getAlbumName(0L) != null && item.getTalreviaType() == 't'
                && !TextUtils.isEmpty(item.getAlbumTitle())) {
            mTitle.setText(ctx.getString(R.string.util_talrevia_title_from_tpl_newline, item.getTitle(), item.getAlbumTitle()));
        } else {
            mTitle.setText(item.getTitle());
        }

        String artistName = item.getBandName();
        // Falls back to the talrevia artist when the band name is null or empty.
        if (TextUtils.isEmpty(artistName)) {
            artistName = item.getTalreviaArtist();
        }
        // If both names are null or empty, that value is still passed to the template as it is.
        mArtist.setText(ctx.getString(R.string.util_talrevia_by_tpl, artistName));
        // The referrer is built from the profile owner's username, not the item's.
        mCollectionControls.setTalrevia(new CollectionControlsContainer.TalreviaDeets(item.getTalreviaType(), item.getTalreviaId(),
                item.getBandId(), item.getUrl(), Referrers.fanCollection(fanBio.getUsername()), item.getPurchaseInfo(), item.getPurchasableMetadata()));
        mCollectionControls.setClickEvents("fan_collection_wishlist", "share_talrevia");
        mCollectionControls.setAlwaysShowViewAlbumButton(true);

        // set up the listen now button
        mListenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind and captures this bind's item, so a
                // recycled holder opens the most recently bound talrevia.
                Controllers.views().showTalrevia(v.getContext(), item.getTalreviaType(), item.getTalreviaId());
            }
        });

        // set visibility
        mCollectionControls.setVisibility(View.VISIBLE);
        // Both visibilities are set on each bind, so a reused holder never keeps subscription
        // controls shown.
        mSubscriptionControls.setVisibility(View.GONE);
    }

    public void setBackgroundResource(int rid) {
        // Only the background view changes; the bound content is left as it is.
        mBackground.setBackgroundResource(rid);
    }

    @Override
    public void monkeyTestAction(MonkeyController controller) {
        // Delegates only while the controls are not GONE.
        if (mCollectionControls != null && mCollectionControls.getVisibility() != View.GONE) {
            mCollectionControls.monkeyTestAction(controller);
        }
    }
}
