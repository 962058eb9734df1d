/*
 * Shows wishlist, buy, share and view-album controls for one album or track, and keeps them in
 * step with the user's wishlist and collection. After inflation, bindViews finds the child views
 * by id and wires their click handlers. setTalrevia then supplies the item, and updateButtons uses
 * the wishlist and collection controllers to set the wishlist mode and decide which buttons show.
 * While its window is visible the container observes both controllers and posts a refresh for each
 * change. Every click handler reads the shared talrevia field, so setTalrevia must run before any
 * tap, and setTrackingData supplies the stats event names and the share URL.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import api.Controllers;
import app.collection.CollectionController;
import app.stats.StatsController;
import app.ui.common.TrackingActivity;
import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.collection.WishlistController;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import events.ButtonEvents;

import java.util.Observable;
import java.util.Observer;

/**
 * Container that displays "collection management" controls (wishlist, buy, share, view album). Hides/shows various
 * buttons depending on whether the album/track is in the user's collection.
 */
public class CollectionControlsContainer extends LinearLayout implements ButtonEvents.ButtonEventListener, Observer {

    /***********************************************************************************************
     *
     * data classes
     *
     ***********************************************************************************************/

    public static class TalreviaInfo2 implements Purchasable {
        /**
         * Plain holder for one album or track. talreviaType is compared against 'a' and 't' in this
         * file, and albumId drives the view-album fallback for tracks.
         */
        public final char talreviaType;
        public final long itemId;
        public final String title;
        public final String artist;
        public final long bandId;
        public final String referrer;
        public final Long albumId;
        public final String url;

        private final PurchaseInfo purchaseInfo;
        private final PurchasableMetaData metaData;

        /**
         * Used when the caller supplies the album separately, such as a track whose album is
         * known; albumId may be null for a track with no album.
         */
        public TalreviaInfo2(char talreviaType, long itemId, long bandId, Long albumId, String url, String referrer,
                            PurchaseInfo purchaseInfo, PurchasableMetaData data) {
            this.talreviaType = talreviaType;
            this.itemId = itemId;
            // Title and artist are copied out of the metadata once; with null metadata both stay
            // null, and the preview launcher then receives nulls.
            this.title = data != null ? data.getTitle() : null;
            this.artist = data != null ? data.getArtist() : null;
            this.bandId = bandId;
            this.referrer = referrer;
            this.albumId = albumId;
            this.url = url;

            this.purchaseInfo = purchaseInfo;
            this.metaData = data;
        }

        public TalreviaInfo2(char talreviaType, long itemId, long bandId, String url, String referrer,
                            PurchaseInfo purchaseInfo, PurchasableMetaData data) {
            this.talreviaType = talreviaType;
            this.itemId = itemId;
            this.title = data != null ? data.getTitle() : null;
            this.artist = data != null ? data.getArtist() : null;
            this.bandId = bandId;
            this.referrer = referrer;
            this.url = url;

            // Only an album is its own album: type 'a' with itemId 42 gives albumId 42, while type
            // 't' gives null, so a track built with this constructor never redirects to an album.
            this.albumId = talreviaType == 'a' ? Long.valueOf(itemId) : null;

            this.purchaseInfo = purchaseInfo;
            this.metaData = data;
        }

        @Override
        public PurchaseInfo getPurchaseInfo() {
            return purchaseInfo;
        }

        @Override
        public PurchasableMetaData getPurchasableMetadata() {
            return metaData;
        }
    }

    /***********************************************************************************************
     *
     * instance fields
     ***********************************************************************************************/

    private static final BCLog log = BCLog.UI_LOG;

    /**
     * True while bindViews or setTalrevia runs, so the wishlist click handler ignores taps during
     * those programmatic updates.
     */
    private boolean isUpdating;

    private WishlistButton2 wishlistButton;
    private BuyButton buyButton;
    private View viewAlbumButton; // view could be a button, text view or anything else.

    public TalreviaInfo2 talrevia;
    /**
     * Stats event names recorded on wishlist adds and view-album taps, plus the buy button's click
     * event; all come from setTrackingData and may be null.
     */
    private String wishlistEvent = null;
    private String viewAlbumEvent;
    private String buyEvent;
    private String shareUrl;
    private WishlistController wishlistManager;
    private CollectionController collectionCache;

    /**
     * Read by updateButtons and the view-album click handler. It makes the view-album button show
     * for any item not in the collection, but only a track with an albumId is redirected to its
     * album.
     */
    private boolean alwaysShowViewAlbum;

    /***********************************************************************************************
     *
     * inflation
     *
     ***********************************************************************************************/

    public CollectionControlsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The flag brackets bindViews so that its final updateButtons call is not taken as a user
        // tap on the wishlist button.
        isUpdating = true;
        bindViews();
        isUpdating = false;
    }

    /**
     * Only stores the flag and requests layout. Button visibility changes on the next
     * updateButtons run: attach, a window visibility change, setTalrevia or an observer
     * notification.
     */
    public void setAlwaysShowViewAlbumButton(boolean mode) {
        alwaysShowViewAlbum = mode;
        requestLayout();
    }

    private void bindViews() {
        final Context context = getContext();
        // In the layout editor nothing is wired and both controllers stay null; updateButtons
        // relies on talrevia also staying null there.
        if (isInEditMode()) {
            return;
        }

        wishlistManager = Controllers.getWishlistController();
        // Wishlist changes are observed from binding onward, while the collection controller is
        // observed only once the window becomes visible.
        wishlistManager.observable.addObserver(this);

        collectionCache = Controllers.getCollectionController();

        View wishlistBtn = this.findViewById(R.id.wishlist_button);
        if ((wishlistBtn != null) && (wishlistBtn instanceof WishlistButton2)) {
            wishlistButton = (WishlistButton2) wishlistBtn;
            wishlistButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (isUpdating) {
                        return;
                    }

                    // handle click. if the item is in the collection, open it... otherwise toggle wishlist.
                    if (!Platform.getNetwork().isOnline()) {
                        // When offline, any tap shows the offline alert instead of changing
                        // wishlist state.
                        Controllers.getViewUtils().showOfflineAlert(getContext());
                    } else {
                        int state = wishlistButton.getMode();
                        // Modes follow updateButtons: 0 means in the collection, 1 in the
                        // wishlist, 2 not in the wishlist.
                        if (state == 2) {
                            // handle click. toggle wishlist.
                            StatsController.getInstance().recordEvent(wishlistEvent);
                            // use the track's referrer (from talrevia data) if it exists.. otherwise use activity's
                            // referrer. either can be null though.
                            String itemReferrer = null;
                            // Assumes setTalrevia has been called. The item's own referrer wins
                            // over the activity's, and both may be null.
                            if (talrevia.referrer != null && !talrevia.referrer.isEmpty()) {
                                itemReferrer = talrevia.referrer;
                            } else if (getContext() instanceof TrackingActivity) {
                                itemReferrer = ((TrackingActivity) getContext()).getReferrerValue();
                            }
                            // The button flips to mode 1 before the request finishes, so the tap
                            // shows at once; the failure listener sets it back to 2 if adding
                            // fails.
                            wishlistButton.setMode(1);
                            wishlistManager.addToWishlist(talrevia.talreviaType, talrevia.itemId, talrevia.bandId,
                                            itemReferrer).addFailureListener(
                                            new Promise.FailureListener() {
                                                @Override
                                                public void onFailure(String msg, Throwable cause) {
                                                    wishlistButton.setMode(2);
                                                }
                                            }
                                        );
                        } else if (state == 1) {
                            // The same early flip in reverse: mode 2 now, back to 1 if removal
                            // fails. No stats event is recorded for removals.
                            wishlistButton.setMode(2);
                            wishlistManager.removeFromWishlist(talrevia.talreviaType, talrevia.itemId, talrevia.bandId).addFailureListener(
                                            new Promise.FailureListener() {
                                                @Override
                                                public void onFailure(String msg, Throwable cause) {
                                                    wishlistButton.setMode(1);
                                                }
                                            }
                                        );
                        } else if (state == 0) {
                            // An owned item opens directly instead of toggling the wishlist.
                            TellaTo.getInstance().newTalreviaLauncher(String.valueOf(talrevia.talreviaType), talrevia.itemId).launch();
                        }
                    }
                }
            });
        }

        View buyNowButton = this.findViewById(R.id.buy_now_button);
        // A view with this id that is not a BuyButton is ignored, leaving buyButton null so every
        // buy step is skipped.
        if ((buyNowButton != null) && (buyNowButton instanceof BuyButton)) {
            buyButton = (BuyButton) buyNowButton;
        }

        View shareButton = this.findViewById(R.id.share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes talrevia.url twice plus shareUrl from setTrackingData, which may still
                    // be null.
                    Controllers.getViewUtils().startShare(v.getContext(), talrevia.url, talrevia.url, shareUrl);
                }
            });
        }

        View viewAlbum = this.findViewById(R.id.view_album_button);
        if (viewAlbum != null) {
            viewAlbumButton = viewAlbum;
            viewAlbum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    char talreviaType = talrevia.talreviaType;
                    long itemId = talrevia.itemId;
                    // Example: a track 't' with itemId 5 and albumId 7 opens album 7. With
                    // alwaysShowViewAlbum set but no albumId, track 5 itself opens, because the
                    // next check still requires a track with an album.
                    boolean fallBackToAlbum = alwaysShowViewAlbum || (talreviaType == 't' && talrevia.albumId != null);
                    // switch to the album when the item is a track that belongs to one
                    if (fallBackToAlbum && talreviaType == 't' && talrevia.albumId != null) {
                        talreviaType = 'a';
                        itemId = talrevia.albumId;
                    }
                    if (viewAlbumEvent != null) {
                        StatsController.getInstance().recordEvent(viewAlbumEvent);
                    }
                    // if user's collection contains this item, open it. otherwise take the user to the purchase page.
                    if (collectionCache.isInCollection(String.valueOf(talreviaType), itemId)) {
                        TellaTo.getInstance().newTalreviaLauncher(String.valueOf(talreviaType), itemId).launch();
                    } else {
                        // The preview gets the title, the artist and the item's own referrer,
                        // without the activity fallback that the wishlist add uses.
                        TellaTo.getInstance().newTalreviaPreview(String.valueOf(talreviaType), itemId, talrevia.bandId)
                                .setTalreviaTitle(talrevia.title).setTalreviaArtist(talrevia.artist)
                                .setReferrer(talrevia.referrer).launch();
                    }
                }
            });
        }
        // With no talrevia yet this only logs and returns; setTalrevia refreshes later.
        updateButtons();
    }

    /**
     * Stores the item, then refreshes under the isUpdating guard. Every click handler dereferences
     * talrevia, so this must run before the user can tap.
     */
    public void setTalrevia(TalreviaInfo2 info) {
        talrevia = info;
        isUpdating = true;
        updateButtons();
        isUpdating = false;
    }

    public void setShareData(String event, String url) {
        // Passes the event as the wishlist event and clears the view-album and buy events, so it
        // replaces all values from an earlier setTrackingData call.
        setTrackingData(event, url, null, null);
    }

    public void setTrackingData(String wishlistEvent, String url, String viewAlbumEvent, String buyEvent) {
        this.wishlistEvent = wishlistEvent;
        shareUrl = url;
        this.viewAlbumEvent = viewAlbumEvent;
        this.buyEvent = buyEvent;

        // buyButton exists only after bindViews, so a call made before inflation finishes stores
        // buyEvent without reaching the button.
        if (buyButton != null) {
            buyButton.setClickEvent(buyEvent);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // make sure the buttons reflect the current wishlist and collection state.
        updateButtons();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility) {
            case View.VISIBLE:
                if (wishlistManager != null) {
                    // java.util.Observable ignores an observer that is already registered, so
                    // re-adding the wishlist observer that bindViews added has no extra effect.
                    wishlistManager.observable.addObserver(this);
                }

                if (collectionCache != null) {
                    collectionCache.observable.addObserver(this);
                }
                break;
            case View.GONE:
            case View.INVISIBLE:
                // Unsubscribing while hidden stops refreshes for an off-screen view. The VISIBLE
                // branch subscribes again, and the updateButtons call below catches up on changes
                // missed meanwhile.
                if (wishlistManager != null) {
                    wishlistManager.observable.deleteObserver(this);
                }
                if (collectionCache != null) {
                    collectionCache.observable.deleteObserver(this);
                }
                break;
        }
        updateButtons();
    }

    /**
     * Called by either observed controller. post queues updateButtons on the view's UI thread, so
     * the buttons are changed there whichever thread sent the notification.
     */
    public void update(Observable observable, Object arg) {
        // when the user's wishlist or collection has been updated, be sure to update
        // our display to reflect the changes.
        post(new Runnable() {
            @Override
            public void run() {
                updateButtons();
            }
        });
    }

    /**
     * Whenever talrevia is non-null, wishlistManager and collectionCache are assumed set, which
     * holds only once bindViews ran outside edit mode.
     */
    private void updateButtons() {
        if (talrevia == null) {
            log.info("CollectionControlsContainer.update() - talrevia not specified.. nothing to do here.");
            return;
        }

        // let's update our wishlist button's state if it exists.
        boolean isInWishlist = wishlistManager.isInWishlist(talrevia.talreviaType, talrevia.itemId);
        // Both lookups run on every refresh, and being in the collection overrides the wishlist
        // state: an owned album that is also wishlisted shows mode 0.
        boolean isInCollection = collectionCache.isInCollection(String.valueOf(talrevia.talreviaType), talrevia.itemId);
        if (wishlistButton != null) {
            if (isInCollection) {
                wishlistButton.setMode(0);
            } else {
                wishlistButton.setMode(isInWishlist ? 1 : 2);
            }
        }
        // The buy button always receives the current item and is shown first; it is hidden below
        // when the item is owned.
        if (buyButton != null) {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setPurchasable(talrevia, talrevia.referrer);
        }

        if (!isInCollection) {
            if (buyButton != null) {
                buyButton.setVisibility(View.VISIBLE);
            }

            if (viewAlbumButton != null) {
                // A track with an albumId, or any item when alwaysShowViewAlbum is set, shows the
                // button, while an album with the flag off gets GONE. For owned items this branch
                // is skipped, so the button keeps its previous visibility.
                boolean showsViewAlbum = alwaysShowViewAlbum || talrevia.talreviaType == 't' && talrevia.albumId != null;
                viewAlbumButton.setVisibility(showsViewAlbum ? View.VISIBLE : View.GONE);
            }
        } else {
            if (buyButton != null) {
                buyButton.setVisibility(View.GONE);
            }
        }
    }

    /***********************************************************************************************
    *
    * implement ButtonEvents.ButtonEventListener
    *
    ***********************************************************************************************/

    @Override
    public void performViewAlbumClick(ButtonEvents event) {
        // Button events act only on a visible view-album button, so a hidden one never launches
        // anything.
        if (viewAlbumButton != null && viewAlbumButton.getVisibility() == View.VISIBLE) {
            viewAlbumButton.performClick();
        }
    }
}
