/*
 * Shows the shuffle icon and reflects the playback mode through a custom drawable state attribute.
 * Once inflated, and only outside the layout editor, it observes the playback controller's event
 * target and pulls the present mode. Mode-change events arriving in update are stored by
 * setPlaybackMode, which refreshes the drawable state so onCreateDrawableState merges the matching
 * attribute again. The view is enabled only while the current track is a ShuffleableTrack, and
 * when disabled the mode attribute is left out.
 */
package com.mivevex.android.playback.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.mivevex.android.R;
import com.mivevex.android.playback.PlaybackMode;
import com.mivevex.android.playback.model.ShuffleableTrack;
import com.mivevex.android.shared.player.Track;

import com.mivevex.android.playback.event.PlaybackModeChangedEvent;

import api.Controllers;

import java.util.Observable;
import java.util.Observer;

public class ShuffleToggleButton extends AppCompatImageView implements Observer {

  private static final int[] normalStates = {R.attr.state_playback_mode_normal};
  private static final int[] shuffleCollectionStates = {R.attr.state_playback_mode_shuffle_collection};
  private static final int[] shuffleItemStates = {R.attr.state_playback_mode_shuffle_item};
  private static final int[] defaultStates = {R.attr.state_playback_mode_normal};

  private Track currentTrack;
  private @NonNull PlaybackMode playbackMode = PlaybackMode.NORMAL;

  public ShuffleToggleButton(final Context context, @Nullable final AttributeSet attrs) {
    super(context, attrs);
    playbackMode = PlaybackMode.NORMAL;
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_playback_mode_shuffle));
    if (!isInEditMode()) {
      Controllers.getPlaybackController().getEventTarget().addObserver(this);
      // Initial sync with the controller; without it the view shows NORMAL until the first event.
      setPlaybackMode(Controllers.getPlaybackController().getMode());
    }
  }

  /**
   * Each enabled case reserves extraSpace plus one slot and merges a single attribute; for example
   * LOOP_TRACK hits default and yields state_playback_mode_normal, so loop modes look like normal
   * here.
   */
  @Override public int[] onCreateDrawableState(final int extraSpace) {
    final int[] drawableState;

    if (isEnabled() && playbackMode != null) {
      switch (playbackMode) {
        case NORMAL:
          drawableState = super.onCreateDrawableState(extraSpace + normalStates.length);
          return mergeDrawableStates(drawableState, normalStates);
        case SHUFFLE_COLLECTION:
          drawableState = super.onCreateDrawableState(extraSpace + shuffleCollectionStates.length);
          return mergeDrawableStates(drawableState, shuffleCollectionStates);
        case SHUFFLE_ITEM:
          drawableState = super.onCreateDrawableState(extraSpace + shuffleItemStates.length);
          return mergeDrawableStates(drawableState, shuffleItemStates);
        default:
          drawableState = super.onCreateDrawableState(extraSpace + defaultStates.length);
          return mergeDrawableStates(drawableState, defaultStates);
      }
    } else {
      return super.onCreateDrawableState(extraSpace);
    }
  }

  private void setPlaybackMode(@Nullable final PlaybackMode playbackMode) {
    this.playbackMode = playbackMode == null ? PlaybackMode.NORMAL : playbackMode;
    refreshDrawableState();
  }

  public void setCurrentTrack(final Track newTrack) {
    // Skips a track that compares equal, so the enabled state is recomputed only on a real change;
    // a null track disables the view.
    if (currentTrack != null && currentTrack.equals(newTrack)) {
      return;
    }
    currentTrack = newTrack;
    setEnabled(newTrack != null && newTrack instanceof ShuffleableTrack);
  }

  @Override public void update(final Observable o, final Object arg) {
    // Events of any other type are ignored.
    if (arg instanceof PlaybackModeChangedEvent) {
      setPlaybackMode(((PlaybackModeChangedEvent) arg).getNewMode());
    }
  }
}
