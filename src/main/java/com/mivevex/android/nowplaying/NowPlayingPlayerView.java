/*
 * Keeps the now-playing playback controls in step with the player. initView inflates the layout
 * and registers with the player-state and cast notifiers; onFinishInflate then binds child views,
 * click and touch handlers and icons, and ends with a full refresh(true). Each notification
 * reaches update, which posts to the main thread either refresh or a cast-button fade. refresh
 * rebuilds everything through setTrack when the playing track's ID has changed and otherwise
 * updates only position, buffering and the play button. Taps go to PlayerController or the seek
 * navigator and record a stats event, while the scrubbing flag keeps position updates off the seek
 * bar during a drag.
 */
package com.mivevex.android.nowplaying;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;
import com.mivevex.android.cast.CastController;
import com.mivevex.android.cast.NowPlayingCastButton;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.data.TrackInfo;

import api.Controllers;
import app.input.GestureSource;
import app.input.PressHoldDetector;
import app.search4.PressableTouchListener;
import app.stats.StatsController;
import playback.PlaybackNavigator;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * View containing the playback controls of the now playing screen
 */
public class NowPlayingPlayerView extends LinearLayout implements Observer, View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {
  // Buttons
  public ImageView playPauseButton;
  public View prevButton;
  public View nextButton;
  public ImageView shuffleButton;
  public ImageView loopButton;
  public NowPlayingCastButton castButton;

  // ::: Podcast buttons
  public View seekBackButton;
  public View seekForwardButton;

  /**
   * Drives continuous seeking while the prev or next button is held; the press handlers start and
   * stop it.
   */
  public final PlaybackNavigator navigator = new PlaybackNavigator();

  /**
   * Set in onFinishInflate only when the matching button exists in the layout; setTrack cancels
   * any press in progress on both.
   */
  public PressHoldDetector<View> prevPressHandler;
  public PressHoldDetector<View> nextPressHandler;

  public Drawable playIcon;
  public Drawable pauseIcon;
  /**
   * Given fixed bounds in onFinishInflate, sized from the pause icon, instead of its own intrinsic
   * size.
   */
  public Drawable bufferingIcon;
  public Drawable shuffleOnIcon;
  public Drawable shuffleOffIcon;
  public Drawable loopOnIcon;
  public Drawable loopOffIcon;
  public Drawable loopOneIcon;

  // Layout elements:
  public SeekBar seekBar;
  public TextView positionText;
  public TextView durationText;
  // Playback rate
  public LinearLayout rateButton;
  public TextView rateText;
  public TextView radioText;
  public RelativeLayout timestampContainer;

  // Our current state
  public TrackInfo currentTrack;
  /**
   * True from the start of a drag on the seek bar until the finger lifts; while set, refresh and
   * setTrack leave the position text and progress where the user has dragged them.
   */
  public boolean scrubbing;
  public boolean shuffleOn;
  public PlayerTrackFactory.LoopMode loopMode;
  public boolean visible;

  public NowPlayingPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initView();
  }

  /**
   * Listener that hides the whole view, for attaching to another view's taps.
   */
  public final View.OnClickListener hideClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      hide();
    }
  };

  public final void hide() {
    visible = false;
    setVisibility(GONE);
  }

  public final void initView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Inflates the child layout into this view; the children are looked up afterwards in
    // onFinishInflate.
    inflater.inflate(R.layout.now_playing_player_view, this, true);

    // In a layout editor preview there is no player, so the notifier registration is skipped.
    if (isInEditMode()) {
      return;
    }

    // Registers with both process-wide notifiers, which hold it strongly; onDetachedFromWindow
    // unregisters and onAttachedToWindow registers again.
    PlayerStateNotifier.getInstance().getObservable().register(this);
    CastController.getInstance().getObservable().register(this);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!isInEditMode()) {
      // Registering twice is a no-op. Updates missed while detached are caught up by refresh.
      PlayerStateNotifier.getInstance().getObservable().register(this);
      CastController.getInstance().getObservable().register(this);
      // Passes false so that setTrack only runs if the track actually changed while the view was
      // detached.
      refresh(false);
    }
  }

  @Override protected void onDetachedFromWindow() {
    // Leaves the notifiers so they no longer keep this view and its activity.
    PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
    CastController.getInstance().getObservable().deleteObserver(this);
    super.onDetachedFromWindow();
  }

  public final Drawable getLoopIcon() {
    // ON and ONE have their own icons; every other mode falls through to the off icon.
    switch (loopMode) {
      case ON:
        return loopOnIcon;
      case ONE:
        return loopOneIcon;
      default:
        return loopOffIcon;
    }
  }

  public final boolean isTrackInCollection() {
    if (currentTrack == null) {
      return false;
    }

    // With the podcast-controls setting enabled, any track counts, so the podcast buttons are
    // shown even for tracks outside the collection.
    if (Controllers.getSettingsStore().isShowPodcastPlayerControls()) {
      return true;
    }

    return ModelController.getInstance().isInCollection(currentTrack);
  }

  /**
   * When the caller flags a new track, or the playing track's ID differs from the one last shown,
   * setTrack rebuilds the whole control state and the rest is skipped; otherwise only the time,
   * buffer, play-button and rate displays are updated.
   */
  public final void refresh(boolean isNewTrack) {
    PlayerController controller = PlayerController.getInstance();

    TrackInfo playingTrack = controller.getCurrentTrack();
    // If nothing is playing and nothing was shown, both IDs are null and Objects.equals treats
    // them as equal, so no track change is reported.
    Long currentValue = playingTrack == null ? null : playingTrack.getTrackID();
    Long prevValue = currentTrack == null ? null : currentTrack.getTrackID();

    boolean newTrack = !Objects.equals(currentValue, prevValue);

    // Shuffle and loop are read from the controller on every refresh, before the track check, so
    // they stay current even when setTrack takes over.
    shuffleOn = controller.isShuffleEnabled();
    updateShuffleIcon();

    loopMode = controller.getLoopState();
    updateLoopIcon();

    if (isNewTrack || newTrack) {
      setTrack(playingTrack);
      return;
    }

    float position = controller.getCurrentPosition();
    float duration = currentTrack != null ? currentTrack.getDuration() : 0;

    durationText.setText(Utils.formatDuration(duration));

    // The secondary progress keeps updating during a drag; only the position display is held.
    if (!scrubbing) {
      positionText.setText(Utils.formatDuration(position));
      seekBar.setProgress(Math.round(position));
    }
    seekBar.setSecondaryProgress(Math.round(controller.getBufferedDuration()));

    // Buffering takes priority, so a track that is playing but stalled shows the buffering icon
    // instead of pause.
    if (controller.isBuffering()) {
      setPlayButtonState(PlayerTrackFactory.PlayerState.BUFFERING);
    } else {
      PlayerTrackFactory.PlayerState buttonState =
          controller.isPlaying() ? PlayerTrackFactory.PlayerState.PLAYING : PlayerTrackFactory.PlayerState.PAUSED;

      setPlayButtonState(buttonState);
    }

    setPlaybackRate(controller.getSavedPodcastRateIndex());
  }

  /**
   * The controller advances the loop mode and returns the new one, and the icon is redrawn from
   * that value.
   */
  public final void reloadLoopMode() {
    loopMode = PlayerController.getInstance().cycleLoopState();
    updateLoopIcon();
  }

  /**
   * The controller flips shuffle and returns the new state, which becomes the local copy used for
   * the icon.
   */
  public final void reloadShuffleMode() {
    shuffleOn = PlayerController.getInstance().toggleShuffle();
    updateShuffleIcon();
  }

  private void setPlayButtonState(PlayerTrackFactory.PlayerState state) {
    Context c = getContext();

    // Each state sets both the icon and a matching spoken description for accessibility.
    switch (state) {
      case PAUSED:
        playPauseButton.setImageDrawable(playIcon);
        playPauseButton.setContentDescription(c.getString(R.string.player_play_paused_content_descr));
        break;
      case PLAYING:
        playPauseButton.setImageDrawable(pauseIcon);
        playPauseButton.setContentDescription(c.getString(R.string.player_play_playing_content_descr));
        break;
      case BUFFERING:
        playPauseButton.setImageDrawable(bufferingIcon);
        playPauseButton.setContentDescription(c.getString(R.string.player_play_buffering_content_descr));
        break;
    }

    // Start drawable animation if applicable
    Drawable display = playPauseButton.getDrawable();
    // If the chosen drawable is an animation, it is started here, since setting it alone does not
    // start it.
    if (display instanceof AnimationDrawable) {
      AnimationDrawable anim = (AnimationDrawable) display;
      anim.start();
    }
  }

  public final void updateShuffleIcon() {
    if (shuffleOn) {
      shuffleButton.setImageDrawable(shuffleOnIcon);
    } else {
      shuffleButton.setImageDrawable(shuffleOffIcon);
    }
  }

  public final void updateLoopIcon() {
    Drawable icon = getLoopIcon();
    loopButton.setImageDrawable(icon);
  }

  /**
   * The rate index maps 1 to the one-point-five label and 2 to the two label; 0 or any other value
   * shows the one label.
   */
  private void setPlaybackRate(int rate) {
    switch (rate) {
      case 1:
        rateText.setText(R.string.nowplaying_playback_rate_one_pt_five);
        break;
      case 2:
        rateText.setText(R.string.nowplaying_playback_rate_two);
        break;
      default:
        rateText.setText(R.string.nowplaying_playback_rate_one);
        break;
    }
  }

  /**
   * Full rebuild for a new or missing track: stores it as currentTrack, then enables or disables
   * every control, chooses podcast and radio controls and resets the seek bar.
   */
  private void setTrack(TrackInfo track) {
    PlayerController controller = PlayerController.getInstance();

    currentTrack = track;
    float position = controller.getCurrentPosition();
    float duration = currentTrack != null ? currentTrack.getDuration() : 0;
    durationText.setText(Utils.formatDuration(duration));

    // With no track, all transport buttons are disabled and dimmed to 30% opacity, and the seek
    // bar to 40%.
    if (track == null) {
      // Disable the buttons when no track is playing
      nextButton.setEnabled(false);
      nextButton.setAlpha(0.3f);
      prevButton.setEnabled(false);
      prevButton.setAlpha(0.3f);
      playPauseButton.setEnabled(false);
      playPauseButton.setAlpha(0.3f);
      shuffleButton.setEnabled(false);
      shuffleButton.setAlpha(0.3f);
      loopButton.setEnabled(false);
      loopButton.setAlpha(0.3f);
      // :: Podcast buttons
      setPodcastControls(false);
      // Radio
      setRadioControls(false);

      positionText.setText(R.string.player_default_time_label);

      seekBar.setAlpha(0.4f);
      seekBar.setEnabled(false);
      // A max of 1 with progress 0 leaves an empty bar.
      seekBar.setMax(1);
      seekBar.setProgress(0);
      seekBar.setSecondaryProgress(0);

      // Shows the play icon so the disabled button does not still display pause.
      setPlayButtonState(PlayerTrackFactory.PlayerState.PAUSED);
    } else {
      nextButton.setEnabled(true);
      nextButton.setAlpha(1f);
      prevButton.setEnabled(true);
      prevButton.setAlpha(1f);
      playPauseButton.setEnabled(true);
      playPauseButton.setAlpha(1f);
      shuffleButton.setEnabled(true);
      shuffleButton.setAlpha(1f);
      loopButton.setEnabled(true);
      loopButton.setAlpha(1f);
      // :: Podcast buttons
      setPodcastControls(isTrackInCollection());
      // Radio
      setRadioControls(controller.isRadio());

      // Any press or hold in progress on the skip buttons is cancelled when a track is set.
      nextPressHandler.cancelPress();
      prevPressHandler.cancelPress();

      // The bar's max is the duration cast to int, so progress, secondary progress and the value
      // passed to seek in onStopTrackingTouch all use the same scale as the duration and position
      // values.
      seekBar.setMax((int) duration);
      if (!scrubbing) {
        positionText.setText(Utils.formatDuration(position));
        seekBar.setProgress(Math.round(position));
      }
      seekBar.setSecondaryProgress(Math.round(controller.getBufferedDuration()));
      seekBar.setAlpha(1f);
      seekBar.setEnabled(true);

      if (controller.isBuffering()) {
        setPlayButtonState(PlayerTrackFactory.PlayerState.BUFFERING);
      } else {
        PlayerTrackFactory.PlayerState buttonState =
            controller.isPlaying() ? PlayerTrackFactory.PlayerState.PLAYING : PlayerTrackFactory.PlayerState.PAUSED;

        setPlayButtonState(buttonState);
      }
    }
  }

  /**
   * Radio streams hide shuffle, loop, the seek bar and the timestamps, and show the radio label in
   * their place. Otherwise setPodcastControls has shown shuffle and loop, or hidden them.
   */
  private void setRadioControls(boolean isRadioStream) {
    // Called after setPodcastControls in setTrack, so for a radio stream these settings override
    // the shuffle and loop visibility chosen there.
    if (isRadioStream) {
      shuffleButton.setVisibility(View.INVISIBLE);
      shuffleButton.setClickable(false);

      loopButton.setVisibility(View.INVISIBLE);
      loopButton.setClickable(false);

      radioText.setVisibility(View.VISIBLE);

      seekBar.setVisibility(View.GONE);
      timestampContainer.setVisibility(View.GONE);
    } else {
      // Only clickability is restored here; visibility of shuffle and loop is left to
      // setPodcastControls.
      shuffleButton.setClickable(true);

      loopButton.setClickable(true);

      radioText.setVisibility(View.GONE);

      seekBar.setVisibility(View.VISIBLE);
      timestampContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The podcast buttons and the loop and shuffle buttons are shown in exclusive pairs: one set is
   * visible and the other gone.
   */
  private void setPodcastControls(boolean inCollection) {
    if (inCollection) {
      seekBackButton.setVisibility(View.VISIBLE);
      seekForwardButton.setVisibility(View.VISIBLE);
      rateButton.setVisibility(View.VISIBLE);
      loopButton.setVisibility(View.GONE);
      shuffleButton.setVisibility(View.GONE);
    } else {
      seekBackButton.setVisibility(View.GONE);
      seekForwardButton.setVisibility(View.GONE);
      rateButton.setVisibility(View.GONE);
      loopButton.setVisibility(View.VISIBLE);
      shuffleButton.setVisibility(View.VISIBLE);
    }
  }

  // OnClickListener interface:

  /**
   * Handles taps on the player controls
   *
   * @param v Clicked view
   */
  @Override public void onClick(View v) {
    // Each control is matched by identity against the stored fields; a view that matches none does
    // nothing.
    PlayerController controller = PlayerController.getInstance();

    if (v == playPauseButton) {
      controller.playPause();
      StatsController.getInstance().recordEvent("tap_play_control_playpause_np");
    } else if (v == shuffleButton) {
      reloadShuffleMode();
      StatsController.getInstance().recordEvent("tap_shuffle_control_np");
    } else if (v == loopButton) {
      reloadLoopMode();
      StatsController.getInstance().recordEvent("tap_loop_control_np");
    } else if (v == castButton) {
      // The cast button's click listener was replaced by this view in onFinishInflate, so the tap
      // is passed on to the cast button's own onClick.
      castButton.onClick(v);
    } else if (v == seekBackButton) {
      // Both seek buttons move playback by the same fixed amount of 15 in the controller's units.
      controller.seekBackward(15);
      StatsController.getInstance().recordEvent("tap_play_control_seek_back_np");
    } else if (v == seekForwardButton) {
      controller.seekForward(15);
      StatsController.getInstance().recordEvent("tap_play_control_seek_forward_np");
    } else if (v == rateButton) {
      // The controller returns the new index, so the label changes at once without waiting for a
      // player notification.
      int currentRate = controller.cyclePodcastRate();
      setPlaybackRate(currentRate);
      StatsController.getInstance().recordEvent("tap_play_control_rate_np");
    }
  }

  /**
   * Runs after the constructor's initView has inflated the children, so every findViewById here
   * can see them.
   */
  @Override public void onFinishInflate() {
    super.onFinishInflate();

    Context c = getContext();

    // Each icon is loaded only while still null, so it is not reloaded if this runs again.
    if (pauseIcon == null) {
      pauseIcon = ContextCompat.getDrawable(c, R.drawable.icon_pause);
    }

    if (playIcon == null) {
      playIcon = ContextCompat.getDrawable(c, R.drawable.icon_play);
    }

    if (bufferingIcon == null) {
      bufferingIcon = ContextCompat.getDrawable(c, R.drawable.shared_ic_play_buffering);

      if (pauseIcon != null) {
        // Size the buffering icon to a square from the pause icon's intrinsic size, then inset it.

        int iconMaxDimension = Math.min(pauseIcon.getIntrinsicHeight(),
            pauseIcon.getIntrinsicWidth());

        // Example: a 48 by 40 pause icon gives a 40 by 40 square; with an inset of 4 the bounds
        // become 4,4 to 36,36, a 32-pixel square.
        Rect dimensionRect = new Rect(0, 0, iconMaxDimension, iconMaxDimension);
        int insetWhitespace = getContext().getResources()
            .getDimensionPixelSize(R.dimen.shared_playpause_buffering_inset);
        dimensionRect.inset(insetWhitespace, insetWhitespace);
        bufferingIcon.setBounds(dimensionRect);
      }
    }

    // The on and off icons, and below all three loop icons, are loaded together, checked only by
    // the off icon.
    if (shuffleOffIcon == null) {
      shuffleOffIcon = ContextCompat.getDrawable(c, R.drawable.nowplaying_shuffle_off);
      shuffleOnIcon = ContextCompat.getDrawable(c, R.drawable.nowplaying_shuffle_on);
    }

    if (loopOffIcon == null) {
      loopOffIcon = ContextCompat.getDrawable(c, R.drawable.nowplaying_loop_off);
      loopOnIcon = ContextCompat.getDrawable(c, R.drawable.nowplaying_loop_on);
      loopOneIcon = ContextCompat.getDrawable(c, R.drawable.nowplaying_loop_one);
    }

    View buttonView = findViewById(R.id.player_play_pause);
    if (buttonView instanceof ImageView) {
      playPauseButton = (ImageView) buttonView;
      playPauseButton.setOnClickListener(this);
    }

    buttonView = findViewById(R.id.player_prev);
    if (buttonView != null) {
      prevButton = buttonView;
      // Touches on the button go to the press-hold detector, which reports tap, hold start and
      // hold end events.
      prevPressHandler = new PressHoldDetector<View>(buttonView);
      prevPressHandler.setListener(new GestureSource.GestureListener<View>() {
        @Override public void onEvent(View target, int event) {
          switch (event) {
            case 0:  // tap
              PlayerController.getInstance().previousTrack();
              StatsController.getInstance().recordEvent("tap_play_control_prev_np");
              return;
            case 1:  // start press/hold
              navigator.startSeeking(PlaybackNavigator.SeekDirection.BACKWARD);
              return;
            case 2:  // cancel press/hold
              navigator.stopSeeking();
              return;
          }
        }
      });

      prevButton.setOnTouchListener(new PressableTouchListener<>(prevPressHandler));
    }

    buttonView = findViewById(R.id.player_next);
    if (buttonView != null) {
      nextButton = buttonView;
      nextPressHandler = new PressHoldDetector<View>(buttonView);
      nextPressHandler.setListener(new GestureSource.GestureListener<View>() {
        @Override public void onEvent(View target, int event) {
          switch (event) {
            case 0:  // tap
              PlayerController.getInstance().nextTrack();
              StatsController.getInstance().recordEvent("tap_play_control_next_np");
              return;
            case 1:  // start press/hold
              navigator.startSeeking(PlaybackNavigator.SeekDirection.FORWARD);
              return;
            case 2:  // cancel press/hold
              navigator.stopSeeking();
              return;
          }
        }
      });

      nextButton.setOnTouchListener(new PressableTouchListener<>(nextPressHandler));
    }

    // Shuffle and loop icons are drawn from the controller state at once, before the first
    // refresh.
    buttonView = findViewById(R.id.player_shuffle);
    if (buttonView instanceof ImageView) {
      shuffleButton = (ImageView) buttonView;
      shuffleButton.setOnClickListener(this);

      shuffleOn = PlayerController.getInstance().isShuffleEnabled();
      updateShuffleIcon();
    }

    buttonView = findViewById(R.id.player_loop);
    if (buttonView instanceof ImageView) {
      loopButton = (ImageView) buttonView;
      loopButton.setOnClickListener(this);

      loopMode = PlayerController.getInstance().getLoopState();
      updateLoopIcon();
    }
    buttonView = findViewById(R.id.now_playing_cast_button);
    if (buttonView instanceof NowPlayingCastButton) {
      castButton = (NowPlayingCastButton) buttonView;
      castButton.setOnClickListener(this);
    }

    buttonView = findViewById(R.id.player_seek_bar);
    if (buttonView instanceof SeekBar) {
      seekBar = (SeekBar) buttonView;
      seekBar.setOnSeekBarChangeListener(this);
    }

    positionText = findViewById(R.id.player_position);
    durationText = findViewById(R.id.player_duration);

    buttonView = findViewById(R.id.player_seek_forward);
    if (buttonView != null) {
      seekForwardButton = buttonView;
      seekForwardButton.setOnClickListener(this);
    }

    buttonView = findViewById(R.id.player_seek_backward);
    if (buttonView != null) {
      seekBackButton = buttonView;
      seekBackButton.setOnClickListener(this);
    }

    buttonView = findViewById(R.id.player_rate);
    if (buttonView instanceof LinearLayout) {
      rateButton = (LinearLayout) buttonView;
      rateButton.setOnClickListener(this);
    }

    buttonView = findViewById(R.id.player_rate_value);
    if (buttonView instanceof TextView) {
      rateText = (TextView) buttonView;
    }

    buttonView = findViewById(R.id.now_playing_via_radio);
    if (buttonView instanceof TextView) {
      radioText = (TextView) buttonView;
    }

    buttonView = findViewById(R.id.timestamp_container);
    if (buttonView instanceof RelativeLayout) {
      timestampContainer = (RelativeLayout) buttonView;
    }

    // Passes true so that setTrack runs regardless of whether the track ID changed.
    refresh(true);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only drags by the user update the text here; programmatic progress changes from refresh
    // already set it.
    if (fromUser) {
      positionText.setText(Utils.formatDuration(progress));
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    scrubbing = true;
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    scrubbing = false;

    // With no track there is nothing to seek, so the drag just ends.
    if (currentTrack == null) {
      return;
    }

    // The seek happens only when the finger lifts, using the final progress, not on each
    // intermediate move.
    PlayerController.getInstance().seek(seekBar.getProgress());
    StatsController.getInstance().recordEvent("tap_play_control_scrub_np");
  }

  // Observer:

  @Override
  public void update(Observable o, Object arg) {
    // Notifications can arrive on any thread, so the view changes are posted to the main thread's
    // Looper.
    if (arg instanceof PlayerStateNotifier.NotificationType) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override public void run() {
          // Only a TRACK_CHANGED notification forces a full rebuild; other player notifications
          // run the lighter refresh unless the track ID changed.
          refresh(arg == PlayerStateNotifier.NotificationType.TRACK_CHANGED);
        }
      });
    }

    if (arg instanceof CastController.CastState) {
      final CastController.CastState castState = (CastController.CastState) arg;
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override public void run() {
          if (castState.state == CastController.CastState.NO_DEVICE_AVAILABLE) {
            // The fade starts only from fully visible or fully hidden, so a notification during a
            // fade does not restart it.
            if (castButton.getAlpha() == 1.0f) {
              castButton.animate()
                  .alpha(0.0f)
                  .setDuration(250)
                  .start();
            }

            // Enabled state is set at once, without waiting for the fade to finish.
            castButton.setEnabled(false);
          } else {
            if (castButton.getAlpha() == 0.0f) {
              castButton.animate()
                  .alpha(1.0f)
                  .setDuration(250)
                  .start();
            }

            castButton.setEnabled(true);
          }
        }
      });
    }
  }
}
