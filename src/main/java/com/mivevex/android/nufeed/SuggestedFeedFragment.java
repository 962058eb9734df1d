/*
 * Runs the first-time feed, showing suggested fan stories from the app's suggested-fan model three
 * at a time. The first batch comes from getInitialStories when a prepend or append event finds the
 * adapter empty. After that, the footer's load-more button appends the next three, starting at
 * mSuggestedLastPosition. The finished button unlocks once the following count is positive or any
 * fan is followed. This is checked when the footer is set up, after each load, and on every
 * FollowingFansCountChangedEvent. Clicking it marks the first-time feed finished and notifies
 * observers with INITIAL_FEED_FINISHED. Header updates, poll events and header state changes are
 * turned off, and the model is observed only between onResume and onPause.
 */
package com.mivevex.android.nufeed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.FeedController;
import com.mivevex.android.model.feed.Feed;
import com.mivevex.android.model.feed.FeedStory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

public class SuggestedFeedFragment extends FeedFragment {
	/**
	 * Stories per batch. For example, load-more at position 3 adds stories 3, 4 and 5 and moves
	 * the position to 6.
	 */
	private static final int SUGGESTED_ITEM_BATCH = 3;

	/**
	 * Passed to observers once the user finishes the first-time feed.
	 */
	public static final String INITIAL_FEED_FINISHED = "initial feed is done";

	private View mSuggestedHeaderView;
	private View mSuggestedFooterView;
	/**
	 * Index of the next story to append. It is reset to 3 on view creation because the first batch
	 * holds items 0 to 2.
	 */
	private int mSuggestedLastPosition;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSuggestedLastPosition = SUGGESTED_ITEM_BATCH;
	}

	@Override
	protected void setupListHeader(ListView view) {
		mSuggestedHeaderView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.feed_suggestion_list_header, null, false);
		mSuggestedHeaderView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
		view.addHeaderView(mSuggestedHeaderView);
	}

	@Override
	protected void setupListFooter(ListView view) {
		LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated and added only once; later calls, such as from
		// onFeedPrependEvent, only refresh the buttons and their listeners.
		if (mSuggestedFooterView == null) {
			mSuggestedFooterView = inf.inflate(R.layout.feed_suggestion_list_footer, null, false);
			view.addFooterView(mSuggestedFooterView);
		}
		final Button footerLoadMoreButton = (Button) mSuggestedFooterView.findViewById(R.id.first_time_experience_load_more_btn);
		final Button footerFinishedButton = (Button) mSuggestedFooterView.findViewById(R.id.first_time_experience_finished_btn);

		footerFinishedButton.setEnabled(getFeedModel().followingFansCount > 0 || mApp.fans().anyFollowed()); // Unlock as soon as the user follows a single fan
		// Hides load-more when nothing lies beyond the shown stories. For example, with 3 stories,
		// 3 >= 3 hides it.
		if (mSuggestedLastPosition >= getFeedModel().stories.size()) {
			footerLoadMoreButton.setVisibility(View.GONE);
		} else {
			footerLoadMoreButton.setVisibility(View.VISIBLE);
		}
		View.OnClickListener finishedClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFirstTimeExperienceFinishClick();
			}
		};
		footerFinishedButton.setOnClickListener(finishedClickedListener);
		footerLoadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mApp.stats().recordEvent("initial_feed_more_suggestions");
				try{
					List<FeedStory> stories =  new ArrayList<FeedStory>(SUGGESTED_ITEM_BATCH);
					// Stops at the end of the model. For example, with 7 stories at position 6,
					// one story is added.
					for (int i = 0; i < SUGGESTED_ITEM_BATCH && (mSuggestedLastPosition+i < getFeedModel().stories.size()); ++i) {
						stories.add(getFeedModel().stories.get(mSuggestedLastPosition + i));
					}
					mAdapter.addItems(stories);
					// Advances by a full batch even when fewer were added; with 7 stories the
					// position goes from 6 to 9, and the check below handles the overshoot.
					mSuggestedLastPosition += SUGGESTED_ITEM_BATCH;
				}catch(Exception ex){
					// Any exception hides load-more and enables finished without checking follows.
					footerLoadMoreButton.setVisibility(View.GONE);
					footerFinishedButton.setEnabled(true);
				}

				if (mSuggestedLastPosition >= getFeedModel().stories.size()) {
					footerLoadMoreButton.setVisibility(View.GONE);
					footerFinishedButton.setEnabled(getFeedModel().followingFansCount > 0 || mApp.fans().anyFollowed()); // Unlock as soon as the user follows a single fan
				}
			}
		});
	}

	private void onFirstTimeExperienceFinishClick() {
		// Mark the first-time feed as finished
		mApp.feed().setFirstTimeFinished(true);

		mApp.stats().recordEvent("feed_initial_done");

		// Notify our container that we're done here
		observable.notifyObservers(INITIAL_FEED_FINISHED);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.nu_feed_fragment;
	}

	@Override
	protected Feed getFeedModel() {
		return mApp.feed().getSuggestedFanModel();
	}

	@Override
	protected void onPostResume() {
		// Don't update header at all for first-time experience
	}

	@Override
	protected void onFeedPollEvent(FeedController.FeedPollEvent fpe) {
		// Don't respond to any new items for first-time experience
	}

	@Override
	protected void onFeedScrollEvent(FeedScrollEvent fse) {
		super.onFeedScrollEvent(fse);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removed in onPause before super, so the model is watched only while the fragment is
		// resumed.
		getFeedModel().addObserver(this);
	}

	@Override
	public void onPause() {
		getFeedModel().deleteObserver(this);
		super.onPause();
	}

	@Override
	protected void onFeedAppendEvent(Feed.FeedAppendEvent event) {
		// An append fills the list only when it is empty.
		if (mAdapter.getItemCount() == 0) {
			mAdapter.addItems(getInitialStories());
		}
	}

	@Override
	protected void setHeaderState(int state) {
		// Don't respond to setHeaderState in first-time experience
	}

	@Override
	protected void onFeedPrependEvent(Feed.FeedPrependEvent event) {
		// Fill the list with the suggested content if it is still empty
		if (mAdapter.getItemCount() == 0) {
			// An empty list on prepend gets the first batch, and the footer is rebuilt so its
			// buttons match the new story count.
			mAdapter.setItems(getInitialStories());
			setupListFooter(mListView);
		}
	}


	@Override
	protected Vector<FeedStory> getInitialStories() {
		// Copies at most the first three stories, or fewer when the model holds less.
		Vector<FeedStory> result = new Vector<FeedStory>();
		Vector<FeedStory> allStories = getFeedModel().stories;

		int i = 0;
		for (FeedStory story : allStories) {
			if (i >= SUGGESTED_ITEM_BATCH) {
				break;
			}
			i++;
			result.add(story);
		}
		return result;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		fireScrollEvent(view, firstVisibleItem, visibleItemCount);
	}


	@Override
	protected void startObservations() {
		// When the player does not exist yet, registration waits for it, and is skipped if the
		// fragment has been detached by then.
		if (mApp.player() != null) {
			mApp.player().observable.addObserver(this);
		} else {
			mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
				@Override
				public void onReady(Player player) {
					if (!isDetached()) {
						player.observable.addObserver(SuggestedFeedFragment.this);
					}
				}
			});
		}
	}

	@Override
	protected void stopObservations() {
		if (mApp.player() != null) {
			mApp.player().observable.deleteObserver(this);
		} else {
			// Removal also waits for the player, but unlike registration it runs even if the
			// fragment has been detached.
			mApp.getPlayer(new PlayerApplication.OnPlayerReady() {
				@Override
				public void onReady(Player player) {
					player.observable.deleteObserver(SuggestedFeedFragment.this);
				}
			});
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		// A change in the following count rechecks whether finished can be unlocked.
		if (data instanceof Feed.FollowingFansCountChangedEvent) {
			final Button footerFinishedButton = (Button) mSuggestedFooterView.findViewById(R.id.first_time_experience_finished_btn);
			footerFinishedButton.setEnabled(getFeedModel().followingFansCount > 0 || mApp.fans().anyFollowed()); // Unlock as soon as the user follows a single fan
		}
	}
}
