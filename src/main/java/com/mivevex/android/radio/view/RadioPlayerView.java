/*
 * Shows one radio show's artwork, a play/pause button and a seek bar, and keeps them in step with
 * the shared PlayerController. onFinishInflate looks up the child views and prepares the button
 * drawables. setCurrentShow binds a show's image, accent colour and id, then calls
 * refreshPlaybackUi, which polls the player for position, buffering and play state. While the user
 * drags the seek bar, the seeking flag stops refreshes from moving the thumb or label, and
 * releasing the thumb seeks the player. Play/pause taps go to a weakly held listener, and
 * setConnected swaps the controls for an offline icon.
 */
package com.mivevex.android.radio.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.ArtView;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

import app.support2.LayoutMetrics;

public class RadioPlayerView extends LinearLayout
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    public RadioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Button states; setPlayButtonState maps each one to a drawable and a content description.
     */
    public enum PlayState {
        PLAYING, PAUSED, BUFFERING, DISABLED
    }

    public Drawable                       pauseDrawable;
    public Drawable                       playDrawable;
    public Drawable                       bufferingDrawable;
    public ArtView                        artView;
    public ImageView                      offlineCloudView;
    public TextView                       positionLabel;
    public ImageView                      playPauseButton;
    public SeekBar                        seekBar;
    /**
     * Show bound by setCurrentShow; while it is null, refreshPlaybackUi shows the default label
     * and hides the seek bar.
     */
    public RadioEpisodeDetails            currentShow;
    /**
     * Held weakly, so the caller must keep its own reference; once the listener is collected, taps
     * are dropped.
     */
    public WeakReference<OnClickListener> playPauseListener;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; refreshes leave the thumb and
     * label alone while it is set.
     */
    public boolean                        seeking;

    public final void initLayout() {
        // The fields for these children are filled in onFinishInflate, not here.
        LayoutInflater.from(getContext()).inflate(R.layout.radio_player_view, this, true);
    }

    /**
     * The seek bar max is the show duration cut to an int, and position and buffered amount are
     * rounded onto the same scale. Example: duration 1800.7 gives max 1800, and position 900.4
     * gives progress 900.
     */
    public void refreshPlaybackUi() {
        PlayerController player = PlayerController.getInstance();
        float position = player.getCurrentPosition();
        float duration = 0;
        if (currentShow != null) {
            duration = currentShow.getAudioDurationSeconds();
        }
        TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
        // Only a radio track whose chapter show id equals the bound show's id counts; any other
        // track, or none, leaves the controls idle.
        boolean trackIsThisShow = currentShow != null
                && currentTrack != null
                && currentTrack.isRadio()
                && currentTrack.getChapterMetadata().getShowID() == currentShow.getShowId();
        if (trackIsThisShow) {
            if (!seeking) {
                positionLabel.setText(Utils.formatDuration(position));
            }
            seekBar.setVisibility(VISIBLE);
            seekBar.setEnabled(true);
            seekBar.setMax((int) duration);
            // Secondary progress marks how far the player has buffered.
            seekBar.setSecondaryProgress(Math.round(player.getBufferedDuration()));
            if (!seeking) {
                seekBar.setProgress(Math.round(position));
            }

            // Buffering takes precedence over playing or paused.
            if (player.isBuffering()) {
                setPlayButtonState(PlayState.BUFFERING);
            } else {
                setPlayButtonState(player.isPlaying() ? PlayState.PLAYING : PlayState.PAUSED);
            }
        } else {
            // Not playing this show: the label shows the default text when no show is bound,
            // otherwise the show's full length.
            if (currentShow == null) {
                positionLabel.setText(R.string.player_default_time_label);
            } else {
                positionLabel.setText(Utils.formatDuration(currentShow.getAudioDurationSeconds()));
            }
            seekBar.setVisibility(INVISIBLE);
            seekBar.setEnabled(false);
            // A max of 1 with zero progress keeps the hidden bar empty.
            seekBar.setMax(1);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);

            setPlayButtonState(PlayState.PAUSED);
        }
    }

    private void setPlayButtonState(PlayState state) {
        switch (state) {
            case PLAYING:
                playPauseButton.setImageDrawable(pauseDrawable);
                playPauseButton.setContentDescription(getContext().getString(R.string.player_play_playing_content_descr));
                break;

            case PAUSED:
                playPauseButton.setImageDrawable(playDrawable);
                playPauseButton.setContentDescription(getContext().getString(R.string.player_play_paused_content_descr));
                break;

            case BUFFERING:
                playPauseButton.setImageDrawable(bufferingDrawable);
                playPauseButton.setContentDescription(getContext().getString(R.string.player_play_buffering_content_descr));
                break;

            case DISABLED:
                // use a plain "play" drawable
                playPauseButton.setImageDrawable(playDrawable);
                playPauseButton.setContentDescription(getContext().getString(R.string.player_play_disabled_content_descr));
                break;
        }

        // An AnimationDrawable set here is started so it animates instead of showing a single
        // frame.
        Drawable drawable = playPauseButton.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        if (v == playPauseButton) {
            // Assumes setOnPlayPauseTap has already run; if the weak reference has been cleared,
            // the tap is ignored.
            View.OnClickListener listener = playPauseListener.get();
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Drawables already set on the public fields are kept; only missing ones are loaded.
        if (pauseDrawable == null) {
            pauseDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_pause);
        }
        if (playDrawable == null) {
            playDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play);
        }
        if (bufferingDrawable == null) {
            bufferingDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play_buffering);
            // Sizes the buffering drawable to a square as large as the pause icon's shorter side,
            // shrunk by the inset on every edge. Example: a 48x48 icon with an inset of 8 gives
            // bounds from 8 to 40, a 32-pixel square.
            if (pauseDrawable != null) {
                int sizeDp = Math.min(pauseDrawable.getIntrinsicHeight(), pauseDrawable.getIntrinsicWidth());
                Rect bounds = new Rect(0, 0, sizeDp, sizeDp);
                int inset = getContext().getResources().getDimensionPixelSize(R.dimen.shared_playpause_buffering_inset);
                bounds.inset(inset, inset);
                bufferingDrawable.setBounds(bounds);
            }
        }

        View artImage = findViewById(R.id.radio_art);
        // Each child is taken only if it is found with the expected type; a missing one leaves its
        // field null.
        if (artImage instanceof ArtView) {
            artView = (ArtView) artImage;
            ViewGroup.LayoutParams artParams = artView.getLayoutParams();
            // Art fills the screen width at 16:9; a 1080-pixel width gives a height of 607 (607.5
            // cut to an int).
            artParams.width = (int) LayoutMetrics.getScreenWidth(getContext());
            artParams.height = (int) (artParams.width * 0.5625);    // 16:9
            artView.setLayoutParams(artParams);
        }

        View cloud = findViewById(R.id.radio_art_offline_cloud);
        if (cloud instanceof ImageView) {
            offlineCloudView = (ImageView) cloud;
        }

        View playPause = findViewById(R.id.player_play_pause);
        if (playPause instanceof ImageView) {
            playPauseButton = (ImageView) playPause;
            playPauseButton.setOnClickListener(this);
            playPauseButton.setImageDrawable(playDrawable);
        }

        View seekBarView = findViewById(R.id.player_seek_bar);
        if (seekBarView instanceof SeekBar) {
            seekBar = (SeekBar) seekBarView;
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.getThumb();
            // Zero padding lets the bar's track span the full width of the view.
            seekBar.setPadding(0, 0, 0, 0);
        }

        View position = findViewById(R.id.player_position);
        if (position instanceof TextView) {
            positionLabel = (TextView) position;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label here; refreshPlaybackUi sets the label itself for
        // progress changes made in code.
        if (fromUser) {
            positionLabel.setText(Utils.formatDuration((float) progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before seeking so the next refresh moves the thumb again.
        seeking = false;

        if (currentShow == null) {
            return;
        }

        // Seeks to the thumb position, which is on the same scale as the max taken from the show
        // duration.
        PlayerController.getInstance().seek(seekBar.getProgress());
    }

    public void setConnected(boolean connected) {
        // Does nothing unless onFinishInflate found all four views.
        if (offlineCloudView == null || seekBar == null || positionLabel == null || playPauseButton == null) {
            return;
        }
        // refreshPlaybackUi also sets the seek bar's visibility, so whichever of the two runs last
        // decides it.
        if (connected) {
            offlineCloudView.setVisibility(GONE);
            seekBar.setVisibility(VISIBLE);
            positionLabel.setVisibility(VISIBLE);
            playPauseButton.setVisibility(VISIBLE);
        } else {
            offlineCloudView.setVisibility(VISIBLE);
            seekBar.setVisibility(GONE);
            positionLabel.setVisibility(GONE);
            playPauseButton.setVisibility(GONE);
        }
    }

    public void setCurrentShow(RadioEpisodeDetails showDetails) {
        if (getContext() == null) {
            return;
        }

        // Rebinds only when no show is bound or the show id differs; binding the same show again
        // changes nothing, including the playback UI.
        if (currentShow == null || currentShow.getShowId() != showDetails.getShowId()) {
            currentShow = showDetails;

            int width = (int) LayoutMetrics.getScreenWidth(getContext());
            // Height for 16:9, matching the art view's size: a width of 1080 gives 607.
            int height = (int) (width / 1.7777);
            // Prefers the screen image id when it is positive, otherwise the general image id.
            long imageId = showDetails.getScreenImageId() > 0
                    ? showDetails.getScreenImageId()
                    : showDetails.getImageId();
            Image.loadRadioImageInto(artView, imageId, width, height);
            int color;
            // Colour text that Color.parseColor rejects is logged and replaced by opaque black.
            try {
                color = Color.parseColor(showDetails.getButtonColorHex("#"));
            } catch (IllegalArgumentException ex) {
                BCLog.UI_LOG.warnException(ex, "RadioPlayerView - failed to parse radio accent color value: " + showDetails.getButtonColorHex("#"));
                color = 0xff000000;
            }

            // The accent colour fills the button background, and the icon is tinted white over it.
            playPauseButton.setBackgroundColor(color);
            playPauseButton.setColorFilter(Color.WHITE);
            // Stores the show id on the button, where a tap handler can read it from the view
            // passed to onClick.
            playPauseButton.setTag(R.id.item_tag_show_id, showDetails.getShowId());

            refreshPlaybackUi();
        }
    }

    /**
     * The listener is wrapped weakly; see playPauseListener.
     */
    public void setOnPlayPauseTap(OnClickListener clickListener) {
        playPauseListener = new WeakReference<>(clickListener);
    }
}
