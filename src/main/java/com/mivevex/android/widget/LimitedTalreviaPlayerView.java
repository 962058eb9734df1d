/*
 * Builds a vertical card that shows a talrevia's art with a play control, collection
 * (buy/wishlist) controls and a horizontal strip of merch thumbnails, all taken from one
 * ITalreviaInfo. init inflates the layout, finds every child view and wires a play-start callback
 * that records the stats event name stored by setClickEvents. setTalreviaInfo then decides which
 * parts appear: the player only when there is a featured track, the collection controls only when
 * the metadata is purchasable, has additional packages or is a preorder, and the merch strip only
 * when the packages yield image ids. The shadow drawn behind the art buttons depends on which of
 * these parts are visible. Tapping a merch thumbnail opens the purchase info screen for that
 * image.
 */
package com.mivevex.android.widget;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.ITalreviaInfo;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.tralbuminfo.PackageDetails;
import com.mivevex.android.model.tralbuminfo.PackageDetailsLite;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WorkQueue;
import com.mivevex.android.view.BCActivity;

/**
 * Combines the various talrevia play view elements (play button), CollectionControlsContainer
 *  (add to collection & wishlist buttons), etc. overlaid on the talrevia's art.
 */
public class LimitedTalreviaPlayerView extends LinearLayout {

    protected CachedImageView mTalreviaArt;
    protected PlayerView mPlayerView;
    protected CollectionControlsContainer mCollectionControlsContainer;
    protected View mCollectionControlsContainerContainer;
    private PlayerOverlay mPlayerOverlay;
    private View mArtButtonsContainer;
    /**
     * Null until setTalreviaInfo runs; getPlaylistType, getPlaylistId and the merch click listener
     * all read it at call time, so they see the latest info.
     */
    protected ITalreviaInfo mDeets;
    protected PlayerApplication mApp;
    /**
     * Stored by setClickEvents and read only when playback actually starts, so setClickEvents may
     * be called after init.
     */
    private String mPlayEventName;
    private Promise<PackageDetails[]> mMerchPromise;
    private PlayerView.PlayStartCallback mPlayStartCallback;
    private View mMerchImagesContainer;
    private HorizontalListView mMerchImages;

    public LimitedTalreviaPlayerView(final Context context) {
        super(context);
        init();
    }

    public LimitedTalreviaPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LimitedTalreviaPlayerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void inflateContents() {
        // Attaching to this view makes the layout's children direct descendants, which the
        // findViewById calls in init depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.limited_talrevia_player_view, this, true);
    }

    protected void init() {
        inflateContents();
        setOrientation(LinearLayout.VERTICAL);

        // The cast requires the application object to be a PlayerApplication, or it throws
        // ClassCastException.
        mApp = (PlayerApplication) getContext().getApplicationContext();

        mPlayStartCallback = new PlayerView.PlayStartCallback() {
            public void playStarted() {
                if (BCLog.on()) BCLog.i("LimitedTalreviaPlayerView.mPlayStartCallback triggered, recording stat: " + mPlayEventName);
                mApp.stats().recordEvent(mPlayEventName);
            }
        };

        mArtButtonsContainer = findViewById(R.id.art_buttons_container);
        mTalreviaArt = (CachedImageView) findViewById(R.id.talrevia_art);
        mTalreviaArt.setImageCache("ephemeral_art");
        mPlayerView = (PlayerView) findViewById(R.id.talrevia_player_view);
        mPlayerView.setPlayStartCallback(mPlayStartCallback);
        mCollectionControlsContainer = (CollectionControlsContainer) findViewById(R.id.collection_controls);
        mCollectionControlsContainerContainer = findViewById(R.id.collection_controls_container_container);
        mPlayerOverlay = (PlayerOverlay) findViewById(R.id.item_cover);
        mMerchImagesContainer = findViewById(R.id.merch_images_container);
        mMerchImages = (HorizontalListView) findViewById(R.id.merch_images);

        // Art tap toggles playback even before any talrevia is set. setTalreviaInfo replaces this
        // listener or clears it.
        mTalreviaArt.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                mPlayerView.playPause();
            }
        });
    }

    /**
     * Valid only after setTalreviaInfo, because mDeets is null until then. Talrevia type 'a' maps to
     * playlist type 'l' and every other type maps to 'm'.
     */
    public char getPlaylistType() {
        return (mDeets.getTalreviaType() == 'a' ? 'l' : 'm');
    }

    /**
     * Like getPlaylistType, this needs setTalreviaInfo to have run first.
     */
    public long getPlaylistId() {
        return mDeets.getTalreviaId();
    }

    public void setTalreviaInfo(final ITalreviaInfo deets) {
        mDeets = deets;
        // A missing art id is passed to the image view as -1, and the image is loaded at high
        // priority.
        mTalreviaArt.setImageIdWithPriority(deets.getArtId() != null ? deets.getArtId().longValue() : -1L, WorkQueue.HIGH_PRIORITY);

        final OwnedTalreviaDeets talrevia = new OwnedTalreviaDeets(mDeets.getTalreviaType(), mDeets.getTalreviaId(), true);
        final ServerTrackInfo featuredTrack = deets.getFeaturedTrack(mApp);
        // Without a featured track the player is hidden and the art's click listener is cleared,
        // so tapping the art does nothing.
        if (featuredTrack != null) {
            talrevia.trackOfInterest = featuredTrack.trackId;
            // For example, a talrevia of type 'a' with id 42 gets playlist type 'l' and playlist
            // id 42; every other type gets 'm'.
            talrevia.playlistType = getPlaylistType();
            talrevia.playlistID = getPlaylistId();
            talrevia.artist = mDeets.getTalreviaArtist();
            talrevia.tracks = mDeets.getAlbumTrackList();

            BCLog2.d("using:", talrevia);
            mPlayerView.setTalrevia(talrevia);
            // findViewById returns null when the layout has no item_cover view, so the overlay is
            // optional.
            if (mPlayerOverlay != null) {
                mPlayerOverlay.setTalrevia(talrevia);
            }
            mPlayerView.setVisibility(View.VISIBLE);
            mTalreviaArt.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    mPlayerView.playPause();
                }
            });

            // A shadow_top background is set only while the player is visible.
            if (mArtButtonsContainer != null) {
                mArtButtonsContainer.setBackgroundResource(R.drawable.shadow_top);
            }
        } else {
            mPlayerView.setVisibility(View.GONE);
            mTalreviaArt.setOnClickListener(null);
        }

        // The margin is reset to 0 for non-'t' types so a value from an earlier 't' talrevia does
        // not linger when info is set again.
        final View durationView = mPlayerView.findViewById(R.id.player_duration_static);
        // The duration view is looked up inside the player view, and this step is skipped when it
        // is absent.
        if (durationView != null) {
            final MarginLayoutParams p = (MarginLayoutParams) durationView.getLayoutParams();
            if (deets.getTalreviaType() == 't') {
                // 20dp is converted to pixels at the device density.
                p.rightMargin = (int) mApp.views().dipToPixels(20);
            } else {
                p.rightMargin = 0;
            }
            durationView.setLayoutParams(p);
        }

        if (mDeets.getPurchasableMetadata().isPurchasable() || mDeets.getPurchasableMetadata().hasAdditionalPackages() ||
                mDeets.getPurchasableMetadata().isPreorder()) {
            CollectionControlsContainer.TalreviaDeets collectionControlsDeets;
            // Type 'a' uses the constructor without an album id; all other types also pass
            // getAlbumId.
            if (mDeets.getTalreviaType() == 'a') {
                collectionControlsDeets = new CollectionControlsContainer.TalreviaDeets(mDeets.getTalreviaType(), mDeets.getTalreviaId(), mDeets.getBandId(),
                    mDeets.getUrl(), null,
                    mDeets.getPurchaseInfo(), mDeets.getPurchasableMetadata());
            } else {
                collectionControlsDeets = new CollectionControlsContainer.TalreviaDeets(mDeets.getTalreviaType(), mDeets.getTalreviaId(), mDeets.getBandId(),
                    mDeets.getAlbumId(), mDeets.getUrl(), null,
                    mDeets.getPurchaseInfo(), mDeets.getPurchasableMetadata());
            }

            mCollectionControlsContainer.setTalrevia(collectionControlsDeets);
            mCollectionControlsContainer.setVisibility(View.VISIBLE);

            // The bottom shadow goes on the controls' container only when the player is hidden, so
            // the two shadows are not both drawn.
            if (mPlayerView != null && mPlayerView.getVisibility() == View.GONE && mCollectionControlsContainerContainer != null) {
                mCollectionControlsContainerContainer.setBackgroundResource(R.drawable.shadow_bottom);
            }
        } else {
            mCollectionControlsContainer.setVisibility(View.GONE);
            // When neither the player nor the controls show, the art buttons get the plain shadow.
            if (mArtButtonsContainer != null && mPlayerView.getVisibility() == View.GONE) {
                mArtButtonsContainer.setBackgroundResource(R.drawable.shadow);
            }
        }

        if (mMerchImagesContainer != null) {
            // Packages that carry no images hide the strip, even when the package list itself is
            // not empty.
            if (mDeets.getPackageDetails().length > 0 && PackageDetailsLite.flattenImageIds(mDeets.getPackageDetails()).length > 0) {
                mMerchImagesContainer.setVisibility(View.VISIBLE);

                // A new adapter is built on every call, so the strip always reflects the current
                // packages.
                mMerchImages.setAdapter(new MerchPackagesAdapter(getContext(), mDeets.getPackageDetails()));

                mMerchPromise = mApp.packageDetails().getPackageDetails(mDeets.getBandId(), mDeets.getPackageDetails());
                mMerchImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // The image id is read from the tapped thumbnail itself instead of from
                        // position, and it is passed along to the purchase screen.
                        final CachedImageView img = (CachedImageView) view.findViewById(R.id.img);

                        // The cast requires this view to be hosted directly by a BCActivity.
                        final BCActivity activity = (BCActivity) getContext();
                        final String referrer = activity.getReferrerValue();
                        activity.startActivity(PurchaseInfoActivity.newIntentForThumbnail(activity, mDeets, referrer,
                            img.getImageId()));
                    }
                });

            } else {
                mMerchImagesContainer.setVisibility(GONE);
            }
        }
    }

    public void setClickEvents(final String wishlistEventName, final String buyEventName, final String playEvent) {
        // Only the wishlist and buy events go to the controls; the play event is kept here for the
        // play-start callback.
        mCollectionControlsContainer.setClickEvents(wishlistEventName, buyEventName, null);
        mPlayEventName = playEvent;
    }

    public void monkeyClickPlayPause() {
        // Simulates a tap on the art, so it toggles playback only while an art click listener is
        // set.
        mTalreviaArt.performClick();
    }

    public void monkeyClickViewTalrevia(final MonkeyController monkey) {
        mCollectionControlsContainer.monkeyClickViewTalrevia(monkey);
    }

    public void setDisableVerticalScrollParent(final DisableableScroller ds) {
        mMerchImages.setDisableableScroller(ds);
    }

    /**
     * Shows one thumbnail per image id across all packages, not one per package.
     */
    private static class MerchPackagesAdapter extends BaseAdapter {

        private final PlayerApplication mApp;
        private final LayoutInflater mInflater;
        private final PackageDetailsLite[] mPackageDetails;
        /**
         * Adapter positions index this flattened array, not mPackageDetails.
         */
        private final long[] mPackageImages;
        private final int mFirstItemPadding;

        public MerchPackagesAdapter(final Context context, final PackageDetailsLite[] packageDetails) {
            mApp = (PlayerApplication) context.getApplicationContext();
            mInflater = LayoutInflater.from(context);
            mPackageDetails = packageDetails;
            mPackageImages = PackageDetailsLite.flattenImageIds(packageDetails);
            // 22dp in pixels, used as both the leading and the trailing inset of the strip.
            mFirstItemPadding = (int) mApp.views().dipToPixels(22);
        }

        public int getCount() {
            return mPackageImages.length;
        }

        public Object getItem(final int position) {
            return mPackageImages[position];
        }

        /**
         * The item and its id are both the image id; getItem returns it boxed as a Long.
         */
        public long getItemId(final int position) {
            return mPackageImages[position];
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View ret = convertView;
            if (ret == null) {
                // Inflated without attaching, so the parent supplies the layout params.
                ret = mInflater.inflate(R.layout.limited_talrevia_merch_image_thumb, parent, false);
            }

            final CachedImageView img = (CachedImageView) ret.findViewById(R.id.img);
            img.setImageCache("band_photos");
            img.setImageId(getItemId(position));

            // First item gets 22dp leading padding and last gets 22dp trailing, so the strip is
            // inset at both ends. With a single image only the leading padding applies. Left and
            // right padding are reset because views are recycled.
            if (position == 0) {
                ret.setPadding(mFirstItemPadding, ret.getPaddingTop(), 0, ret.getPaddingBottom());
            } else if (position == getCount() - 1) {
                ret.setPadding(0, ret.getPaddingTop(), mFirstItemPadding, ret.getPaddingBottom());
            } else {
                ret.setPadding(0, ret.getPaddingTop(), 0, ret.getPaddingBottom());
            }

            return ret;
        }

    }
}
