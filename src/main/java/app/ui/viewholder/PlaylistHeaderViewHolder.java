/*
 * Binds a playlist's header: artwork, title, track summary, visibility, edit date and description,
 * plus play, edit, download and more buttons wired to a PlaylistHeaderListener. Data comes from
 * the playlist entry looked up by key in ModelController, and download state comes from
 * AudioCache. A touch listener on the art overlay fades in a play or pause icon while the art is
 * pressed. Releasing within the touch slop calls the same onPlayClick as the play button.
 * updatePlayState can be called separately to swap the play button's icon and spoken label.
 */
package app.ui.viewholder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import api.Controllers;

import app.collection.state.CollectionSyncController;
import app.support2.LayoutMetrics;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.widget.DownloadButton;
import com.mivevex.android.view.EllipsisTextView;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.PlaylistEntry;

import java.util.Objects;

import util.StringUtils;

public class PlaylistHeaderViewHolder extends RecyclerView.ViewHolder {
    public final Context context;
    /**
     * May be null; isPlayingThisPlaylist then always reports false.
     */
    public final Long playlistId;
    public final PlaylistHeaderListener listener;
    // keep track of the animation state so we can set the alpha correctly on touch events
    public ViewPropertyAnimator touchAnimator;
    /**
     * Filled from ViewConfiguration on each new press; distances in pixels beyond it cancel the
     * overlay press.
     */
    public int touchSlop;
    /**
     * Pointer position at ACTION_DOWN that later moves are measured against.
     */
    public float downX;
    public float downY;

    // views
    public final ImageView playPauseButton;
    public final Button editButton;
    public final DownloadButton downloadButton;
    public final Button moreButton;
    public final SmartArtView artView;
    public final ViewGroup artContainer;
    public final LinearLayout artOverlay;
    public final ImageView overlayPlayPauseIcon;
    public final TextView durationText;
    public final TextView titleText;
    public final ImageView visibilityIcon;
    public final TextView visibilityText;
    public final TextView dateEditedText;
    public final EllipsisTextView descriptionText;

    public PlaylistHeaderViewHolder(View view, final Context context, Long playlistId, PlaylistHeaderListener listener) {
        super(view);
        this.context = context;
        this.playlistId = playlistId;
        this.listener = listener;

        playPauseButton = view.findViewById(R.id.play_pause);
        editButton = view.findViewById(R.id.edit_button);
        downloadButton = view.findViewById(R.id.download_button);
        moreButton = view.findViewById(R.id.more_button);

        artView = view.findViewById(R.id.art);
        artContainer = view.findViewById(R.id.art_container);
        artView.setFourThreeAspect();
        artOverlay = view.findViewById(R.id.art_overlay);
        overlayPlayPauseIcon = view.findViewById(R.id.art_overlay_play_pause);
        durationText = view.findViewById(R.id.playlist_duration);
        titleText = view.findViewById(R.id.title);
        visibilityIcon = view.findViewById(R.id.visibility_icon);
        visibilityText = view.findViewById(R.id.visibility);
        dateEditedText = view.findViewById(R.id.date_edited);
        descriptionText = view.findViewById(R.id.description);
    }

    /**
     * Check whether this playlist is currently playing
     *
     * @return true if is playing, false if otherwise
     */
    public final boolean isPlayingThisPlaylist() {
        // Returns true only when there is a current track, this holder has an id, that track's
        // playlist id equals it, and the player is playing.
        PlayerController player = PlayerController.getInstance();
        TrackInfo track = player.getCurrentTrack();

        if (track == null) {
            return false;
        }
        return this.playlistId != null && Objects.equals(this.playlistId, track.getPlaylistID())
            && player.isPlaying();
    }

    /**
     * The title's top edge in pixels, relative to its parent.
     */
    public float getTitleTop() {
        return titleText.getTop();
    }

    /**
     * The touch listener below handles presses itself without calling performClick, which is why
     * the lint check is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bind(String playlistKey) {
        // The key comes from the caller; entry is used without a null check, so the key must
        // resolve to an entry.
        PlaylistEntry entry = ModelController.getInstance().getPlaylistEntry(playlistKey);

        playPauseButton.setOnClickListener(listener::onPlayClick);
        // The spoken label names the playlist by title; updatePlayState later replaces it with a
        // play or pause wording.
        playPauseButton.setContentDescription(String.format(context.getString(R.string.playlist_view_play_x_playlist_content_description),
                entry.getTitle()));

        editButton.setOnClickListener(listener::onEditClick);

        // hook up download button
        DownloadItem downloadItem = AudioCache.getInstance().getEntryByKey(playlistKey);
        // The button's look is set from the cached download state of this playlist key.
        downloadButton.updateView(DownloadItem.ItemType.PLAYLIST, downloadItem);
        downloadButton.setOnClickListener(listener::onDownloadClick);

        moreButton.setOnClickListener(listener::onMoreClick);

        ViewGroup.MarginLayoutParams artContainerParams = (ViewGroup.MarginLayoutParams) artContainer.getLayoutParams();
        ViewGroup.MarginLayoutParams artParams = (ViewGroup.MarginLayoutParams) artView.getLayoutParams();

        // set smart art and/or display user image
        int containerTopMargin;
        int artHorizontalMargin;
        Long userImageID = entry.getUserImageID();
        // A custom user image gets 55dp above and 40dp on each side. Otherwise the art gets 20dp
        // above and horizontal margins equal to the action bar height in pixels.
        if (userImageID != null) {
            containerTopMargin = (int) Controllers.getViewUtils().dpToPx(55);
            artHorizontalMargin = (int) Controllers.getViewUtils().dpToPx(40);
            artView.bindCustomImage(entry.getUserImageID());
        } else {
            containerTopMargin = (int) Controllers.getViewUtils().dpToPx(20);
            artHorizontalMargin = LayoutMetrics.getActionBarHeight(itemView.getContext());
            artView.bindArtIds(entry.getArtIDs());
        }
        // Margins are set on every bind, so a recycled holder never keeps the other branch's
        // spacing.
        artContainerParams.setMargins(0, containerTopMargin, 0, 0);
        artParams.setMargins(artHorizontalMargin, 0, artHorizontalMargin, 0);

        // show a play/pause overlay while the art is touched
        artOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A disabled overlay ignores touches entirely.
                if (!artOverlay.isEnabled()) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press that arrives while the overlay is still shown does not restart
                        // it.
                        if (touchAnimator == null) {
                            // cache touch slop
                            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
                            downX = event.getX(0);
                            downY = event.getY(0);

                            // The icon reflects the current player state at the moment of the
                            // press, pause if this playlist is playing, play otherwise.
                            int resID = isPlayingThisPlaylist() ? R.drawable.shared_ic_pause : R.drawable.shared_ic_play;
                            overlayPlayPauseIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(), resID));

                            // A non-null touchAnimator marks a press in progress; ACTION_UP relies
                            // on it to decide whether to play.
                            touchAnimator = artOverlay.animate().alpha(1);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Moves in either direction along x or y are compared with the slop.
                        // Once hidden, touchAnimator is null, so UP does not trigger play.
                        boolean moveExceedsTouchSlopX = Math.abs(event.getX(0) - downX) > touchSlop;
                        boolean moveExceedsTouchSlopY = Math.abs(event.getY(0) - downY) > touchSlop;
                        // E.g. with a slop of 24 px, a press at (100,100) that moves to (110,130)
                        // exceeds it on y (30 > 24) and hides the overlay.
                        if (moveExceedsTouchSlopX || moveExceedsTouchSlopY) {
                            hideOverlay();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a press that was never cancelled by movement or by CANCEL or
                        // OUTSIDE triggers play.
                        if (touchAnimator != null) {
                            listener.onPlayClick(v);
                            hideOverlay();
                        }
                        break;
                    // Gesture ended without a release on the art, so the overlay fades out without
                    // playing.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        hideOverlay();
                        break;
                }

                return false;
            }

            // Clearing touchAnimator here is what blocks the later ACTION_UP from starting
            // playback.
            private void hideOverlay() {
                if (touchAnimator != null) {
                    artOverlay.animate().alpha(0);
                    touchAnimator = null;
                }
            }
        });

        // set duration string
        String durationContent;
        // With a sync date the text includes total duration as well as track count; without one it
        // shows only the count.
        if (CollectionSyncController.getInstance().hasSyncDate()) {
            durationContent = Controllers.getViewUtils().getTrackSummary(context, entry.getTrackCount(), entry.getDuration(), false);
        } else {
            durationContent = Controllers.getViewUtils().getTrackCountText(context, entry.getTrackCount());
        }
        durationText.setText(durationContent);

        // set title
        titleText.setText(entry.getTitle());

        // set visibility icon and text
        if (entry.isPrivate()) {
            // Only public playlists show the visibility icon.
            visibilityIcon.setVisibility(View.GONE);
            visibilityText.setText(R.string.playlist_private_visiblity);
        } else {
            visibilityIcon.setVisibility(View.VISIBLE);
            visibilityText.setText(R.string.playlist_public_visibility);
        }

        // set last modified date
        String dateEditedString = Utils.formatReleaseDate(entry.getModDate(), true);
        dateEditedText.setText(dateEditedString);

        // An empty description hides the view. Otherwise a tap toggles between 3 lines and
        // unlimited lines.
        if (StringUtils.isEmpty(entry.getDescription())) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setFullText(entry.getDescription());
            descriptionText.setOnClickListener(v -> {
                // If the lines are currently unlimited this collapses to 3; any other limit
                // expands to unlimited.
                int newLines = descriptionText.getMaxLines() == Integer.MAX_VALUE ? 3 : Integer.MAX_VALUE;
                descriptionText.setMaxLines(newLines);
            });
        }

        // set contentDescription
        dateEditedText.setContentDescription(dateEditedString + descriptionText.getText());
    }

    /**
     * Update the state of the play button
     *
     * @param playing true if playing, false if otherwise
     */
    public void updatePlayState(boolean playing) {
        // Skips all updates when no context was given.
        if (context != null) {
            // The entry is looked up with the key "q" followed by the id, and its title is used
            // without a null check.
            CollectionEntry entry = ModelController.getInstance().getPlaylistEntry("q" + playlistId);
            Resources r = context.getResources();
            if (playing) {
                playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(r, R.drawable.icon_playlist_pause, null));
                playPauseButton.setContentDescription(String.format(context.getString(R.string.playlist_view_pause_x_playlist_content_description),
                        entry.getTitle()));
            } else {
                playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(r, R.drawable.icon_playlist_play, null));
                playPauseButton.setContentDescription(String.format(context.getString(R.string.playlist_view_play_x_playlist_content_description),
                        entry.getTitle()));
            }
        }
    }
}
