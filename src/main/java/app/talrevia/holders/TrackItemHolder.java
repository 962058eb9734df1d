/*
 * Binds one track row of an unowned talrevia: number, title with an optional custom-artist prefix,
 * bold marking for the playing track, a colour chosen by streamability and network, duration,
 * expandable lyrics and a buy button. bindTrack stores the track and a weak listener reference,
 * which the two listener fields read at click time. itemClickListener opens the track, and
 * lyricsToggleListener flips the lyrics and reports the new state so the owner can pass it back as
 * expanded on the next bind. onMonkeyEvent taps either the row or the lyrics link.
 */
package app.talrevia.holders;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.platform.Platform;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * One track row in an unowned talrevia list. It keeps the bound track and only a weak link to its
 * listener.
 */
public class TrackItemHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
    /**
     * Callbacks to the owner; setLyricsExpanded reports expansion per track ID, and bindTrack
     * takes the state back through its expanded argument.
     */
    public interface TrackActionListener {
        void openTrack(Context context, long trackID);

        void setLyricsExpanded(long trackID, boolean expanded);
    }

    /**
     * Replaced on every bind; the click listeners read it when clicked, so they act on the track
     * of the latest bind and need bindTrack to have run first.
     */
    public UnownedTalreviaTrack track;
    public WeakReference<TrackActionListener> listenerRef;

    public TrackItemHolder(View itemView) {
        super(itemView);
    }

    public void bindTrack(UnownedTalreviaTrack talreviaTrack, UnownedTalreviaDetails talreviaDetails, boolean playing, boolean expanded, TrackActionListener trackActionListener) {
        track = talreviaTrack;
        listenerRef = new WeakReference<>(trackActionListener);

        TextView numView = (TextView) itemView.findViewById(R.id.talrevia_item_number);
        // The number, title and duration views are null-checked, so a layout may omit any of them.
        if (numView != null) {
            numView.setText(Long.toString(talreviaTrack.getTrackNumber()));
        }

        TextView titleView = (TextView) itemView.findViewById(R.id.talrevia_item_title);
        if (titleView != null) {
            String customArtist = talreviaTrack.getCustomArtist();
            String title = talreviaTrack.getTitle();
            // Custom artist "A", band "B" and title "T" give "A - T"; a null custom artist or one
            // equal to the band name leaves just "T".
            if (customArtist != null && !customArtist.equals(talreviaTrack.getBandName())) {
                title = customArtist + " - " + title;
            }
            titleView.setText(title);
            if (playing) {
                titleView.setTypeface(null, Typeface.BOLD);
                // The tag is set to "playing" or cleared on every bind, so a recycled row never
                // keeps a stale marker.
                titleView.setTag("playing");
            } else {
                titleView.setTypeface(null, Typeface.NORMAL);
                titleView.setTag(null);
            }

            // Full text colour needs both a streamable track and a connected network; otherwise
            // the faint colour is used.
            if (talreviaTrack.isStreamable() && Platform.getNetwork().isConnected()) {
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemText));
            } else {
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.listItemTextFaint));
            }
        }

        TextView durationView = (TextView) itemView.findViewById(R.id.talrevia_item_duration);
        if (durationView != null) {
            String durationText = "";
            // Non-streamable tracks get an empty duration.
            if (talreviaTrack.isStreamable()) {
                durationText = Utils.formatDuration(talreviaTrack.getDuration(), false);
            }
            durationView.setText(durationText);
        }

        TextView lyricsView = (TextView) itemView.findViewById(R.id.talrevia_item_lyrics);
        View lyricsLink = itemView.findViewById(R.id.talrevia_item_lyrics_link);
        // Lyrics are offered only for streamable tracks with non-empty lyrics: the caller's
        // expanded flag sets their initial visibility and the link gets the toggle listener;
        // otherwise the text is cleared and both views hidden.
        if (talreviaTrack.isStreamable() && lyricsView != null) {
            if (!StringUtils.isEmpty(talreviaTrack.getLyrics())) {
                lyricsView.setText(talreviaTrack.getLyrics());
                lyricsView.setVisibility(expanded ? View.VISIBLE : View.GONE);
                lyricsLink.setVisibility(View.VISIBLE);
                lyricsLink.setOnClickListener(lyricsToggleListener);
            } else {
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

        BuyButton buyButton = (BuyButton) itemView.findViewById(R.id.buy_track_button);
        // A purchasable track shows the buy button with the track as purchasable and its album as
        // parent; otherwise the button is hidden.
        if (talreviaTrack.isPurchasable()) {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setPurchasable(new PurchaseInfoActivity.TrackPurchasable(talreviaTrack, talreviaDetails), null);
            buyButton.setParentPurchasable(new PurchaseInfoActivity.AlbumPurchasable(talreviaDetails));
        } else {
            buyButton.setVisibility(View.GONE);
        }

        // The track ID is stored both as the plain tag and under item_tag_track_id.
        itemView.setTag(talreviaTrack.getID());
        itemView.setTag(R.id.item_tag_track_id, talreviaTrack.getID());
        itemView.setOnClickListener(itemClickListener);
    }

    /**
     * Created once per holder, not per bind; reads listenerRef and track at click time, and does
     * nothing once the listener has been collected.
     */
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackActionListener listener = listenerRef.get();

            if (listener != null) {
                listener.openTrack(v.getContext(), track.getID());
            }
        }
    };

    public final View.OnClickListener lyricsToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView lyricsView = (TextView) itemView.findViewById(R.id.talrevia_item_lyrics);
            TrackActionListener listener = listenerRef.get();

            if (lyricsView != null && listener != null) {
                // When hidden, the lyrics are shown, the link gets a faint gray background and
                // true is reported; otherwise they are hidden, the link turns transparent and
                // false is reported.
                if (lyricsView.getVisibility() == View.GONE) {
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.faint_transparent_gray));
                    lyricsView.setVisibility(View.VISIBLE);

                    listener.setLyricsExpanded(track.getID(), true);
                } else {
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.transparent));
                    lyricsView.setVisibility(View.GONE);

                    listener.setLyricsExpanded(track.getID(), false);
                }
            }
        }
    };

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        View lyricsLink = itemView.findViewById(R.id.talrevia_item_lyrics_link);

        // When shouldRun declines, the lyrics link is tapped only if it is visible, so a hidden
        // link is never clicked.
        if (mode.shouldRun("talrevia_track_tap", 2000)) {
            itemView.performClick();
        } else if (lyricsLink.getVisibility() == View.VISIBLE) {
            lyricsLink.performClick();
        }
    }
}
