/*
 * Binds one track row of an owned list: number, title with an optional artist prefix, duration,
 * expandable lyrics, a more button, a marker for tracks hidden from public playlists, and a cache
 * progress bar. bindTrack stores the track and a weak reference to the callbacks, then sets each
 * of these views from the track's state, so a rebind overwrites what a recycled row showed. Row
 * taps and lyrics toggles go through the two listener fields, which read the current track and
 * callbacks at click time. The more button and the long press are set anew on each bind.
 * setCacheProgress is separate and updates only the progress bar.
 */
package app.talrevia.holders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.shared.platform.Platform;

import java.lang.ref.WeakReference;

import api.Controllers;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import util.StringUtils;

/**
 * One track row in an owned talrevia list. Callbacks are held through a WeakReference.
 */
public class TrackHolder extends RecyclerView.ViewHolder implements MonkeyHandler {

    /**
     * Implemented by the list's owner; the holder reaches it through callbackRef, and the row and
     * lyrics listeners first check that it is still reachable.
     */
    public interface TrackCallbacks {
        void onTrackClicked(Context context, long trackId);
        void onLyricsToggled(long trackId, boolean expanded);
        void onMoreClicked(CollectionTrack track);
    }

    public TrackHolder(View itemView) {
        super(itemView);
    }

    public void setCacheProgress(boolean showProgress, boolean problem, int percent) {
        // update progress bar
        ProgressBar cacheProgress = itemView.findViewById(R.id.talrevia_item_cache_progress);
        if (cacheProgress != null) {
            // A max of 100 lets percent be used directly as the progress value.
            cacheProgress.setMax(100);

            Resources res = itemView.getResources();
            if (showProgress) {
                // A percent of 0 makes the bar INVISIBLE, so it keeps its space; showProgress
                // false makes it GONE. For example, showProgress true, problem false and percent
                // 40 give a visible bar at 40 of 100 in the in-progress colour.
                cacheProgress.setVisibility(percent == 0 ? View.INVISIBLE : View.VISIBLE);

                int progressColor;
                // In the problem branch only the colour changes; the progress value stays at
                // whatever it was last set to.
                if (problem) {
                    progressColor = R.color.trackAudioCacheProblemFG;
                } else if (percent == 100) {
                    progressColor = R.color.trackAudioCachedFG;
                    cacheProgress.setProgress(percent);
                } else {
                    progressColor = R.color.trackAudioCacheProgressFG;
                    cacheProgress.setProgress(percent);
                }
                // MULTIPLY tints the existing progress drawable with the chosen colour.
                cacheProgress.getProgressDrawable()
                        .setColorFilter(res.getColor(progressColor),
                                PorterDuff.Mode.MULTIPLY);
            } else {
                cacheProgress.setVisibility(View.GONE);
            }
        }
    }

    public void bindTrack(CollectionTrack track, boolean playing,
            boolean isLyricsVisible, final TrackCallbacks callbacks) {
        this.track = track;
        this.callbackRef = new WeakReference<>(callbacks);

        TextView numberView = itemView.findViewById(R.id.talrevia_item_number);
        if (numberView != null) {
            numberView.setText(String.format(TellaTo.getInstance().getString(R.string.talrevia_track),
                Long.toString(track.getTrackNumber())));
        }

        TextView titleView = itemView.findViewById(R.id.talrevia_item_title);
        if (titleView != null) {
            // The artist is prefixed only when it is non-empty and differs from the album artist;
            // for example, artist "A" and title "T" give "A - T".
            String title = track.getArtist() != null && !track.getArtist().isEmpty() &&
                !track.trackArtistMatchesAlbumArtist()
                    ? track.getArtist() + " - " + track.getTitle()
                    : track.getTitle();
            titleView.setText(title);

            // The title's tag is "playing" for the playing row and null otherwise, so it follows
            // the latest bind.
            if (playing) {
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setTag("playing");
            } else {
                titleView.setTypeface(null, Typeface.NORMAL);
                titleView.setTag(null);
            }

            // A track looks playable only if it is downloadable and either cached or the network
            // is connected; an uncached track while offline gets the faint colour.
            if (track.isDownloadable() && (track.isCached() || Platform.getNetwork().isConnected())) {
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.listItemText));
            } else {
                // Track isn't playable - fade the text
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.listItemTextFaint));
            }
        }

        TextView durationView = itemView.findViewById(R.id.talrevia_item_duration);
        if (durationView != null) {
            // Tracks that are not downloadable show an empty duration.
            durationView.setText(track.isDownloadable()
                    ? Utils.formatDuration(track.getDuration(), false)
                    : "");
        }

        TextView lyricsView = itemView.findViewById(R.id.talrevia_item_lyrics);
        View lyricsLink = itemView.findViewById(R.id.talrevia_item_lyrics_link);
        // The lyrics text's visibility follows isLyricsVisible from the caller, and toggles are
        // reported back through onLyricsToggled. The link gets a listener only when lyrics exist.
        if (track.isDownloadable() && lyricsView != null) {
            if (!StringUtils.isEmpty(track.getLyrics())) {
                lyricsView.setText(track.getLyrics());
                lyricsView.setVisibility(isLyricsVisible ? View.VISIBLE : View.GONE);
                lyricsLink.setVisibility(View.VISIBLE);
                lyricsLink.setOnClickListener(lyricsClickListener);
            } else {
                // This is the default view contents
                lyricsView.setText("");
                lyricsView.setVisibility(View.GONE);
                lyricsLink.setVisibility(View.GONE);
                lyricsLink.setOnClickListener(null);
            }
        } else {
            if (lyricsView != null) {
                lyricsView.setText("");
                lyricsView.setVisibility(View.GONE);
            }
            if (lyricsLink != null) {
                lyricsLink.setVisibility(View.GONE);
            }
        }

        View moreButton = itemView.findViewById(R.id.more);
        // The more button and a long press both lead to onMoreClicked. Tracks that are not
        // downloadable get an INVISIBLE button, which keeps its space, and no long-press handler.
        if (track.isDownloadable()) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(view -> {
                if (callbackRef.get() != null) {
                    callbacks.onMoreClicked(track);
                }
            });
            itemView.setOnLongClickListener(view -> {
                if (callbackRef.get() != null) {
                    callbacks.onMoreClicked(track);
                    return true;
                }
                return false;
            });
        } else {
            moreButton.setVisibility(View.INVISIBLE);
            itemView.setOnLongClickListener(null);
        }

        // Store track ID on the row
        itemView.setTag(track.getID());
        itemView.setTag(R.id.item_tag_track_id, track.getID());

        LinearLayout container = itemView.findViewById(R.id.container);
        // Only downloadable tracks respond to a row tap.
        if (track.isDownloadable()) {
            container.setOnClickListener(containerClickListener);
        } else {
            container.setOnClickListener(null);
        }

        View visibility = itemView.findViewById(R.id.visibility);
        // The marker shows only when the setting is on and the track is not visible in public
        // playlists.
        visibility.setVisibility((Controllers.getSettingsStore().isShowTrackVisibility() &&
                !track.isVisibleInPublicPlaylists()) ? View.VISIBLE : View.GONE);
    }

    /**
     * One listener is shared across binds; it reads callbackRef and track when clicked, so it
     * reports the track of the most recent bindTrack.
     */
    public final View.OnClickListener containerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TrackCallbacks callback = callbackRef.get();
            if (callback != null) {
                callback.onTrackClicked(view.getContext(), track.getID());
            }
        }
    };

    /**
     * The new lyrics state is the opposite of the view's current visibility and is reported after
     * the change. If the callbacks are gone or the view is missing, a tap changes nothing.
     */
    public final View.OnClickListener lyricsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView lyricsView = itemView.findViewById(R.id.talrevia_item_lyrics);
            TrackCallbacks callbacks = callbackRef.get();

            if (lyricsView != null && callbacks != null) {
                if (lyricsView.getVisibility() == View.GONE) {
                    lyricsView.setVisibility(View.VISIBLE);
                    callbacks.onLyricsToggled(track.getID(), true);
                } else {
                    lyricsView.setVisibility(View.GONE);
                    callbacks.onLyricsToggled(track.getID(), false);
                }
            }
        }
    };

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        View lyricsButton = itemView.findViewById(R.id.talrevia_item_lyrics_link);

        // Tap the row when the mode allows it, otherwise the lyrics link if shown
        if (mode.shouldRun("talrevia_track_tap", 2000)) {
            itemView.performClick();
        } else if (lyricsButton.getVisibility() == View.VISIBLE) {
            lyricsButton.performClick();
        }
    }

    // *******************************************************************************************
    // INTERNAL

    public CollectionTrack track;
    /**
     * A new weak reference is created on each bind and stays null until the first bindTrack, so
     * the listener fields depend on a prior bind.
     */
    public WeakReference<TrackCallbacks> callbackRef;
}
