/*
 * Shows a full-width artwork image for a collection item and, on touch, fades in a play/pause
 * overlay whose icon follows the shared player state. bindArt stores the item and a weakly held
 * click listener, loads the art sized to the display width, and registers this holder as the
 * overlay's touch listener. onTouch then runs a small gesture state machine keyed on
 * overlayAnimator. A down fades the overlay in, and a release forwards the tap to the listener.
 * Moving past the touch slop, a cancel or an outside event fades it out through fadeOutOverlay,
 * which clears the animator. bindArt must run before touches arrive, since ACTION_UP reads
 * listenerRef.
 */
package app.talrevia.holders;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;

import java.lang.ref.WeakReference;

public class ArtOverlayHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

    public ArtOverlayHolder(View itemView) {
        super(itemView);
    }

    public void bindArt(CollectionItem item, View.OnClickListener listener) {
        this.item = item;
        // The listener is held weakly; if it has been collected by the time of a release,
        // ACTION_UP skips the click and only fades the overlay out.
        this.listenerRef = new WeakReference<>(listener);

        ImageView artImageView = itemView.findViewById(R.id.talrevia_art);
        Point artSize = new Point();
        WindowManager windowManager =
            (WindowManager)itemView.getContext().getSystemService(Context.WINDOW_SERVICE);
        // The display's full width in pixels becomes the load width for the artwork, and a null
        // art ID is passed on as 0.
        windowManager.getDefaultDisplay().getSize(artSize);
        Artwork.loadIntoOwnedTalreviaView(artImageView,
            item.getArtID() == null ? 0 : item.getArtID(), artSize.x);

        ViewGroup overlay = itemView.findViewById(R.id.talrevia_art_overlay);
        overlay.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!view.isEnabled()) {
            return false;
        }

        ViewGroup overlayView = itemView.findViewById(R.id.talrevia_art_overlay);
        ImageView playPauseView = itemView.findViewById(R.id.talrevia_art_play_pause);

        if (overlayView == null || playPauseView == null) {
            return false;
        }

        // overlayAnimator doubles as the gesture-in-progress flag: it is non-null from the first
        // ACTION_DOWN until fadeOutOverlay clears it, and each later case checks or clears it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (overlayAnimator == null) {
                    // Only set touch slop on the first tap
                    touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    downX = event.getX(0);
                    downY = event.getY(0);

                    int playPauseIcon = shouldShowPlayIcon()
                            ? R.drawable.shared_ic_play
                            : R.drawable.shared_ic_pause;
                    playPauseView.setImageDrawable(
                            ContextCompat.getDrawable(view.getContext(), playPauseIcon));
                    overlayAnimator = overlayView.animate().alpha(1);
                }

                // Returning true on down keeps this gesture's MOVE and UP events coming to this
                // listener; every other path returns false.
                return true;

            case MotionEvent.ACTION_MOVE:
                // Movement in any direction beyond the touch slop counts, because the difference
                // is taken as an absolute value.
                boolean xMoved = Math.abs(event.getX(0) - downX) > touchSlop;
                boolean yMoved = Math.abs(event.getY(0) - downY) > touchSlop;
                if (xMoved || yMoved) {
                    // Example: with a slop of 16 px and a down at (100, 100), a move to (100, 117)
                    // gives 17 > 16, so the overlay fades and overlayAnimator becomes null, which
                    // makes the later UP do nothing.
                    fadeOutOverlay(overlayView);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Only a gesture that movement did not end reaches the listener, and the listener
                // receives the play/pause view rather than the overlay.
                if (overlayAnimator != null) {
                    View.OnClickListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onClick(playPauseView);
                        playPauseView.performClick();
                    }

                    fadeOutOverlay(overlayView);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                fadeOutOverlay(overlayView);
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Returns false, meaning the pause icon, only when this item is what the player is playing or
     * buffering from a collection queue. For example, the same ID and type in a collection queue
     * gives !true || !true = false. The same track outside a collection queue gives true. With no
     * item bound it returns false.
     */
    public final boolean shouldShowPlayIcon() {
        if (item == null) {
            return false;
        }

        PlayerController player = PlayerController.getInstance();
        if (player.isPlaying() || player.isBuffering()) {
            TrackInfo trackInfo = player.getCurrentTrack();
            if (trackInfo == null) {
                return true;
            }

            boolean sameId = item.getTalreviaID() == trackInfo.getTalreviaID();
            boolean sameType = item.getTalreviaType().equals(trackInfo.getTalreviaType());
            // Both ID and type must match; an equal ID under a different type counts as a
            // different item.
            boolean collectionPlaying = sameId && sameType;

            return !player.isCollectionQueue() || !collectionPlaying;
        }

        return true;
    }

    /**
     * Does nothing when no gesture is active, so MOVE events after the first fade start no further
     * animations; clearing the animator ends the gesture so a later UP will not click.
     */
    public final void fadeOutOverlay(View overlayView) {
        if (overlayAnimator != null && overlayView != null) {
            overlayView.animate().alpha(0);
            overlayAnimator = null;
        }
    }

    public CollectionItem item;
    /**
     * Pointer position at ACTION_DOWN in the view's own coordinates, compared against in
     * ACTION_MOVE.
     */
    public float downX;
    public float downY;
    public int touchSlop;
    /**
     * Animator from the last fade-in; non-null means an overlay gesture is in progress.
     */
    public ViewPropertyAnimator overlayAnimator;
    public WeakReference<View.OnClickListener> listenerRef;
}
