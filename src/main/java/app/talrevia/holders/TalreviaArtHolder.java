/*
 * Shows the talrevia's artwork under a touch overlay that fades in a play or pause icon on press
 * and forwards a tap to a listener. bindDetails stores the details and a weak listener reference,
 * loads the art and registers this holder as the overlay's touch listener. onTouch then follows
 * one gesture through the animator field, which is non-null from a press until the overlay fades
 * out. shouldShowPlayIcon reads the shared PlayerController to choose the icon.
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
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import java.lang.ref.WeakReference;

public class TalreviaArtHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
    /**
     * Weak, so the holder does not keep the listener alive; once it is gone, a tap only fades the
     * overlay.
     */
    public WeakReference<View.OnClickListener> listenerRef;
    public UnownedTalreviaDetails details;

    /**
     * Position of the ACTION_DOWN that started the current press; each move is compared against it
     * using touchSlop.
     */
    public float touchDownX;
    public float touchDownY;
    public int touchSlop;

    /**
     * Acts as the press-in-progress flag: set on ACTION_DOWN, cleared by fadeOutOverlay, and
     * checked before any tap is delivered.
     */
    public ViewPropertyAnimator animator;

    public TalreviaArtHolder(View holderView) {
        super(holderView);
    }

    public void bindDetails(UnownedTalreviaDetails details, View.OnClickListener buttonListener) {
        this.details = details;
        listenerRef = new WeakReference<>(buttonListener);

        ImageView talreviaArt = (ImageView) itemView.findViewById(R.id.talrevia_art);

        Point dimensions = new Point();
        ((WindowManager) itemView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(dimensions);

        Long artwork = details.getArtID();
        // A null art ID is passed to the loader as 0.
        Artwork.loadIntoImageView(talreviaArt, artwork != null ? artwork : 0);

        ViewGroup artOverlay = (ViewGroup) itemView.findViewById(R.id.talrevia_art_overlay);
        artOverlay.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A disabled overlay returns false, so the touch is left to other handlers.
        if (!v.isEnabled()) {
            return false;
        }

        ViewGroup artOverlay = (ViewGroup) itemView.findViewById(R.id.talrevia_art_overlay);
        ImageView artPlayPause = (ImageView) itemView.findViewById(R.id.talrevia_art_play_pause);

        if (artOverlay == null || artPlayPause == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second ACTION_DOWN during an active press is ignored; touch slop is read from
                // ViewConfiguration on each new press.
                if (animator == null) {
                    touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    touchDownX = event.getX(0);
                    touchDownY = event.getY(0);

                    int playIcon = shouldShowPlayIcon() ? R.drawable.shared_ic_play : R.drawable.shared_ic_pause;

                    artPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), playIcon));
                    animator = artOverlay.animate().alpha(1.0f);
                }
                // Returning true on ACTION_DOWN claims the gesture so MOVE and UP events keep
                // arriving; every other case falls through to return false.
                return true;

            case MotionEvent.ACTION_UP:
                // The press counts as a tap only while the animator is still set, meaning no move
                // beyond slop, cancel or outside event faded the overlay first.
                if (animator != null) {
                    View.OnClickListener listener = listenerRef.get();
                    if (listener != null) {
                        // The listener receives the play/pause icon as the clicked view, and
                        // performClick then fires the icon's own click handling too.
                        listener.onClick(artPlayPause);
                        artPlayPause.performClick();
                    }
                    fadeOutOverlay(artOverlay);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // With touchSlop 16 and a press at x=100, a move to x=117 differs by 17 > 16 and
                // ends the press, while x=116 does not.
                boolean tooMuchX = Math.abs(event.getX(0) - touchDownX) > touchSlop;
                boolean tooMuchY = Math.abs(event.getY(0) - touchDownY) > touchSlop;
                if (tooMuchX || tooMuchY) {
                    fadeOutOverlay(artOverlay);
                }
                break;

            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                fadeOutOverlay(artOverlay);
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * The pause icon is chosen only when this same talrevia (same ID and type) is playing or
     * buffering with a final queue. Null details also give the pause icon.
     */
    private boolean shouldShowPlayIcon() {
        if (details == null) {
            return false;
        }

        PlayerController playerController = PlayerController.getInstance();
        if (!playerController.isPlaying() && !playerController.isBuffering()) {
            return true;
        }

        TrackInfo currentTrack = playerController.getCurrentTrack();
        if (currentTrack == null) {
            return true;
        }

        // A matching ID alone is not enough; the talrevia type must also equal the current track's
        // type.
        boolean tralbumsAreSame = details.getID() == currentTrack.getTalreviaID() && details.getType().equals(currentTrack.getTalreviaType());

        return !playerController.isQueueFinal() || !tralbumsAreSame;
    }

    private void fadeOutOverlay(View artOverlay) {
        if (animator != null && artOverlay != null) {
            // The animator field is cleared as soon as the fade starts, not when it ends, so a new
            // press can begin during the fade.
            artOverlay.animate().alpha(0.0f);
            animator = null;
        }
    }
}
