/*
 * Shows one fan's collection in a list and decides when the shared now-playing bar should be
 * visible over it. Once the view exists, setFan finds the list, attaches header and footers, and
 * binds the adapter and header through replace; later calls rebind only when a different Fan
 * object arrives. The fragment observes both the player and the now-playing bar from onCreateView
 * to onDestroyView. Player state events trigger a delayed check of which collection rows are on
 * screen. Clicks on the bar scroll the list to the current track when this fan's playlist is
 * playing.
 */
package com.mivevex.android.fan;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.fan.Fan;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.widget.FanCollectionHeaderView;
import com.mivevex.android.widget.FanCollectionTalreviaPlayerView;
import com.mivevex.android.widget.LegalListFooter;
import com.mivevex.android.widget.NowPlaying;
import com.mivevex.android.widget.feed.FeedPlayerView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FanCollectionFragment extends Fragment implements Observer {
	PlayerApplication mApp;
	FanCollectionAdapter mAdapter;
	ListView mListView;
	private Fan mFan;
	private FanCollectionHeaderView mHeaderView;
	private View mFooterView;

	private NowPlaying mNowPlaying;
	/**
	 * Returns false only when a fan is set and the playlist is type 'z' with this fan's id, so the
	 * bar stays on this page and update scrolls to the clicked track instead of launching an
	 * intent.
	 */
	private NowPlaying.ShouldUseIntentCallback mShouldNowPlayingUseIntent = new NowPlaying.ShouldUseIntentCallback() {
		@Override
		public boolean shouldUseIntent(char playlistType, long playlistId, Player.Track currentTrack) {
			return (mFan == null) ||
					(playlistType != 'z') || //only stay here if we are on this user's fan collection page
					(playlistId != mFan.getId());
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// onActivityCreated normally sets mApp, so this is a fallback that lets the observer
		// removal below still run.
		if(mApp == null) {
			mApp = ((PlayerApplication) getActivity().getApplicationContext());
		}

		mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
			@Override
			public void onReady(final Player player) {
				player.observable.deleteObserver(FanCollectionFragment.this);
			}
		});

		// Undoes the registrations made in onCreateView so a destroyed view stops receiving player
		// and click events.
		mNowPlaying.observable.deleteObserver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		if(mApp == null) {
			mApp = (PlayerApplication) inflater.getContext().getApplicationContext();
		}

		final View contents = inflater.inflate(R.layout.fan_collection_fragment, container, false);

		mNowPlaying = (NowPlaying)contents.findViewById(R.id.nowplaying);
		mNowPlaying.setShouldUseIntentCallback(mShouldNowPlayingUseIntent);

		mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
			@Override
			public void onReady(final Player player) {
				player.observable.addObserver(FanCollectionFragment.this);
			}
		});

		mNowPlaying.observable.addObserver(this);

		// The bar starts hidden and is shown only after checkIfNowPlayingShouldShow runs.
		hideNowPlaying();

		return contents;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		mApp = (PlayerApplication)getActivity().getApplication();

		hideNowPlaying();
	}

	public void hideNowPlaying() {
		if(mNowPlaying != null) {
			mNowPlaying.setAlwaysHidden(true);
		}
	}
	public void showNowPlaying() {
		if(mNowPlaying != null) {
			mNowPlaying.setAlwaysHidden(false);
		}
	}

	/**
	 * Guards against overlapping checks; every return path of onPostExecute resets it so later
	 * state events can check again.
	 */
	private boolean checkingNowPlaying = false;
	public void checkIfNowPlayingShouldShow() {
		if (!checkingNowPlaying) {
			checkingNowPlaying = true;
			AsyncTask<Void, Void, Boolean> checker = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected void onPostExecute(Boolean hideIt) {
					super.onPostExecute(hideIt);
					// The list and its rows are read here, on the UI thread.
					hideIt = readHideIt();
					if (hideIt == null) {
						checkingNowPlaying = false;
						return;
					}
					ArrayList<View> visibleChildren = new ArrayList<View>();

					for (int i = 0; i < getListView().getChildCount(); i++) {
						View child = getListView().getChildAt(i);
						if (child instanceof FanCollectionTalreviaPlayerView) {
							visibleChildren.add(child);
						}
					}

					// With no collection rows on screen, the bar and spacer keep their current
					// state.
					if (visibleChildren.size() > 0) {
						if (hideIt) {
							mFooterView.findViewById(R.id.now_playing_spacer).setVisibility(View.GONE);
							hideNowPlaying();
						} else {
							mFooterView.findViewById(R.id.now_playing_spacer).setVisibility(View.VISIBLE);
							showNowPlaying();
						}
					}
					checkingNowPlaying = false;
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					return null;
				}

				private Boolean readHideIt() {
					Boolean hideIt;
					if (mListView.getVisibility() != View.VISIBLE) {
						// If we aren't visible, we can't do anything to check positioning of items in the list view
						return null;
					}
					
					DisplayMetrics displaymetrics = new DisplayMetrics();
					Activity activity = getActivity();
					if (activity == null) {
						// We are detached from our parent, bail
						return null;
					}

					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int height = displaymetrics.heightPixels;

					ArrayList<View> visibleChildren = new ArrayList<View>();

					for (int i = 0; i < getListView().getChildCount(); i++) {
						View child = getListView().getChildAt(i);
						if (child instanceof FanCollectionTalreviaPlayerView) {
							visibleChildren.add(child);
						}
					}

					// The default is to hide whenever the player state is anything other than 2. A
					// playing row then forces hiding if its top is strictly inside the screen:
					// with a height of 1920, a top at 500 hides the bar, while 0 or 1920 leaves
					// the default.
					if (mApp.player().getState() != 2) {
						hideIt = true;
					} else {
						hideIt = false;
					}
					for (View child : visibleChildren) {

						FanCollectionTalreviaPlayerView holder = (FanCollectionTalreviaPlayerView) child;

						int[] location = new int[2];
						FeedPlayerView playing = (FeedPlayerView) holder.findViewById(R.id.talrevia_player_view);
						playing.getLocationOnScreen(location);
						if (playing.isPlaying()) {
							if (location[1] > 0 && location[1] < height) {
								hideIt = true;
							}

							continue;
						}
					}

					// Null tells onPostExecute to leave the bar unchanged when no collection row
					// is on screen.
					if (visibleChildren.size() > 0) {
						return hideIt;
					} else {
						return null;
					}
				}

			};

			checker.execute(null, null);
		}
	}


	public ListView getListView() {
		return mListView;
	}

	public void setFan(Fan fan) {
		if(BCLog.on() && fan != null) {
			BCLog.i("FanCollectionFragment.setFan(" + fan.getUsername() + ") called");
		}
		// Does nothing until the fragment has a view and a non-null fan.
		View view = getView();
		if(view != null && fan != null) {
			getView().findViewById(R.id.progress).setVisibility(View.GONE);

			// The list is looked up again when none is cached or the cached one is neither the
			// root view nor the view's list child. Each such lookup adds a new header and footers
			// to that list.
			if(mListView == null || (mListView != view && mListView != view.findViewById(R.id.fan_collection_list_view))) {
				if(BCLog.on()) {
					BCLog.i("FanCollectionFragment.setFan(" + fan.getUsername() + "): getting list view.");
				}

				mListView = (ListView) view.findViewById(R.id.fan_collection_list_view);

				if(mListView == null && view instanceof ListView) {
					mListView = (ListView) view;
				}

				if(mListView != null) {
					if(BCLog.on()) {
						BCLog.i("FanCollectionFragment.setFan(" + fan.getUsername() + "): setting up adapter and header views.");
					}
					mAdapter = new FanCollectionAdapter(mApp, getActivity(), mListView);
					mHeaderView = new FanCollectionHeaderView(getActivity());
					mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.fan_collection_footer_item, mListView, false);
					mListView.addHeaderView(mHeaderView);
					mListView.addFooterView(new LegalListFooter(mListView.getContext()));
					mListView.addFooterView(mFooterView);

					// A new list needs binding even when the fan is the same object.
					mFan = null;
					replace(fan);
				}
			} else {
				replace(fan);
			}

			if(mListView != null) {
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void replace(Fan fan) {
		// Compares references, so an equal but different Fan object still rebinds the adapter and
		// header.
		if(mFan == null || mFan != fan) {
			mFan = fan;
			mAdapter.setFan(fan);
			mListView.setAdapter(mAdapter);
			mHeaderView.setFan(fan);
		}
	}

	public void notifyUpdatedFan() {
		mAdapter.notifyDataSetChanged();
	}

	public void setCurrentTalrevia(char talreviaType, long talreviaId) {
		// Must be called after setFan has stored a fan. The index is shifted by the header count,
		// so item 3 with one header selects position 4. Posting lets the selection run after
		// pending layout.
		final int talreviaIndex = mFan.getCollectionItemIndex(talreviaType, talreviaId);
		if(talreviaIndex != -1) {
			mListView.post(new Runnable() {
				public void run() {
					mListView.setSelectionFromTop(talreviaIndex + mListView.getHeaderViewsCount(), 0);
				}
			});
		}
	}

	public void setCurrentTrack(long trackId) {
		final int talreviaIndex = mFan.getCollectionItemIndex(trackId);
		if(talreviaIndex != -1) {
			mListView.post(new Runnable() {
				public void run() {
					mListView.setSelectionFromTop(talreviaIndex + mListView.getHeaderViewsCount(), 0);
				}
			});
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// The 100 ms delay gives the rows time to update before their playing state and positions
		// are read.
		if(data instanceof Player.StateEvent && getListView() != null) {
			getListView().postDelayed(new Runnable() {
				@Override
				public void run() {
					FanCollectionFragment.this.checkIfNowPlayingShouldShow();
				}
			}, 100);
		}
		if(data instanceof NowPlaying.NowPlayingClickEvent) {
			NowPlaying.NowPlayingClickEvent evt = (NowPlaying.NowPlayingClickEvent)data;

			Player.Playlist playlist = mApp.player().getPlaylist();

			if (mFan != null && playlist.playlistType == 'z' && playlist.playlistID == mFan.getId()) {
				setCurrentTrack(evt.track.id);
			}
		}
	}


	/**
	 * Both spinner methods use the footer that setFan creates, so they need setFan to have bound a
	 * list first.
	 */
	public void startSpinny() {
		mFooterView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	public void stopSpinny() {
		mFooterView.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	public void monkeyRandomScroll() {
		if(mAdapter != null) {
			// Picks an index from 0 up to count minus one; an empty adapter always yields 0.
			int index = (int) (Math.random() * (double) mAdapter.getCount());
			mListView.smoothScrollToPosition(index);
		}
	}

	public void monkeyRandomPlayPauseClick() {
		if(mAdapter != null) {
			mAdapter.monkeyRandomPlayPauseClick();
		}
	}

	public void monkeyRandomSupporterClick(MonkeyController monkey) {
		if (mAdapter != null) {
			mAdapter.monkeyRandomSupporterClick(monkey);
		}
	}

	public void monkeyViewAlbumClick(MonkeyController monkey) {
		if (mAdapter != null) {
			mAdapter.monkeyRandomViewAlbumClick(monkey);
		}
	}

	public void monkeyViewPhotoClick() {
		// Checks mAdapter because setFan creates the adapter and header together.
		if (mAdapter != null) {
			mHeaderView.monkeyToggleBioClick();
		}
	}
}
