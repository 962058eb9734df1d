/*
 * Binds a talrevia model into a vertical layout of artwork, an embedded player, collection
 * controls and a horizontal strip of merch thumbnails. The constructor inflates the layout and
 * looks up the child views once, and bindTalrevia then sets everything else from the model and the
 * current login state, so changes to either show only after the next bind. When logged in with a
 * featured track, both the PlayerView and the optional PlayerOverlay take the talrevia as queue
 * preparer and track filter, and follow the playback controller's index if it is already playing
 * one of its tracks. Collection controls appear only for purchasable, preorder or multi-package
 * items, and MerchAdapter feeds the merch strip from the packages' flattened image ids.
 */
package com.mivevex.android.talrevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.android.talrevia.model.ITalreviaInfo;
import com.mivevex.android.talrevia.model.PackageDetailsLite;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.android.widget.CollectionControlsContainer;
import com.mivevex.shared.platform.Platform;

import analytics.AnalyticsHelper;
import services.AppServices;

import java.lang.ref.WeakReference;

/**
 * Shows a talrevia's artwork, a player for its featured track, its collection controls and its merch images.
 */
public class LimitedTalreviaPlayerView extends LinearLayout {
    /**
     * Application context cast to PlayerApplication; the cast throws if the app's Application is
     * another class. It is passed to getFeaturedTrack and to the login prompt.
     */
    protected PlayerApplication application;
    protected ImageView artImage;
    protected PlayerView playerView;
    protected CollectionControlsContainer collectionControls;
    /**
     * Wrapper around collectionControls. It is null-checked before each use, as are
     * artButtonsContainer, playerOverlay and merchImagesContainer, so a layout may leave any of
     * them out.
     */
    protected View collectionControlsContainer;

    /**
     * Model from the latest bind; the merch click listener reads this field when clicked rather
     * than a copy captured at bind time.
     */
    protected ITalreviaInfo talreviaInfo;
    private String referrer;
    /**
     * Set through setDiscoverSpec; bindTalrevia decides the discover source from its own
     * discoverSpec parameter, which shadows this field.
     */
    private DiscoverSpec discoverSpec;
    private boolean loggedIn;
    private View artButtonsContainer;
    private View merchImagesContainer;
    private RecyclerView merchImages;
    private PlayerOverlay playerOverlay;

    /**
     * Only the XML-inflation constructor exists, and it runs initViews, so every child reference
     * is in place before any bind.
     */
    public LimitedTalreviaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Attaches the inflated children directly to this view, which is why findViewById on this view
     * finds them in initViews.
     */
    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.limited_talrevia_player_view, this, true);
    }

    /**
     * init helper to initialize our views.
     */
    protected void initViews() {
        // Inflation has to come first because every findViewById below looks up children it adds.
        inflateLayout();

        setOrientation(LinearLayout.VERTICAL);
        application = (PlayerApplication) getContext().getApplicationContext();
        // bindTalrevia reads this again on every bind. The merch click listener reads this field,
        // so it reflects login state as of the latest bind.
        loggedIn = Platform.getInstance().isLoggedIn();

        artButtonsContainer = findViewById(R.id.art_buttons_container);
        artImage = (ImageView) findViewById(R.id.talrevia_art);

        playerView = (PlayerView) findViewById(R.id.talrevia_player_view);
        // Event name the player reports when play is tapped in this view.
        playerView.setPlayStatEvent("tap_limited_talrevia_play");
        collectionControls = (CollectionControlsContainer) findViewById(R.id.collection_controls);

        collectionControlsContainer = findViewById(R.id.collection_controls_container_container);

        // The item_cover child is cast to PlayerOverlay; bindTalrevia tolerates it being absent.
        playerOverlay = (PlayerOverlay) findViewById(R.id.item_cover);

        merchImagesContainer = findViewById(R.id.merch_images_container);
        merchImages = (RecyclerView) findViewById(R.id.merch_images);
        // Horizontal, non-reversed list; its adapter is set only in bindTalrevia once there are
        // merch images.
        merchImages.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Called when the view needs to bind a new model item (a talrevia info object)
     * @param freetralbumInfo The item to bind
     * @param discoverSpec The discover spec of the item if this is a talrevia from a discover result, null otherwise
     */
    public void bindTalrevia(ITalreviaInfo freetralbumInfo, DiscoverSpec discoverSpec) {
        // Stored first because the player setters, the purchase checks and the merch listener all
        // read the field, not the parameter.
        this.talreviaInfo = freetralbumInfo;

        loggedIn = Platform.getInstance().isLoggedIn();

        // Logged out, no player wiring happens: the art loads with id 0, the overlay is disabled,
        // and playerView keeps whatever visibility an earlier bind left it with.
        if (loggedIn) {
            // The art id may be null; 0 is used then.
            long artId = 0;
            if (freetralbumInfo.getArtId() != null) {
                artId = freetralbumInfo.getArtId().longValue();
            }

            Artwork.loadIntoImageView(artImage, artId);

            Track featuredTrack = freetralbumInfo.getFeaturedTrack(application);

            if (featuredTrack != null) { // the talrevia may have no featured track
                // The talrevia serves as both queue preparer and track filter for the player, and
                // is registered with the shared talrevia registry before the index and track are
                // set.
                playerView.setQueuePreparer(this.talreviaInfo);
                AppServices.getTalreviaRegistry().register(this.talreviaInfo);
                playerView.setTrackFilter(this.talreviaInfo);

                // Starts from the featured track. The check below replaces the index when playback
                // is already inside this talrevia.
                playerView.setCurrentQueueIndex(this.talreviaInfo.getTrackQueueIndex(featuredTrack));
                playerView.setCurrentTrack(featuredTrack);

                PlaybackController playbackController = PlaybackController.getInstance();

                // If the playing track is in this talrevia, we need to pick that up.
                if (this.talreviaInfo.shouldTrackThisTrack(playbackController.getCurrentTrack())) {
                    // Only the index follows the controller; featuredTrack stays the current track
                    // set above. For example, if the controller plays a track of this talrevia at
                    // queue index 3, the view shows index 3.
                    playerView.setCurrentQueueIndex(playbackController.getCurrentQueueIndex());
                } else { // ... otherwise we set the featured track.
                    playerView.setCurrentQueueIndex(this.talreviaInfo.getTrackQueueIndex(featuredTrack));
                    playerView.setCurrentTrack(featuredTrack);
                }

                // The overlay gets the same setup as playerView and is enabled, which lets its
                // onTouchEvent handle touches.
                if (playerOverlay != null) {
                    playerOverlay.setQueuePreparer(this.talreviaInfo);
                    AppServices.getTalreviaRegistry().register(this.talreviaInfo);
                    playerOverlay.setTrackFilter(this.talreviaInfo);

                    playerOverlay.setCurrentQueueIndex(this.talreviaInfo.getTrackQueueIndex(featuredTrack));
                    playerOverlay.setCurrentTrack(featuredTrack);
                    playerOverlay.setEnabled(true);

                    // If the playing track is in this talrevia, we need to pick that up.
                    if (this.talreviaInfo.shouldTrackThisTrack(playbackController.getCurrentTrack())) {
                        playerOverlay.setCurrentQueueIndex(playbackController.getCurrentQueueIndex());
                    } else { // ... otherwise we set the featured track.
                        playerOverlay.setCurrentQueueIndex(this.talreviaInfo.getTrackQueueIndex(featuredTrack));
                        playerOverlay.setCurrentTrack(featuredTrack);
                    }
                }

                // The player is shown only on this path, and the art buttons then take the top
                // shadow drawable.
                playerView.setVisibility(VISIBLE);

                if (artButtonsContainer != null) {
                    artButtonsContainer.setBackgroundResource(R.drawable.shadow_top);
                }
            } else {
                // With no featured track the player is hidden; that GONE state later picks the
                // bottom shadow for the controls' container, or the plain shadow for the art
                // buttons when there are no controls.
                playerView.setVisibility(GONE);

                if (playerOverlay != null) {
                    playerOverlay.setEnabled(false);
                }
            }
        } else {
            Artwork.loadIntoImageView(artImage, 0);

            if (playerOverlay != null) {
                playerOverlay.setEnabled(false);
            }
        }

        // Clears the right margin of the player's duration view when its layout has one; the cast
        // assumes its layout params are MarginLayoutParams.
        View duration = playerView.findViewById(R.id.playerview_duration);
        if (duration != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) duration.getLayoutParams();
            params.rightMargin = 0;
            duration.setLayoutParams(params);
        }

        // Controls show when any one of purchasable, additional packages or preorder holds;
        // otherwise the controls and their container are both hidden.
        if (this.talreviaInfo.getPurchasableMetadata().isPurchasable() || this.talreviaInfo.getPurchasableMetadata().hasAdditionalPackages() || this.talreviaInfo.getPurchasableMetadata().isPreorder()) {
            CollectionControlsContainer.TalreviaInfo2 talreviaInfo2;
            // Type 'a' builds TalreviaInfo2 without an album id, and other types pass getAlbumId
            // as an extra argument. In both cases the AnalyticsHelper discover source is passed
            // only when this bind received a discoverSpec, and null otherwise.
            if (this.talreviaInfo.getTalreviaType() == 'a') {
                talreviaInfo2 = new CollectionControlsContainer.TalreviaInfo2(
                        this.talreviaInfo.getTalreviaType(),
                        this.talreviaInfo.getTalreviaId(),
                        this.talreviaInfo.getBandId(),
                        this.talreviaInfo.getUrl(),
                        discoverSpec != null ? AnalyticsHelper.getDiscoverSource() : null,
                        this.talreviaInfo.getPurchaseInfo(),
                        this.talreviaInfo.getPurchasableMetadata()
                );
            } else {
                talreviaInfo2 = new CollectionControlsContainer.TalreviaInfo2(
                        this.talreviaInfo.getTalreviaType(),
                        this.talreviaInfo.getTalreviaId(),
                        this.talreviaInfo.getBandId(),
                        this.talreviaInfo.getAlbumId(),
                        this.talreviaInfo.getUrl(),
                        discoverSpec != null ? AnalyticsHelper.getDiscoverSource() : null,
                        this.talreviaInfo.getPurchaseInfo(),
                        this.talreviaInfo.getPurchasableMetadata()
                );

            }

            collectionControls.setTalrevia(talreviaInfo2);
            collectionControls.setVisibility(VISIBLE);
            if (collectionControlsContainer != null) {
                collectionControlsContainer.setVisibility(VISIBLE);
            }
            // With the player hidden, the controls' container takes the bottom shadow.
            // playerView's visibility here is whatever the login branch above left it.
            if (playerView != null && playerView.getVisibility() == GONE && collectionControlsContainer != null) {
                collectionControlsContainer.setBackgroundResource(R.drawable.shadow_bottom);
            }

        } else {
            collectionControls.setVisibility(GONE);
            if (collectionControlsContainer != null) {
                collectionControlsContainer.setVisibility(GONE);
            }

            // The art buttons take the plain shadow only when neither a player nor controls follow
            // them.
            if (artButtonsContainer != null && playerView.getVisibility() == GONE) {
                artButtonsContainer.setBackgroundResource(R.drawable.shadow);
            }
        }

        if (merchImagesContainer != null) {
            // The strip shows only when there is at least one package and flattening them yields
            // at least one image id; two packages with no images still hide it.
            if (!(this.talreviaInfo.getPackageDetails().length > 0 && PackageDetailsLite.flattenImageIds(this.talreviaInfo.getPackageDetails()).length > 0)) {
                merchImagesContainer.setVisibility(View.GONE);
            } else {
                merchImagesContainer.setVisibility(View.VISIBLE);

                // A new listener is built on each bind. Logged-out users get a login prompt, and
                // logged-in users open the purchase info screen for the tapped image.
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loggedIn) {
                            AppServices.getUiHelper().showLoginPrompt(application);
                        } else {
                            // The image key tag written by MerchViewHolder.bindImage supplies the
                            // id passed to PurchaseInfoActivity; the context must be a
                            // BaseActivity or the cast throws.
                            ImageView img = (ImageView) v.findViewById(R.id.img);
                            BaseActivity activity = (BaseActivity) getContext();
                            String referrer = activity.getTrackingReferrer();
                            activity.startActivity(PurchaseInfoActivity.newIntent(activity, talreviaInfo, referrer, (Long) img.getTag(R.id.item_tag_image_key)));
                        }
                    }
                };

                // A fresh adapter replaces the previous one on each bind, so the strip always
                // matches the current packages.
                merchImages.setAdapter(new MerchAdapter(this.talreviaInfo.getPackageDetails(), listener));
            }
        }
    }

    /**
     * Set the info for adding this item to the collection
     * @param location The location user is saving the item from (for analytics)
     * @param version The version of the item (for analytics)
     * @param referrer The referrer (for analytics)
     */
    public void setCollectionInfo(String location, String version, String referrer) {
        // Passes location and version to the collection controls with two null slots in between;
        // the referrer is only kept in this view.
        collectionControls.setTrackingData(location, null, null, version);
        this.referrer = referrer;
    }

    /**
     * Set the talrevia discover spec
     * The spec belongs to the talrevia binded if this talrevia comes from a discover result
     */
    public void setDiscoverSpec(DiscoverSpec spec) {
        this.discoverSpec = spec;
    }

    /**
     * One item per image id across all packages, in flattened order, and each item's id is its
     * image id. The adapter also holds the click listener strongly, so every holder receives it.
     */
    private static class MerchAdapter extends RecyclerView.Adapter<MerchViewHolder> {
        /**
         * Image ids of all packages in flattened order, fixed at construction; the item count and
         * item ids come from this array.
         */
        private final long[] imageIds;
        private final int itemSpacing;
        private final WeakReference<OnClickListener> listenerRef;
        private final OnClickListener listener;

        MerchAdapter(PackageDetailsLite[] packages, OnClickListener listener) {
            super();
            imageIds = PackageDetailsLite.flattenImageIds(packages);
            // 22 dp converted to pixels, which holders use as outer padding at the two ends of the
            // strip.
            itemSpacing = (int) AppServices.getUiHelper().dpToPx(22.0f);
            listenerRef = new WeakReference<>(listener);
            this.listener = listener;
        }

        @Override
        public MerchViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // Each holder gets the listener from the weak reference, which stays reachable because
            // the adapter also keeps it in listener.
            return new MerchViewHolder(inflater.inflate(R.layout.limited_talrevia_merch_image_thumb, viewGroup, false), itemSpacing, listenerRef.get());
        }

        @Override
        public void onBindViewHolder(MerchViewHolder viewHolder, int position) {
            // Passes position and count so the holder can pad only the ends of the strip.
            viewHolder.bindImage(position, getItemCount(), getItemId(position));
        }

        @Override
        public long getItemId(int position) {
            // The item id is the image id itself, and onBindViewHolder hands it to the holder to
            // load and tag.
            return imageIds[position];
        }

        @Override
        public int getItemCount() {
            return imageIds.length;
        }
    }

    /**
     * One merch thumbnail. The click listener is attached once at creation, and bindImage updates
     * the image, its tags and the padding for each position.
     */
    public static class MerchViewHolder extends RecyclerView.ViewHolder {
        private final int spacing;

        MerchViewHolder(View v, int spacing, OnClickListener listener) {
            super(v);
            v.setOnClickListener(listener);
            this.spacing = spacing;
        }

        public void bindImage(int index, int count, long imageId) {
            ImageView image = (ImageView) itemView.findViewById(R.id.img);
            image.setTag(R.id.item_tag_image_id, imageId);
            // Both tags hold the same image id; the merch click listener reads the image key tag.
            image.setTag(R.id.item_tag_image_key, imageId);
            Image.loadMerchIntoMerchographyImage(image, imageId);

            // Only the outer ends get spacing: the first item on the left, the last on the right.
            // With a single item, index 0 matches first and gets only left padding. Middle items
            // are reset to zero because recycled holders may carry end padding.
            if (index == 0) {
                itemView.setPadding(spacing, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            } else if (index == count - 1) {
                itemView.setPadding(0, itemView.getPaddingTop(), spacing, itemView.getPaddingBottom());
            } else {
                itemView.setPadding(0, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            }
        }
    }
}
