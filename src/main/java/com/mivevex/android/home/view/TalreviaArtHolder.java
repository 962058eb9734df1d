/*
 * Binds a talrevia story to a feed row. bindStory loads the story's art and, when playing is
 * allowed and the playables source has a track for the story, hands that track, its queue preparer
 * and its queue index to the inline player; otherwise it hides the player. Clicks on the art
 * either toggle the visible player or call the onPlayRequested hook while the player is hidden.
 * The bound track field also drives getTrackPriority, so each rebinding changes which track this
 * holder ranks first.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.ImageView;

import analytics.Analytics;
import automation.StoryItem;
import automationinput.ButtonEvents;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.home.model.HomeTrack;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.home.widget.FeedPlayerView;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.nowplaying.NowPlayingListener;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.shared.util.StringUtil;

import services.AppServices;

/**
 * View holder for a talrevia story's artwork with an inline feed player. As a now-playing listener
 * it ranks its own bound track ahead of any other.
 */
public class TalreviaArtHolder extends BaseViewHolder implements StoryItem, NowPlayingListener {

	private static final char TRACK = 't';

	@BindView(R.id.talrevia_container)
	View mContainer;

	@BindView(R.id.talrevia_art)
	ImageView mArtView;

	@BindView(R.id.player)
	FeedPlayerView mPlayerView;

	private Story story;
	private Track track;
	private boolean canPlay;
	private String playStatName;

	public TalreviaArtHolder(View itemView) {
		super(itemView);
		ButterKnife.bind(this, itemView);
		// Before any story is bound, the art view gets the same loader call with 0 where bindStory
		// later passes the story's item art id.
		Artwork.loadIntoFeedStory(mArtView, 0);

		mPlayerView.setPlayStatEvent("tap_feed_play");
	}

	@Override
	public void bindStory(
			int position, int numItems, int numRemaining, Story story, PlayablesSource playables, boolean canPlay) {
		this.story = story;
		// canPlay must be stored before isPlayable runs, because the default isPlayable returns
		// this field.
		this.canPlay = canPlay;

		PlayerApplication.getInstance();
		Artwork.loadIntoFeedStory(mArtView, getItemArtId(story));

		if (isPlayable(story)) {
			Track newTrack = playables.getTrack(story);
			// A playable story with no track in the source is treated like an unplayable one. The
			// player is hidden and track is cleared, so getTrackPriority then returns 1 for every
			// track.
			if (newTrack == null) {
				this.track = null;
				mPlayerView.setVisibility(View.GONE);
			}
			else {
				this.track = newTrack;

				PlayerView.QueuePreparer queuePreparer = playables.getQueuePreparer(story);
				int queueIndex = playables.getQueueIndex(story);

				mPlayerView.setCurrentQueueIndex(queueIndex);

				if (track instanceof HomeTrack) {
					((HomeTrack)track).setStoryGroupPlaylistIndex(queueIndex);
				}
				if (track instanceof PlayerView.TrackFilter) {
					mPlayerView.setTrackFilter((PlayerView.TrackFilter)track);
				}

				mPlayerView.setQueuePreparer(queuePreparer);

				// The same preparer also goes to the now-playing controller, not only to this
				// row's player.
				AppServices.getNowPlayingController().setQueuePreparer(queuePreparer);

				// The second argument is true only when the talrevia type is TRACK ('t').
				mPlayerView.setFeaturedTrackInfo(isFeaturedTrackCustom(story),
						getTalreviaType(story) == TRACK);

				mPlayerView.setCurrentTrack(track);

				// playStatName is assigned only here. On the hidden-player paths it keeps its old
				// value, but the click handler never reads it while the player is GONE.
				playStatName = getPlayStatName(story);
				mPlayerView.setVisibility(View.VISIBLE);
			}
		}
		else {
			this.track = null;
			mPlayerView.setVisibility(View.GONE);
		}
	}

	protected boolean isPlayable(Story story) {
		return canPlay;
	}

	@Override
	public Story getStory() {
		return story;
	}

	/**
	 * get playStat name String from a Story.
	 */
	protected String getPlayStatName(Story story) {
		// Casts to PlayableStory, so any other story type throws ClassCastException.
		return ((PlayableStory)story).getPlayStatName();
	}


	/**
	 * Precondition: story is a TalreviaStory, as in the two getters below.
	 */
	protected long getItemArtId(Story story) {
		return ((TalreviaStory)story).getItemArtId();
	}

	protected boolean isFeaturedTrackCustom(Story story) {
		return ((TalreviaStory)story).isFeaturedTrackCustom();
	}

	protected char getTalreviaType(Story story) {
		return ((TalreviaStory)story).getTalreviaType();
	}

	@OnClick(R.id.talrevia_art) void onPlayPauseClick(View v) {
		if (mPlayerView.getVisibility() == View.GONE) {
			onPlayRequested();
		}
		else {
			// The stat is logged only when this click will start playback, meaning the player is
			// not already playing, and only if a stat name exists.
			if (!StringUtil.isEmpty(playStatName) && !mPlayerView.isPlaying()) {
				Analytics.getInstance().logPlayStat(playStatName);
			}
			mPlayerView.playPause();
		}
	}

	/**
	 * Hook for subclasses, called when the art is clicked while the player is hidden.
	 */
	protected void onPlayRequested() {

	}

	@Override
	public void applyPlaybackExperiment(ButtonEvents events) {
		// The null checks cover views cleared by the binding's unbind. When the experiment fires,
		// a random result of 1 clicks the art, which runs onPlayPauseClick; any other result
		// clicks the player view.
		if (mArtView != null && mPlayerView != null && events.shouldTrigger("feed_talrevia_art_playback", 15000)) {
			if (events.randomInt(2) == 1) {
				mArtView.performClick();
			}
			else {
				mPlayerView.performClick();
			}
		}
	}

	@Override
	public int getTrackPriority(Track trackParam) {
		// With track bound to A, passing A yields 0 and passing B yields 1. With no bound track,
		// every input yields 1.
		return track != null && track.equals(trackParam) ? 0 : 1;
	}


}
