/*
 * Shows and drives the playback controls on a talrevia page. The constructor inflates the child
 * layout; onFinishInflate then finds the children, loads the play, pause and buffering drawables,
 * and wires the click, touch and seek bar listeners. Callers invoke updatePlaybackState repeatedly
 * to mirror the PlayerController singleton into the widgets. The seeking flag is shared between
 * the seek bar callbacks and updatePlaybackState, so player updates do not overwrite a drag in
 * progress. currentTrack, set by updatePlaybackState, decides whether a drag that ends issues a
 * seek.
 */
package com.mivevex.android.talrevia.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.platform.Platform;

import app.input.PressHoldDetector;
import app.input.GestureSource;

import java.lang.ref.WeakReference;
import java.util.Objects;

import util.StringUtils;

import androidx.core.content.ContextCompat;

import playback.PlaybackNavigator;

import app.stats.StatsController;

import app.search4.PressableTouchListener;

/**
 * Player controller view for talrevia page.
 */
public class TalreviaPlayerView extends LinearLayout implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener
{
	/**
	 * Runs continuous seeking while the previous or next button is held; both press-hold detectors
	 * share this one instance.
	 */
	public final PlaybackNavigator skipController = new PlaybackNavigator();

	public ImageView playPauseButton;
	public View nextButton;
	public View previousButton;
	public View seekForwardButton;
	public View seekBackwardButton;
	public TextView positionText;
	public TextView durationText;
	public TextView trackTitleText;
	public SeekBar seekBar;
	public TextView rateButton;

	/**
	 * Must be set through setOnPlayPauseTap before the play button is tapped, since onClick
	 * dereferences it.
	 */
	public WeakReference<View.OnClickListener> playPauseListener;
	public Drawable pauseDrawable;
	public Drawable playDrawable;
	public Drawable bufferingDrawable;
	public PressHoldDetector<View> previousTouchHelper;
	public PressHoldDetector<View> nextTouchHelper;

	public TrackInfo currentTrack;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch.
	 */
	public boolean seeking;
	/**
	 * updatePlaybackState reads this to decide whether the controls stay usable while offline.
	 */
	public boolean requiresConnectivity;
	
	public static PlaybackNavigator getSkipController(TalreviaPlayerView view) { return view.skipController; }

	public TalreviaPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateLayout();
	}

	/**
	 * Picks the image and content description for the state; any state not listed keeps the
	 * previous ones. An AnimationDrawable is started so an animated image begins running once
	 * shown.
	 */
	private void setPlayButtonState(PlayerTrackFactory.PlayerState state)
	{
		switch(state)
		{
			case PAUSED:
				playPauseButton.setImageDrawable(playDrawable);
				playPauseButton.setContentDescription(getContext().getString(R.string.player_play_paused_content_descr));
				break;
			case PLAYING:
				playPauseButton.setImageDrawable(pauseDrawable);
				playPauseButton.setContentDescription(getContext().getString(R.string.player_play_playing_content_descr));
				break;
			case BUFFERING:
				playPauseButton.setImageDrawable(bufferingDrawable);
				playPauseButton.setContentDescription(getContext().getString(R.string.player_play_buffering_content_descr));
				break;
		}
		final Drawable drawable = playPauseButton.getDrawable();
		if (drawable instanceof AnimationDrawable)
		{
			((AnimationDrawable) drawable).start();
		}
	}

	public final void inflateLayout()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.talrevia_player_view, this, true);
	}
	
	/**
	 * isLiveTalrevia is true when the player is on this talrevia. The views bound in
	 * onFinishInflate must exist before this runs.
	 */
	public void updatePlaybackState(boolean isLiveTalrevia, TrackInfo track)
	{

		final PlayerController playerController = PlayerController.getInstance();
		final boolean isTalreviaPlaying = isLiveTalrevia && playerController.isPlaying();
		// Taken before currentTrack is replaced below, so isSameTrack compares the old id with the
		// new one: ids 5 and 5, or null and null, count as the same track.
		final Long currentTrackId = currentTrack == null ? null : currentTrack.getTrackID();

		// On the live talrevia the player's current track replaces the passed track. Either way the
		// result is stored in currentTrack.
		final boolean isSameTrack = Objects.equals(currentTrackId,
				(track = currentTrack = isLiveTalrevia ? playerController.getCurrentTrack() : track) == null
						? null
						: track.getTrackID());

		setTrackTitle(track);


		// The position is in seconds and feeds both the position text and the seek bar progress.
		float currentPlaybackValueInSeconds = playerController.getCurrentPosition();
		// Duration is taken as 0 when the talrevia is not live or there is no track.
		float trackDurationInSeconds = isLiveTalrevia && track != null ? track.getDuration() : 0;

		durationText.setText(Utils.formatDuration(trackDurationInSeconds));

		final boolean isConnected = Platform.getNetwork().isConnected();
		// Skip and seek controls work only on the live talrevia, and then only when online or when
		// connectivity is not required. Otherwise they are dimmed to 35%.
		final boolean enableSkip = isLiveTalrevia && (isConnected || !requiresConnectivity);
		final float skipAlpha = enableSkip ? 1.f : 0.35f;

		nextButton.setEnabled(enableSkip);
		nextButton.setAlpha(skipAlpha);
		previousButton.setEnabled(enableSkip);
		previousButton.setAlpha(skipAlpha);
		seekForwardButton.setEnabled(enableSkip);
		seekForwardButton.setAlpha(skipAlpha);
		seekBackwardButton.setEnabled(enableSkip);
		seekBackwardButton.setAlpha(skipAlpha);

		// Play/pause stays usable offline for the live talrevia or when connectivity is not
		// required.
		playPauseButton.setEnabled(isLiveTalrevia || isConnected  || !requiresConnectivity);

		if (!isSameTrack)
		{
			if (seeking)
			{
				seekBar.setEnabled(false);
			}

			// Reset the press and hold state of the skip controls when the track changes.
			nextTouchHelper.reset();
			previousTouchHelper.reset();
		}

		if (isLiveTalrevia)
		{

			// While the user drags, onProgressChanged writes the position text instead.
			if (!seeking)
			{
				positionText.setText(Utils.formatDuration(currentPlaybackValueInSeconds));
			}

			seekBar.setAlpha(1.f);
			seekBar.setEnabled(true);
			// The cast truncates, so a 187.9 second track gives a maximum of 187.
			seekBar.setMax((int)trackDurationInSeconds);

			// The buffered duration is drawn as secondary progress in the same second units.
			int progressBar = Math.round(playerController.getBufferedDuration());

			seekBar.setSecondaryProgress(progressBar);


			// This runs after the enableSkip block, so on the live talrevia the seek buttons end
			// enabled even when offline. Their alpha still comes from skipAlpha.
			seekBackwardButton.setEnabled(true);
			seekForwardButton.setEnabled(true);
			rateButton.setEnabled(true);

			// Buffering takes precedence over the playing or paused state.
			if (playerController.isBuffering())
			{
				setPlayButtonState(PlayerTrackFactory.PlayerState.BUFFERING);
			}
			else
			{
				setPlayButtonState(isTalreviaPlaying ? PlayerTrackFactory.PlayerState.PLAYING
						: PlayerTrackFactory.PlayerState.PAUSED);
			}
		}
		else
		{
			// Show the default empty state for the seekbar
			positionText.setText(R.string.player_default_time_label);

			seekBar.setAlpha(0.4f);
			seekBar.setEnabled(false);
			// A maximum of 1 with progress 0 set below draws an empty bar.
			seekBar.setMax(1);
			seekBar.setSecondaryProgress(0);


			seekBackwardButton.setEnabled(false);
			seekForwardButton.setEnabled(false);
			rateButton.setEnabled(false);

			setPlayButtonState(PlayerTrackFactory.PlayerState.PAUSED);
		}

		// A drag in progress keeps its thumb position; otherwise the bar follows the player,
		// rounding 42.6 seconds to 43.
		if (!seeking)
		{
			seekBar.setProgress(isLiveTalrevia ? Math.round(currentPlaybackValueInSeconds) : 0);
		}

	}

	/**
	 * Builds text such as "3. Artist - Title", with "3. " at 85% size; a null track clears the
	 * text.
	 */
	public final void setTrackTitle(TrackInfo track)
	{
		if(track == null)
		{
			trackTitleText.setText(null);
		}
		else
		{
			SpannableStringBuilder bob = new SpannableStringBuilder();

			// add track number only if part of album
			if(track.getAlbumID() != null && track.getTrackNumber() != null && track.getTrackNumber() > 0)
			{
				String trackNum = track.getTrackNumber() + ". "; //$NON-NLS-1$
				bob.append(trackNum);
				bob.setSpan(new RelativeSizeSpan(0.85f), 0, trackNum.length(), 0);
			}
			// The custom artist and its separator are added only when that text is not empty.
			if(!StringUtils.isEmpty(track.getCustomArtist()))
				bob.append(track.getCustomArtist() + " - "); //$NON-NLS-1$
			bob.append(track.getTitle());

			trackTitleText.setText(bob);
		}
	}

	@Override
	public void onClick(View view)
	{
		// Stats are recorded only while the weakly held listener is still alive.
		if(view == playPauseButton)
		{
			View.OnClickListener listener = playPauseListener.get();
			if(listener != null)
			{
				listener.onClick(view);
				StatsController.getInstance().recordEvent("tap_play_control_playpause_talrevia"); //$NON-NLS-1$
			}
		}
		else if(view == rateButton)
		{
			// The controller advances the rate and returns its index, which setPlaybackRate turns
			// into a label.
			int rate = PlayerController.getInstance().cyclePodcastRate();
			setPlaybackRate(rate);
			StatsController.getInstance().recordEvent("tap_play_control_rate_talrevia"); //$NON-NLS-1$
		}
		else if(view == seekBackwardButton)
		{
			// Both seek buttons jump 15 seconds, backward here and forward below.
			PlayerController.getInstance().seekBackward(15.f);
			StatsController.getInstance().recordEvent("tap_play_control_seek_back_talrevia"); //$NON-NLS-1$
		}
		else if(view == seekForwardButton)
		{
			PlayerController.getInstance().seekForward(15.f);
			StatsController.getInstance().recordEvent("tap_play_control_seek_forward_talrevia"); //$NON-NLS-1$
		}
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		// Drawables that are already set are kept; only missing ones are loaded.
		if(pauseDrawable == null)
		{
			pauseDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_pause);
		}
		if(playDrawable == null)
		{
			playDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play);
		}
		if(bufferingDrawable == null)
		{
			bufferingDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play_buffering);

			if(pauseDrawable != null)
			{
				// set bounds of buffering drawable based upon the pause drawable, then inset
				// so when we swap drawables, it's almost the same
				int maxWidth = Math.min(pauseDrawable.getIntrinsicHeight(), pauseDrawable.getIntrinsicWidth());
				// For example, a 48 by 48 pause icon with a 6 px inset gives bounds (6, 6, 42,
				// 42), a 36 px square.
				Rect bufferRect = new Rect(0, 0, maxWidth, maxWidth);
				int pad = getContext().getResources().getDimensionPixelSize(R.dimen.shared_playpause_buffering_inset);
				bufferRect.inset(pad, pad);
				bufferingDrawable.setBounds(bufferRect);
			}
		}

		// Each child is bound only when found with the expected type. updatePlaybackState and
		// setPodcastControls use these fields without null checks, so the layout has to provide
		// them.
		View playPause = findViewById(R.id.player_play_pause);
		if(playPause instanceof ImageView)
		{
			playPauseButton = (ImageView)playPause;
			playPauseButton.setOnClickListener(this);
		}

		View prev = findViewById(R.id.player_prev);
		if (prev != null)
		{
			previousButton = prev;
			previousTouchHelper = new PressHoldDetector<>(prev);
			previousTouchHelper.setListener(new GestureSource.GestureListener<View>()
			{
				@Override
				public void onEvent(View source, int type)
				{
					// 0 skips to the previous track, 1 starts seeking backward, 2 stops seeking
					switch(type)
					{
						case 1:
							getSkipController(TalreviaPlayerView.this).startSeeking(PlaybackNavigator.SeekDirection.BACKWARD);
							break;
						case 2:
							getSkipController(TalreviaPlayerView.this).stopSeeking();
							break;
						case 0:
							PlayerController.getInstance().previousTrack();
							StatsController.getInstance().recordEvent("tap_play_control_prev_talrevia");
							break;
					}
				}
			});
			previousButton.setOnTouchListener(new PressableTouchListener<>(previousTouchHelper));
		}

		View nextTrackButton = findViewById(R.id.player_next);
		if (nextTrackButton != null)
		{
			nextButton = nextTrackButton;
			nextTouchHelper = new PressHoldDetector<>(nextTrackButton);
			nextTouchHelper.setListener(new GestureSource.GestureListener<View>()
			{
				@Override
				public void onEvent(View source, int type)
				{
					// 0 skips to the next track, 1 starts seeking forward, 2 stops seeking
					switch(type)
					{
						case 1:
							getSkipController(TalreviaPlayerView.this).startSeeking(PlaybackNavigator.SeekDirection.FORWARD);
							break;
						case 2:
							getSkipController(TalreviaPlayerView.this).stopSeeking();
							break;
						case 0:
							PlayerController.getInstance().nextTrack();
							StatsController.getInstance().recordEvent("tap_play_control_next_talrevia");
							break;
					}
				}
			});
			nextButton.setOnTouchListener(new PressableTouchListener<>(nextTouchHelper));
		}

		View seekForward = findViewById(R.id.player_seek_forward);
		if (seekForward != null)
		{
			seekForwardButton = seekForward;
			seekForward.setOnClickListener(this);
		}

		View seekBack = findViewById(R.id.player_seek_backward);
		if (seekBack != null)
		{
			seekBackwardButton = seekBack;
			seekBack.setOnClickListener(this);
		}
		
		View seekBarView = findViewById(R.id.player_seek_bar);
		if (seekBarView instanceof SeekBar)
		{
			seekBar = (SeekBar) seekBarView;
			seekBar.setOnSeekBarChangeListener(this);
			// play nice with seekbar thumb image padding
			Drawable thumb = seekBar.getThumb();
			// A 24 px wide thumb gives 12 px of padding on each side.
			seekBar.setPadding(thumb.getIntrinsicWidth() / 2, 0, thumb.getIntrinsicWidth() / 2, 0);
		}

		View durationTextView = findViewById(R.id.player_duration);
		if (durationTextView instanceof TextView)
		{
			durationText = (TextView)durationTextView;
		}

		View positionTextView = findViewById(R.id.player_position);
		if (positionTextView instanceof TextView)
		{
			positionText = (TextView)positionTextView;
		}

		View trackTitleTextView = findViewById(R.id.player_track_title);
		if (trackTitleTextView instanceof TextView)
		{
			trackTitleText = (TextView)trackTitleTextView;
		}

		View rate = findViewById(R.id.player_rate);
		if(rate instanceof TextView)
		{
			rateButton = (TextView)rate;
			// Hidden and taking no space until setPodcastControls(true) is called.
			rateButton.setVisibility(View.GONE);
			rateButton.setOnClickListener(this);
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Programmatic progress changes from updatePlaybackState are ignored here, since that
		// method writes the position text itself.
		if(fromUser)
		{
			positionText.setText(Utils.formatDuration((float)progress));
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Cleared before the null check, so every drag ends the seeking state even when no seek
		// follows.
		seeking = false;
		if (currentTrack == null)
		{
			return;
		}
		//  only seek when user stops sliding the thumb
		PlayerController.getInstance().seek(seekBar.getProgress());
	}

	/**
	 * set the object for play/pause button click events. note: this is a weak reference.
	 **/
	public void setOnPlayPauseTap(View.OnClickListener listener)
	{
		playPauseListener = new WeakReference<>(listener);
	}

	public void setPlaybackRate(int rateIndex)
	{
		// Indexes outside 0 to 2 fall back to 0, so an index of 5 shows the 1x label.
		switch(rateIndex)
		{
			case 0:
			case 1:
			case 2:
				break;
			default:
				rateIndex = 0;
				break;
		}
		switch(rateIndex)
		{
			case 2:
				rateButton.setText(R.string.player_rate_two_x);
				break;
			case 1:
				rateButton.setText(R.string.player_rate_one_pt_five_x);
				break;
			case 0:
			default:
				rateButton.setText(R.string.player_rate_one_x);
				break;
		}
	}

	public void setPodcastControls(boolean enabled)
	{
		// The seek buttons become INVISIBLE and keep their space, while the rate button becomes
		// GONE and collapses.
		int vis = enabled ? View.VISIBLE : View.INVISIBLE;
		int rateVis = enabled ? View.VISIBLE : View.GONE;

		seekBackwardButton.setVisibility(vis);
		seekForwardButton.setVisibility(vis);
		rateButton.setVisibility(rateVis);
	}

	public void setRequiresConnectivity(boolean requiresConnectivity)
	{
		this.requiresConnectivity = requiresConnectivity;
	}
}
