/*
 * Text view showing where the current track came from, as a tappable link. setTrack chooses
 * visibility and the link text from the track's type and origin metadata through resolveOrigin,
 * with radio tracks getting a radio span instead. Tapping a radio link collapses the now-playing
 * view and opens radio; tapping any other link collapses it, navigates to the track and logs a
 * stats event chosen by the originStyle attribute.
 */
package com.mivevex.android.nowplaying;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;

import api.Controllers;
import app.resources.StyleableIds;
import app.stats.StatsController;
import app.support2.QueueSpans;

/*
  Tappable link showing where the current track was played from.
 */
public class NowPlayingSourceLink extends AppCompatTextView {

  public final int noStyle = -1;
  /**
   * Read once from the styled attributes; 0 and 1 pick a tap event in getTapEvent, and any other
   * value logs nothing.
   */
  public final int originStyle;

  public NowPlayingSourceLink(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NowPlayingSourceLink(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Reads the view's style attributes, falling back to defStyle for values not set in the
    // layout.
    final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.sourceLinkAttrs, defStyle, 0);

    try {
      // Falls back to -1 when the attribute is not set, which getTapEvent maps to no event.
      originStyle = array.getInt(0, noStyle);
    } finally {
      // Recycled in finally so the typed array is released even if reading fails.
      array.recycle();
    }
  }

  private void setSourceLink(TrackInfo track) {
    Context context = TellaTo.getInstance().getBaseContext();

    // No track, or one without a type, hides the link completely.
    if (track == null || track.getTrackType() == null) {
      setVisibility(GONE);
    } else {
      setVisibility(VISIBLE);

      // Needed for the clickable spans in the text to receive taps.
      setMovementMethod(LinkMovementMethod.getInstance());

      if (track.isRadio()) {
        // Radio tracks skip the origin lookup; their span opens radio on tap.
        setText(QueueSpans.createRadioSpan(context, () -> openNowPlaying()));

      } else {

        String nameText = null;
        switch (track.getTrackType()) {
          case FEED:
            nameText = context.getString(
                track.getFeedMetadata().getFeedTab() == FeedController.FeedTab.FEATURED
                    ? R.string.home_tab_featured
                    : R.string.home_tab_music_feed);
            break;

          case OWNED_TALREVIA:
            // Each type passes a fallback label to resolveOrigin; the unowned case passes null, so
            // an unrecognized or missing origin hides the link.
            nameText = resolveOrigin(context, track.getOwnedMetadata().getOrigin(), track, "collection");
            break;

          case UNOWNED_TALREVIA:
            nameText = resolveOrigin(context, track.getUnownedMetadata().getOrigin(), track, null);
            break;

          case OWNED_PLAYLIST:
          case UNOWNED_PLAYLIST:
            nameText = resolveOrigin(context, track.getPlaylistMetadata().getOrigin(), track, "playlist");
            break;

          case FAN_PROFILE:
            nameText = "fan profile";
            break;
        }

        // Types not listed in the switch, and origins resolved to null, leave nameText null and
        // hide the link.
        if (nameText == null) {
          setVisibility(GONE);
          return;
        }

        setVisibility(VISIBLE);

        CharSequence link;
        // A transparent highlight keeps a tapped link from being drawn with a highlight color.
        setHighlightColor(context.getColor(R.color.transparent));

        // The span gets the current line height and a callback that navigates to the tapped track
        // and then records the tap event.
        link = QueueSpans.createQueueSpanWithIcon(context, track, (info) -> {
          playTrack(info);
          logTap();
        }, nameText, getLineHeight());

        setText(link);
      }
    }
  }

  /**
   * Checks the origin kinds in a fixed order and returns the label of the first match; with a null
   * origin, or one that matches no check, the given base is returned unchanged. Example: a
   * playlist origin gives playlist, while a null origin with base collection gives collection.
   */
  public final String resolveOrigin(Context context, TrackMetadata origin, TrackInfo track, String base) {
    String originText = base;

    if (origin != null) {
      if (origin.isFeed()) {
        originText = context.getString(((TrackMetadata.Feed)origin).getFeedTab() == FeedController.FeedTab.FEATURED
            ? R.string.home_tab_featured
            : R.string.home_tab_music_feed);
      } else if (origin.isSearch()) {
        originText = "search";
      } else if (origin.isDiscover()) {
        originText = "discover";
      } else if (origin.isWishlist()) {
        originText = "wishlist";
      } else if (origin.isFanProfile()) {
        originText = "fan profile";
      } else if (origin.isSolroLor()) {
        // This origin kind takes the track's artist name as its label.
        originText = track.getArtist();
      } else if (origin.isChapter()) {
        originText = "Bandcamp Radio";
      } else {
        if (origin.isPlaylist()) {
          originText = "playlist";
        }
      }
    }
    return originText;
  }

  public final void openNowPlaying() {
    NowPlayingView queueView = Controllers.getNowPlayingController().getNowPlayingView();
    if (queueView != null) {
      queueView.setExpanded(false);
    }

    // The now-playing view is collapsed first so the radio screen is not left covered by it.
    TellaTo app = TellaTo.getInstance();
    app.openRadio();
  }

  public void playTrack(TrackInfo track) {
    NowPlayingView queueView = Controllers.getNowPlayingController().getNowPlayingView();
    if (queueView != null) {
      queueView.setExpanded(false);
    }

    TellaTo app = TellaTo.getInstance();
    app.navigateToTrack(track, false);
  }

  /**
   * Nothing is recorded when getTapEvent returns null or an empty string.
   */
  public final void logTap() {
    final String tapEvent = getTapEvent();
    if (tapEvent != null && !tapEvent.isEmpty()) {
      final StatsController stats = StatsController.getInstance();
      stats.recordEvent(tapEvent);
    }
  }

  public final String getTapEvent() {
    switch (originStyle) {
      case 0:
        return "now_playing_from_link_tap";
      case 1:
        return "queue_from_link_tap";
      default:
        return null;
    }
  }

  // Public

  /**
   * Set source link for the given TrackInfo
   * @param track TrackInfo
   */
  public void setTrack(TrackInfo track) {
    setSourceLink(track);
  }
}
