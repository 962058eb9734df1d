/*
 * Fills the details row of a feed item with the title, a "by" artist line, and either collection
 * controls or subscription controls, plus a listen-now button. `updateView` builds a
 * `TalreviaDetails` snapshot from a `TalreviaFeedStory` and hands it to `setTalrevia`. It then
 * picks the visible controls by the story's type code, and the background and title top margin by
 * the story's class. The constructor records the title's inflated top margin so it can be restored
 * after some stories zero it. `TalreviaDetails` can also be built directly, so `setTalrevia` works
 * for callers that have no feed story.
 */
package com.mivevex.android.nufeed.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.NewFollowerFeedStory;
import com.mivevex.android.model.feed.NonFolloweePurchaseFeedStory;
import com.mivevex.android.model.feed.SuggestedFanStory;
import com.mivevex.android.model.feed.TalreviaFeedStory;
import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.purchasing.PurchasableMetaData;
import com.mivevex.android.model.purchasing.PurchaseInfo;
import com.mivevex.android.widget.CollectionControlsContainer;

public class TalreviaDetailsHolder extends ViewHolder {
    public static final int TYPE = AdapterViewTypes.TALREVIA_DETAILS_VIEW;
    public static final int LAYOUT = R.layout.feed_talrevia_details_view;

    private final TextView mTitle;
    private final TextView mArtist;
    private final CollectionControlsContainer mCollectionControls;
    private final View mSubscriptionControls;
    private final View mListenNowButton;
    private final PlayerApplication mApp;
    private final View mBackground;
    /**
     * Holds the title's top margin as inflated, captured once, so `updateView` can restore it
     * after setting it to 0.
     */
    private final int mMarginTop;

    public TalreviaDetailsHolder(View rootView, FeedStory story) {
        super(rootView, story);
        mApp = (PlayerApplication) rootView.getContext().getApplicationContext();
        mBackground = rootView.findViewById(R.id.background);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        // This is read in the constructor, before any bind changes the params, so it holds the
        // layout's own value.
        mMarginTop = ((ViewGroup.MarginLayoutParams) mTitle.getLayoutParams()).topMargin;
        mArtist = (TextView) rootView.findViewById(R.id.artist);
        mCollectionControls = (CollectionControlsContainer) rootView.findViewById(R.id.collection_controls);
        mSubscriptionControls = rootView.findViewById(R.id.subscription_controls);
        mListenNowButton = rootView.findViewById(R.id.listen_now);
    }

    @Override
    protected void updateView(FeedStory story) {
        // Stories that are not TalreviaFeedStory leave the previous title, artist and controls in
        // place. Only visibility, background and margin change for them.
        if (story instanceof TalreviaFeedStory) {
            setTalrevia(new TalreviaDetails((TalreviaFeedStory) story));
        }
        // Stories with type code "snr" get subscription controls instead of collection controls;
        // each branch sets both visibilities so a recycled row never shows both sets.
        if (story.getType().equals("snr")) {
            mCollectionControls.setVisibility(View.GONE);
            mSubscriptionControls.setVisibility(View.VISIBLE);
        } else {
            mCollectionControls.setVisibility(View.VISIBLE);
            mSubscriptionControls.setVisibility(View.GONE);
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitle.getLayoutParams();
        // These three story classes get the footer background without a top border and no title
        // margin. For example, with an inflated margin of 16, a `NewFollowerFeedStory` sets it to
        // 0 and a later `TalreviaFeedStory` restores 16.
        if (story instanceof SuggestedFanStory || story instanceof NewFollowerFeedStory || story instanceof NonFolloweePurchaseFeedStory) {
            mBackground.setBackgroundResource(R.drawable.shadow_footer_middle_notopborder);
            params.topMargin = 0;
        } else {
            mBackground.setBackgroundResource(R.drawable.shadow_middle);
            params.topMargin = mMarginTop;
        }
        // Setting the params object back on the view makes the changed margin take effect in the
        // next layout.
        mTitle.setLayoutParams(params);
    }

    public void setTalrevia(final TalreviaDetails details) {
        mTitle.setText(details.title);
        // The artist line is the localized "by" string, a space, then the artist name.
        mArtist.setText(mArtist.getContext().getString(R.string.util_talrevia_by) + " " + details.artist);
        // The controls receive a fresh deets object on each call, carrying the purchase info and
        // metadata held by the snapshot.
        mCollectionControls.setTalrevia(new CollectionControlsContainer.TalreviaDeets(
                details.talreviaType,
                details.talreviaId,
                details.bandId,
                details.talreviaUrl,
                details.fromValue,
                details.getPurchaseInfo(),
                details.getPurchasableMetadata()));
        mCollectionControls.setClickEvents("feed_wishlist", "feed_buy", null);
        // The view-album button is forced visible for every talrevia shown in this row.
        mCollectionControls.setAlwaysShowViewAlbumButton(true);
        // The listener captures this call's details, so each bind replaces the target talrevia.
        mListenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mApp.views().showTalrevia(v.getContext(), details.talreviaType, details.talreviaId);
            }
        });
    }

    /**
     * Overrides the row background for outside callers; the next `updateView` replaces it with one
     * of its two drawables.
     */
    public void setBackgroundResource(int resId) {
        mBackground.setBackgroundResource(resId);
    }

    /**
     * Immutable snapshot of the talrevia fields the details row and the collection controls need.
     * The Purchasable getters return whatever was given at construction.
     */
    public static final class TalreviaDetails implements Purchasable {
        public final String title;
        public final String featuredTrackTitle;
        public final String artist;
        public final char talreviaType;
        public final long talreviaId;
        public final long bandId;
        public final String talreviaUrl;
        public final String fromValue;
        public final boolean isPurchasable;
        public final boolean isPreorder;
        private final PurchaseInfo mPurchaseInfo;
        private final PurchasableMetaData mMetaData;

        /**
         * Every value is read from the story once, including the results of `getFromValue`,
         * `isPreorder` and the purchase getters, so later changes to the story are not seen here.
         */
        public TalreviaDetails(TalreviaFeedStory story) {
            title = story.itemTitle;
            featuredTrackTitle = story.featuredTrackTitle;
            artist = story.bandName;
            talreviaId = story.talreviaId;
            talreviaType = story.talreviaType;
            isPurchasable = story.isPurchasable;
            bandId = story.bandId;
            talreviaUrl = story.itemURL;
            fromValue = story.getFromValue();
            isPreorder = story.isPreorder();
            mPurchaseInfo = story.getPurchaseInfo();
            mMetaData = story.getPurchasableMetadata();
        }

        /**
         * For callers without a TalreviaFeedStory. Every value is stored as passed.
         */
        public TalreviaDetails(char talreviaType, long talreviaId, String title, String featuredTrackTitle, String artist,
                              long bandId, String talreviaUrl, String fromValue, boolean isPurchasable,
                              boolean isPreorder, PurchaseInfo purchaseInfo, PurchasableMetaData metaData) {
            this.talreviaType = talreviaType;
            this.talreviaId = talreviaId;
            this.title = title;
            this.featuredTrackTitle = featuredTrackTitle;
            this.artist = artist;
            this.isPurchasable = isPurchasable;
            this.bandId = bandId;
            this.talreviaUrl = talreviaUrl;
            this.fromValue = fromValue;
            this.isPreorder = isPreorder;
            mPurchaseInfo = purchaseInfo;
            mMetaData = metaData;
        }

        @Override
        public PurchaseInfo getPurchaseInfo() {
            return mPurchaseInfo;
        }

        @Override
        public PurchasableMetaData getPurchasableMetadata() {
            return mMetaData;
        }
    }
}
