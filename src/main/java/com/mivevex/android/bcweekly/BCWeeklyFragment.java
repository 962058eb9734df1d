/*
 * Shows one weekly show on a single screen: a header image, a player view and a RecyclerView
 * listing shows and tracks. onStart asks the bcWeekly service for the current show and the show
 * list, and each resolved show (also later ShowEvents) goes through showShow, which binds it to
 * the adapter, player view and now-playing service before applyShowState switches between the
 * playing and idle layouts. While resumed, the fragment observes four observables through
 * update(), which dispatches on the event type. scrollToTimecode keeps currentTrackId so the list
 * only jumps when the playing track changes, unless a scroll is forced.
 */
package com.mivevex.android.bcweekly;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.bcweekly.model.BCWeeklyTrack;
import com.mivevex.android.cast.CastBaseFragment;
import com.mivevex.android.cast.CastEvents;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.nowplaying.NowPlayingListener;
import com.mivevex.android.shared.RefreshListener;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.widgets.PlayPauseButton;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.android.shared.player.widgets.SeekBar;
import com.mivevex.android.util.DisplayUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.android.view.ScrollableListener;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.model.ResumeState;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.platform.NetworkEvents;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.appbar.AppBarLayout;

import events.ShowEvent;

import playback.PlaybackEvents;

import playerevents.PlaybackEvent;

import services.AppServices;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BCWeeklyFragment extends CastBaseFragment implements NowPlayingListener, ScrollableListener, Observer {
	/**
	 * These views are set by ButterKnife in onCreateView and set back to null by unbind in
	 * onDestroyView, so code that can run later checks for null.
	 */
	@BindView(R.id.appbar) AppBarLayout mAppbar;
	@BindView(R.id.toolbar) Toolbar mToolbar;
	@BindView(R.id.display) RecyclerView mDisplay;
	@BindView(R.id.progress) DelayedProgressOverlay mProgress;
	@BindView(R.id.bcweekly_art) ImageView mArt;
	@BindView(R.id.bcweekly_art_cloud) ImageView mArtCloud;
	@BindView(R.id.player) PlayerView mPlayerView;
	@BindView(R.id.playerview_playpause) PlayPauseButton mPlayPause;
	@BindView(R.id.playerview_seekbar) SeekBar mSeekBar;

	private Unbinder unbinder;

	private BCWeeklyAdapter adapter;
	private PlayerApplication playerApplication;
	private BCWeeklyShow show;
	/**
	 * -1 means no track has been highlighted yet, so the first track found by scrollToTimecode
	 * always counts as a track change.
	 */
	private long currentTrackId = -1;
	/**
	 * Starts from the network state in onCreateView and is updated by setConnected; it gates the
	 * art tap and drives the offline cloud overlay.
	 */
	private boolean connected;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The inflater is wrapped in the BCWeekly theme so the layout resolves that theme's
		// attributes instead of the activity's.
		final LayoutInflater bcWeeklyInflater = LayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), R.style.AppTheme_BCWeekly));
		final View out = bcWeeklyInflater.inflate(R.layout.bcweekly_fragment, container, false);

		unbinder = ButterKnife.bind(this, out);

		adapter = new BCWeeklyAdapter(inflater.getContext());
		mDisplay.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
		mDisplay.setAdapter(adapter);

		// Moves the progress overlay down by the top bar height so it does not cover the bar.
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) mProgress.getLayoutParams();
		lParams.topMargin = DisplayUtils.getTopBarHeight(inflater.getContext());
		mProgress.setLayoutParams(lParams);

		mSeekBar.setPadding(0, 0, 0, 0);	// remove extra padding

		connected = Platform.network().isConnected();
		// The cloud overlay is visible only while offline.
		mArtCloud.setVisibility(connected ? View.GONE : View.VISIBLE);

		mPlayerView.setHideControlsWhenNotConnected(true);
		mPlayerView.setHasSingleTimecodeDisplay(true);
		mPlayerView.setPlayStatEvent("tap_bcweekly_play");

		// extra top padding for the app bar and toolbar
		int cutoutPadding = DisplayUtils.getTopInset(getContext());
		// The app bar and the toolbar both get the same top inset as their top padding.
		mAppbar.setPadding(mAppbar.getPaddingLeft(), cutoutPadding, mAppbar.getPaddingRight(), mAppbar.getPaddingBottom());
		mToolbar.setPadding(mToolbar.getPaddingLeft(), cutoutPadding, mToolbar.getPaddingRight(), mToolbar.getPaddingBottom());

		return out;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = getActivity();
		// Kept as the context for the failure toasts, which can fire after the view is gone.
		playerApplication = (PlayerApplication) activity.getApplication();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls every bound view; posted runnables and setConnected rely on those nulls to stop
		// early.
		unbinder.unbind();
	}

	@OnClick(R.id.bcweekly_art) void onBCWeeklyArtClick() {
		Track currentTrack = PlaybackController.getInstance().getCurrentTrack();
		// Play/pause is allowed when online or when the current playback track is already a
		// BCWeekly track; otherwise the offline notice is shown.
		if (connected || (currentTrack != null && currentTrack.toTrackInfo().trackType == TrackInfo.TrackType.BCWeekly)) {
			mPlayerView.playPause();
		} else {
			AppServices.uiActions().showOfflineNotice(getContext());
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// reload the saved show if it isn't the one already shown
			long savedShowId = savedInstanceState.getLong("show_id", -1);
			// -1 is the default when no id was saved, and a reload only happens when the saved id
			// differs from the loaded show; the success listener discards the result.
			if (savedShowId != -1 && (show == null || show.id != savedShowId)) {
				AppServices.bcWeekly().loadShow(savedShowId).addSuccessListener(new Promise.SuccessListener<BCWeeklyShow>() {
					@Override
					public void onSuccess(final BCWeeklyShow show) { /* ignore */ }
				});
			} else {
				// if already have show, make sure scrolled to proper track
				PlaybackController pbc = PlaybackController.getInstance();
				Track currentTrack = pbc.getCurrentTrack();
				if (currentTrack != null && currentTrack.equals(show)) {
					// The position is converted from milliseconds to whole seconds, e.g. 95000
					// becomes 95.
					int timecode = pbc.getPosition() / 1000;
					scrollToTimecode(show, timecode, true);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// show the cached list right away, if there is one
		List<BCWeeklyListShow> currentList = AppServices.bcWeekly().getCachedShowList();
		// The cached list fills the adapter before the network result arrives.
		if (currentList != null) {
			adapter.setShows(currentList);
		}

		Promise loadShowResult = AppServices.bcWeekly().getCurrentShow().addSuccessListener(new Promise.SuccessListener<BCWeeklyShow>() {
			@Override
			public void onSuccess(final BCWeeklyShow show) {
				if (show != null) {
					showShow(show);
				}
			}
		}).addFailureListener(new Promise.FailureListener() {
			@Override
			public void onFailure(final String reason, final Throwable err) {
				// An IOException is treated as going offline; any other failure shows a toast.
				if (err instanceof IOException) {
					setConnected(false);
				} else {
					Toast.makeText(playerApplication, R.string.bcweekly_load_error, Toast.LENGTH_LONG).show();
				}
			}
		});

		Promise loadListResult = AppServices.bcWeekly().loadShowList().addSuccessListener(new Promise.SuccessListener<List<BCWeeklyListShow>>() {
			@Override
			public void onSuccess(final List<BCWeeklyListShow> list) {
				// load the most recent show if no show is loaded yet
				if (show == null && !list.isEmpty()) {
					BCWeeklyListShow latestShow = list.get(0);
					AppServices.bcWeekly().loadShow(latestShow.getId());
				}
				adapter.setShows(list);
			}
		}).addFailureListener(new Promise.FailureListener() {
			@Override
			public void onFailure(final String reason, final Throwable err) {
				if (err instanceof IOException) {
					setConnected(false);
				} else {
					Toast.makeText(playerApplication, R.string.bcweekly_load_error, Toast.LENGTH_LONG).show();
				}
			}
		});

		// The overlay waits on both promises together.
		mProgress.waitFor(new Promise.AllPromise(loadShowResult, loadListResult));
	}

	private void showShow(final BCWeeklyShow newShow) {
		final View view = getView();
		// Without a view, the new show is not stored at all.
		if (view == null) return;

		show = newShow;

		adapter.setShow(show);

		AppServices.bcWeekly().setCurrentShowId(newShow.id);
		// go grab current resume state for show
		final ResumeState state = ModelController.getInstance().getResumeState(newShow.getResumableType(), newShow.getResumableId());
		if (state != null) {
			// The resume position is stored in seconds, e.g. 120 becomes a play-from time of
			// 120000 ms.
			mPlayerView.setPlayFromTime(state.getPositionSeconds() * 1000L);
		}

		int artWidth = (int) DisplayUtils.getScreenWidth(view.getContext());
		// Height comes from the screen width divided by 1.7777, e.g. 1080 / 1.7777 ≈ 607.5,
		// truncated to 607.
		int artHeight = (int) (artWidth / 1.7777);
		Image.loadBCWeeklyImageInto(mArt, newShow.imageID, artWidth, artHeight);
		mPlayPause.setBackgroundColor(newShow.getPlayPauseBgColor());
		mPlayPause.setTint(newShow.getPlayPauseColor());

		// expand the app bar and scroll the list to the top
		mAppbar.setExpanded(true);
		mDisplay.scrollToPosition(0);

		mPlayerView.setTrackFilter(newShow);
		mPlayerView.setQueuePreparer(newShow);
		//noinspection ConstantConditions
		AppServices.nowPlaying().setTrack(newShow);
		mPlayerView.setCurrentTrack(newShow);

		mPlayerView.setTrackFilter(newShow);
		mPlayerView.setQueuePreparer(newShow);
		//noinspection ConstantConditions
		AppServices.nowPlaying().setTrack(newShow);
		mPlayerView.setCurrentTrack(newShow);

		// The show counts as playing when it equals the track the PlaybackController currently
		// holds.
		applyShowState(newShow, newShow.equals(PlaybackController.getInstance().getCurrentTrack()), state);
	}

	private void applyShowState(final BCWeeklyShow newShow, final boolean newIsPlaying, final ResumeState state) {
		final View view = getView();
		if (view == null) return;

		AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) mPlayerView.getLayoutParams();
		// When playing, scroll flags 0 keep the player pinned and show the seekbar and the elapsed
		// time; otherwise flag 1 (scroll) lets the player scroll away, the duration is shown and
		// the seekbar goes INVISIBLE so it keeps its space.
		if (newIsPlaying) {
			layoutParams.setScrollFlags(0);
			view.findViewById(R.id.playerview_seekbar).setVisibility(View.VISIBLE);
			view.findViewById(R.id.playerview_duration).setVisibility(View.GONE);
			view.findViewById(R.id.playerview_time).setVisibility(View.VISIBLE);
			adapter.setShowPlaying(true);
			// scroll to the track at the resume position
			int resumeSec = state != null ? state.getPositionSeconds() : 0;
			scrollToTimecode(newShow, resumeSec, true);
		} else {
			layoutParams.setScrollFlags(1);
			view.findViewById(R.id.playerview_seekbar).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.playerview_duration).setVisibility(View.VISIBLE);
			view.findViewById(R.id.playerview_time).setVisibility(View.GONE);
			adapter.setShowPlaying(false);
		}

		// The changed flags only take effect once the params are set again.
		mPlayerView.setLayoutParams(layoutParams);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Sharing happens only once a show is loaded, with its share URL passed for both text
		// arguments.
		if (item.getItemId() == R.id.action_share && show != null) {
			AppServices.uiActions().share(getContext(), show.getShareUrl(), show.getShareUrl(), "share_bcweekly");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.bcweekly_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		//noinspection ConstantConditions
		AppServices.nowPlaying().setListener(this);
		// These four registrations must match the removals in onPause(), or the fragment keeps receiving
		// events.
		BCWeeklyObservable.INSTANCE.addObserver(this);
		Platform.network().getObservable().addObserver(this);
		PlaybackController.getInstance().getObservable().addObserver(this);
		PlaybackEvents.getInstance().getObservable().addObserver(this);

		// Pushes the stored state, because network changes while paused were not observed.
		mPlayerView.setConnected(connected);

		View v = getView();
		// Toolbar and page setup only run while getView() is non-null.
		if (v != null) {
			getHostActivity().setSupportActionBar(mToolbar);
			// This leads to onCreateOptionsMenu inflating the share menu.
			setHasOptionsMenu(true);
			BaseActivity actHost = (BaseActivity) getHostActivity();
			actHost.setPage(AnalyticsHelper.getPage());
		}
	}

	@Override
	public void onPause() {
		// Removal happens before super.onPause so no events arrive while paused.
		BCWeeklyObservable.INSTANCE.deleteObserver(this);
		Platform.network().getObservable().deleteObserver(this);
		PlaybackController.getInstance().getObservable().deleteObserver(this);
		PlaybackEvents.getInstance().getObservable().deleteObserver(this);
		super.onPause();
	}

	private void scrollToTimecode(final BCWeeklyShow show, final int timecodeSec, final boolean forceScroll) {
		final View view = getView();
		if (view == null) return;

		// The scroll is posted to the view's queue; by the time it runs the views may have been
		// unbound, hence the mDisplay check.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (mDisplay == null) return;		// views already unbound
				// The seconds are turned back into milliseconds for the lookup, e.g. 95 becomes
				// 95000.
				BCWeeklyTrack track = show.trackAtTimecode(timecodeSec * 1000);
				if (track == null) return;		// a show without tracks
				boolean trackChange = track.trackID != currentTrackId;
				currentTrackId = track.trackID;
				adapter.setCurrentTrackNumber(track.trackNumber);
				// When the track is the same and the scroll is not forced, only the highlight is
				// refreshed, so the user's own scrolling is left alone.
				if (trackChange || forceScroll) {
					((LinearLayoutManager) mDisplay.getLayoutManager()).scrollToPositionWithOffset(adapter.positionOf(track), 0);
				}
			}
		});
	} // scrollToTimecode()

	@Override
	public void update(final Observable o, final Object arg) {
		/**
		 * Updates UI for current show information and playback status.
		 */

		// new show information
		if (arg instanceof ShowEvent) {
			// update may be called off the main thread, so showShow is posted to the main thread.
			final BCWeeklyShow show = ((ShowEvent) arg).getShow();
			// show it on the main thread
			Platform.mainThread().post(new Runnable() {
				@Override
				public void run() {
					showShow(show);
				}
			});
		}

		// follow the playback position of a BCWeekly track
		if (arg instanceof PlaybackEvents.PlaybackStateChange) {
			final PlaybackEvents.PlaybackStateChange stateChange = (PlaybackEvents.PlaybackStateChange) arg;
			final TrackInfo stateChangeTrackInfo = stateChange.getTrackInfo();
			// Only active state changes of BCWeekly tracks are handled, and only when their track
			// ID differs from the one already highlighted; the position is cast to int and passed
			// as the timecode argument.
			if (stateChange.isActive() && stateChangeTrackInfo != null && stateChangeTrackInfo.getTrackType() == TrackInfo.TrackType.BCWeekly) {
				AppServices.bcWeekly().getCurrentShow().addSuccessListener(new Promise.SuccessListener<BCWeeklyShow>() {
					@Override
					public void onSuccess(final BCWeeklyShow show) {
						if (show != null && currentTrackId != stateChangeTrackInfo.getTrackID()) {
							scrollToTimecode(show, (int) stateChange.getPosition(), false);
						}
					}
				});
			}
		}

		if (arg instanceof PlaybackEvent) {
			AppServices.bcWeekly().getCurrentShow().addSuccessListener(new Promise.SuccessListener<BCWeeklyShow>() {
				@Override
				public void onSuccess(BCWeeklyShow show) {
					Track currentTrack = PlaybackController.getInstance().getCurrentTrack();
					// A show that is not current switches the layout to idle; a current one
					// re-enters the playing layout with a null state.
					if (show == null) return;
					boolean isCurrent = show.equals(currentTrack);
					applyShowState(show, isCurrent, null);
				}
			});
		}

		if (arg instanceof CastEvents.CastChange) {
			// Cast changes are handled by CastBaseFragment.
			super.update(o, arg);
		}

		if (arg instanceof NetworkEvents.NetworkChange) {
			// The network state is read again rather than taken from the event.
			setConnected(Platform.network().isConnected());
		}
	}

	/**
	 * Can run from a promise failure after the views are unbound, hence the null checks.
	 */
	private void setConnected(boolean isConnected) {
		connected = isConnected;
		if (mPlayerView != null) mPlayerView.setConnected(isConnected);
		if (adapter != null) adapter.setConnected(isConnected);
		if (mArtCloud != null) mArtCloud.setVisibility(isConnected ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getTrackIndex(final Track track) {
		// Returns 0 for the loaded show and 1 for anything else, including when no show is loaded.
		return show != null && show.equals(track) ? 0 : 1;
	}

	@Override
	public void resetToTop(final RefreshListener refreshListener, final View view) {
		// Does nothing without a view, since the bound views may be null.
		if (getView() == null) return;
		mDisplay.scrollToPosition(0);
		mAppbar.setExpanded(true, true);
    }
}
