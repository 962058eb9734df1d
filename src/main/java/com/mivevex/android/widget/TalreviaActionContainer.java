/*
 * Binds one talrevia record to a row of wishlist, buy, share and view-album buttons and keeps
 * their state in step with the wishlist and collection controllers. When inflation finishes,
 * onFinishInflate wires up the child views and controllers. setTalrevia then supplies the data,
 * and updateButtons works out each button's mode and visibility from whether the item is owned,
 * wishlisted or purchasable. While its window is visible the container observes both controllers'
 * observables, and it posts updateButtons to the UI thread on each notification. Wishlist clicks
 * change the button's mode at once and restore it if the controller's promise reports a failure.
 */
package com.mivevex.android.widget;

import api.Controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.collection.CollectionController;
import com.mivevex.android.collection.WishlistController;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;
import app.ui.common.TrackingActivity;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Observable;
import java.util.Observer;

/**
 * A layout container for collection controls for adding a {@link TalreviaInfo2} of a talrevia to a user's collection/wishlist.
 */
public class TalreviaActionContainer extends LinearLayout implements Observer, MonkeyHandler {
    /**
     * Shared UI logger, used only when updateButtons runs before a talrevia is set.
     */
    public static final BCLog log = BCLog.UI_LOG;

    /**
     * When true, updateButtons shows the view-album button for every unowned purchasable item, not
     * only for tracks that carry an albumId.
     */
    public boolean alwaysShowViewAlbum;
    public BuyButton buyButton;
    public CollectionController collectionManager;
    /**
     * Event name recorded through StatsController on each view-album click, when non-null.
     */
    public String playbackSource;
    /**
     * Passed unchanged to startShare by the share button.
     */
    public String shareEvent;
    /**
     * Event name recorded when the wishlist button adds an item; null until setTrackingData runs.
     */
    public String source = null;
    public TalreviaInfo2 talrevia;
    public TrackMetadata trackMetadata;
    public WishlistButton2 wishlistButton;
    public WishlistController wishlistManager;
    /**
     * Set only around setupViews and setTalrevia; the wishlist click handler is the one reader.
     */
    public boolean updating; // lock some UI events while loading.

    public View viewAlbumButton;

    /**
     * Immutable description of one purchasable item; title and artist are copied from metadata
     * when it is present and are otherwise null.
     */
    public static class TalreviaInfo2 implements Purchasable {
        public final long bandId;
        public final Long albumId;
        public final String artist;
        public final String title;
        public final String slug;
        public final String talreviaType;
        public final long talreviaId;
        public final String url;
        public final PurchaseInfo purchaseInfo;
        public final PurchasableMetaData metadata;

        /**
         * Only type "a" makes albumId equal to talreviaId; any other type gets null, so a track
         * built here can't open a parent album. type must be non-null, because equals is called on
         * it.
         */
        public TalreviaInfo2(String type, long talreviaId, long bandId, String url, String slug, PurchaseInfo purchaseInfo, PurchasableMetaData metadata) {
            this.talreviaType = type;
            this.talreviaId = talreviaId;
            this.title = (metadata != null) ? metadata.getTitle() : null;
            this.artist = (metadata != null) ? metadata.getArtist() : null;
            this.bandId = bandId;
            this.slug = slug;
            this.url = url;
            this.purchaseInfo = purchaseInfo;
            this.metadata = metadata;

            if (type.equals("a")) {
                albumId = talreviaId;
            } else {
                // when using this constructor we don't have an album ID
                albumId = null;
            }
        }

        /**
         * Takes albumId explicitly, so a track built here can carry its parent album, which the
         * view-album button needs in order to show for and open that album.
         */
        public TalreviaInfo2(String type, long talreviaId, long bandId, Long albumId, String url, String slug, PurchaseInfo purchaseInfo, PurchasableMetaData metadata) {
            this.talreviaType = type;
            this.talreviaId = talreviaId;
            this.title = (metadata != null) ? metadata.getTitle() : null;
            this.artist = (metadata != null) ? metadata.getArtist() : null;
            this.bandId = bandId;
            this.slug = slug;
            this.albumId = albumId;
            this.url = url;
            this.purchaseInfo = purchaseInfo;
            this.metadata = metadata;
        }

        @Override
        public PurchaseInfo getPurchaseInfo() {
            return purchaseInfo;
        }

        @Override
        public PurchasableMetaData getPurchasableMetadata() {
            return metadata;
        }
    }

    public TalreviaActionContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * buyButton is assigned in setupViews, so the two buy events reach it only if this runs after
     * inflation has finished; the other three values are stored either way.
     */
    public void setTrackingData(String source, String shareEvent, String playbackSource, String buyEvent, String buyOnWebClickEvent ) {
        this.source = source;
        this.shareEvent = shareEvent;
        this.playbackSource = playbackSource;
        if ( buyButton != null ) {
            buyButton.setClickEvent( buyEvent );
            buyButton.setBuyOnWebClickEvent( buyOnWebClickEvent );
        }
    }

    /**
     * Set the talrevia data.
     * This is required before any updating/interactions can happen.
     *
     * @param talrevia the data object for the talrevia
     * @param volatileMetadata track metadata passed on when the talrevia is opened
     */
    public void setTalrevia(final TalreviaInfo2 talrevia, TrackMetadata volatileMetadata) {
        this.talrevia = talrevia;
        this.trackMetadata = volatileMetadata;
        // updateButtons runs synchronously with updating set, so wishlist clicks are filtered for
        // its whole duration.
        updating = true;
        updateButtons();
        updating = false;
    }

    private void setupViews() {
        final Context context = getContext();
        if (isInEditMode()) {
            // no controllers set up in the visual editor/preview, obvs
            return;
        }

        // Only the wishlist observer is added here; the collection observer is added when the
        // window becomes visible, and java.util.Observable ignores a second add of the same
        // observer.
        wishlistManager = Controllers.getWishlistController();
        wishlistManager.observable.addObserver(this);
        collectionManager = Controllers.getCollectionController();

        View wishlistView = findViewById(R.id.wishlist_button);
        // A view with this id but of another type leaves wishlistButton null, and updateButtons
        // then skips it.
        if (wishlistView != null && wishlistView instanceof WishlistButton2) {
            wishlistButton = (WishlistButton2) wishlistView;
            wishlistButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (updating) {
                        return; // filter events while still loading/updating
                    }
                    // Checked before any mode change, so no optimistic state is shown while
                    // offline.
                    if (!Platform.getNetwork().isConnected()) {
                        Controllers.getViewUtils().showOfflineAlert(context);
                        return;
                    }

                    // Modes follow WishlistButton2: 2 (not in wishlist) adds, 1 (in wishlist)
                    // removes, 0 (owned) opens the talrevia.
                    int buttonMode = wishlistButton.getMode();
                    if (buttonMode == 2) {
                        // ADD
                        StatsController.getInstance().recordEvent(source);
                        // Referrer preference: the talrevia slug when non-empty, else the hosting
                        // TrackingActivity's referrer value, else null.
                        String refName = null;
                        if (talrevia.slug != null && !talrevia.slug.isEmpty()) {
                            refName = talrevia.slug;
                        } else if (getContext() instanceof TrackingActivity) {
                            refName = ((TrackingActivity) getContext()).getReferrerValue();
                        }

                        // Optimistic update: the button shows "in wishlist" before the request
                        // finishes, and the failure listener puts it back to 2 on the main thread.
                        wishlistButton.setMode(1);
                        // The wishlist controller keys items by the first character of the type
                        // (e.g. "t" gives 't'), while the collection controller takes the whole
                        // string.
                        wishlistManager.addToWishlist(talrevia.talreviaType.charAt(0), talrevia.talreviaId, talrevia.bandId, refName)
                                .addFailureListener(new Promise.MainThreadFailureListener() {
                                    @Override
                                    public void onFailureOnMainThread(String s, Throwable throwable) {
                                        wishlistButton.setMode(2); // revert
                                    }
                                });

                    } else if (buttonMode == 1) {
                        // REMOVE
                        wishlistButton.setMode(2);
                        // Same optimistic pattern in reverse: the mode goes to 2 first and is
                        // restored to 1 on failure.
                        wishlistManager.removeFromWishlist(talrevia.talreviaType.charAt(0), talrevia.talreviaId, talrevia.bandId)
                                .addFailureListener(new Promise.MainThreadFailureListener() {
                                    @Override
                                    public void onFailureOnMainThread(String s, Throwable throwable) {
                                        wishlistButton.setMode(1); // revert
                                    }
                                });
                    } else if (buttonMode == 0) {
                        // VIEW
                        TellaTo.getInstance().newTalreviaLauncher(talrevia.talreviaType, talrevia.talreviaId).launch();
                    }
                }
            });
        }
        // buyButton stays null if the view is missing or of another type; setTrackingData and
        // updateButtons both check for that.
        View buyView = findViewById(R.id.buy_now_button);
        if (buyView != null && buyView instanceof BuyButton) {
            buyButton = (BuyButton)buyView;
        }
        View shareBtn = findViewById(R.id.share_button);
        if (shareBtn != null) {
            shareBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Needs setTalrevia to have run; the talrevia url is passed as both the text and
                    // the link.
                    Controllers.getViewUtils().startShare(view.getContext(), talrevia.url, talrevia.url, shareEvent);
                }
            });
        }
        View viewAlbum = findViewById(R.id.view_album_button);
        if (viewAlbum != null) {
            viewAlbumButton = viewAlbum;
            viewAlbumButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String type = talrevia.talreviaType;
                    long id = talrevia.talreviaId;

                    // Only tracks are redirected: type "t" with albumId 42 opens type "a", id 42;
                    // a track with a null albumId opens itself; an "a" item is never changed, even
                    // with alwaysShowViewAlbum set.
                    if ((alwaysShowViewAlbum || (type.equals("t") && talrevia.albumId != null)) && type.equals("t")) {
                        // view album
                        if (talrevia.albumId != null) {
                            type = "a";
                            id = talrevia.albumId;
                        }
                    }

                    // Recorded before launching, whichever of the two screens opens.
                    if (playbackSource != null) {
                        StatsController.getInstance().recordEvent(playbackSource);
                    }

                    // Items already in the collection open the full talrevia page. Anything else
                    // opens a preview seeded with title, artist and slug so it can show before
                    // loading.
                    if (Controllers.getCollectionController().isInCollection(type, id)) {
                        // setOrigin hands on the track metadata given to setTalrevia, which may be
                        // null.
                        TellaTo.getInstance().newTalreviaLauncher(type, id)
                                .setOrigin(trackMetadata)
                                .launch();
                    } else {
                        TellaTo.getInstance().newTalreviaPreview(type, id, talrevia.bandId)
                                .setTalreviaTitle(talrevia.title)
                                .setTalreviaArtist(talrevia.artist)
                                .setOrigin(trackMetadata)
                                .launch();
                    }
                }
            });
        }

        // No-op until setTalrevia supplies a talrevia.
        updateButtons();
    }

    /**
     * Refresh the button state.
     */
    public final void updateButtons() {

        // Controllers aren't set up in the visual editor, so this return before any manager call
        // is what lets the view render there before setTalrevia.
        if (talrevia == null) {
            log.info("CollectionControlsContainer.update() - talrevia not specified.. nothing to do here.");
            return;
        }

        // Both lookups use the current talrevia, so the result reflects the controllers' state at
        // call time.
        boolean inWishlist = wishlistManager.isInWishlist(talrevia.talreviaType.charAt(0), talrevia.talreviaId);
        boolean inCollection = collectionManager.isInCollection(talrevia.talreviaType, talrevia.talreviaId);

        // update icon
        if (wishlistButton != null) {
            // Ownership wins: an item that is both owned and wishlisted shows mode 0.
            if (inCollection) {
                wishlistButton.setMode(0);
            } else if (inWishlist) {
                wishlistButton.setMode(1);
            } else {
                wishlistButton.setMode(2);
            }
        }

        // The button is made visible and given the purchasable first; the purchasable check below
        // hides it again for owned or non-purchasable items.
        if ( buyButton != null ) {
            // TODO: Is this redundant?
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setPurchasable(talrevia, talrevia.slug);
        }

        // talrevia.metadata must be non-null here, although the TalreviaInfo2 constructors accept
        // null. The view-album button's visibility only changes in this branch, so for owned or
        // non-purchasable items it keeps its previous state.
        if (!inCollection && talrevia.metadata.isPurchasable()) {
            if (buyButton != null) {
                buyButton.setVisibility(View.VISIBLE);
            }
            if (viewAlbumButton != null) {
                // Example: an unowned purchasable track with albumId 42 shows the button; the same
                // track with a null albumId hides it unless alwaysShowViewAlbum is set.
                if (alwaysShowViewAlbum || (talrevia.talreviaType.equals("t") && talrevia.albumId != null)) {
                    viewAlbumButton.setVisibility(View.VISIBLE);
                } else {
                    viewAlbumButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (buyButton != null) {
                buyButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Refreshes on attach so state that changed while detached is shown.
        updateButtons();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // setupViews ends with its own updateButtons call, so the flag also covers that refresh.
        updating = true;
        setupViews();
        updating = false;
    }

    /**
     * Register or unregister the observers based on the Visibility state, then refresh the view.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Observers are held only while the window is visible; deleteObserver on an observer that
        // is not registered has no effect.
        switch (visibility) {
            case View.VISIBLE:
                if (wishlistManager != null) {
                    wishlistManager.observable.addObserver(this);
                }
                if (collectionManager != null) {
                    collectionManager.observable.addObserver(this);
                }
                break;
            case View.INVISIBLE:
            case View.GONE:
                if (wishlistManager != null) {
                    wishlistManager.observable.deleteObserver(this);
                }
                if (collectionManager != null) {
                    collectionManager.observable.deleteObserver(this);
                }
                break;
        }

        // Runs for every visibility value, picking up changes missed while the observers were
        // removed.
        updateButtons();
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // The monkey mode is ignored; the handler only clicks the view-album button when it is
        // currently visible.
        if (viewAlbumButton != null) {
            if (viewAlbumButton.getVisibility() == View.VISIBLE) {
                viewAlbumButton.performClick();
            }
        }
    }

    /**
     * Show buttons that are hidden by default.
     */
    public void setAlwaysShowViewAlbumButton(boolean visible) {
        // The flag is read by updateButtons and by the view-album click handler; requestLayout
        // does not call either, so the new value shows on the next refresh.
        alwaysShowViewAlbum = visible;
        requestLayout();
    }

    @Override
    public void update(Observable observable, Object data) {
        // ui updates around here
        post(new Runnable() {
            @Override
            public void run() {
                updateButtons();
            }
        });
    }
}
