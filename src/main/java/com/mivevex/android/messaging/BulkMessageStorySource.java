/*
 * Supplies a band's bulk messages as stories through a promise-based StorySource, keeping one
 * cached list in mStories and publishing load results as events on a per-band observable. The head
 * page is requested with a null token and filtered through the dismissed-stories filter; older
 * pages are requested with the token of the last cached story and appended. mHeadPromise and
 * mOlderPromise are non-null only while a request is in flight, so repeated calls join the pending
 * request. fetchOlderStories needs a finished head load first.
 */
package com.mivevex.android.messaging;

import android.support.annotation.NonNull;

import com.mivevex.android.home.event.OlderStoriesReceivedEvent;
import com.mivevex.android.home.event.StoriesUpdatedEvent;
import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.messaging.event.BulkMessageLoadFailedEvent;
import com.mivevex.android.messaging.event.BulkMessagesLoadedEvent;
import com.mivevex.android.messaging.model.DismissedStoriesFilter;
import com.mivevex.android.messaging.util.BulkMessageUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

class BulkMessageStorySource implements StorySource {
	private final long mBandId;
	private final long mBandImageId;
	private final String mBandName;
	private final WeakObservable mObservable;
	private final MessageController mController;
	private final DismissedStoriesFilter mDismissedStoriesFilter;

	/**
	 * Cleared by the request's always listener, so a non-null value means a head request is still
	 * pending.
	 */
	private Promise<List<Story>> mHeadPromise;
	private Promise<List<Story>> mOlderPromise;

	/**
	 * Null until the first head load finishes; set to an empty list when that load fails.
	 */
	private List<Story> mStories;
	private boolean mErrorOnHeadLoad;

	BulkMessageStorySource(long bandId, long bandImageId, String bandName, @NonNull final MessageController controller) {
		mBandId = bandId;
		mBandImageId = bandImageId;
		mBandName = bandName;
		mObservable = new WeakObservable("bulk-messages-" + bandId);
		mController = controller;
		mDismissedStoriesFilter = new DismissedStoriesFilter(controller);
	}

	private void loadHead() {
		// A null token asks for the newest messages; the promise kept is the end of the chain, so
		// callers see the filtered list.
		mHeadPromise = mController.getBulkMessages(mBandId, null, mBandImageId, mBandName)
				.always(new Promise.MainThreadAlwaysListener() {
					@Override
					public void onFinishedMain() {
						mHeadPromise = null;
					}
				})
				.transform(new Promise.ResultTransformer<List<Story>, List<Story>>() {
					@Override
					public List<Story> transform(List<Story> data) {
						return BulkMessageUtils.filter(data, mDismissedStoriesFilter);
					}
				})
				.done(new Promise.MainThreadDoneListener<List<Story>>() {
					@Override
					public void onPromiseDoneMain(List<Story> data) {
						mStories = data;
						mErrorOnHeadLoad = false;
						mObservable.notifyObservers(new BulkMessagesLoadedEvent());
					}
				})
				.error(new Promise.MainThreadErrorListener() {
					@Override
					public void onPromiseErrorMain(String errorMessage, Throwable t) {
						BCLog.dataLog.e(t, "Could not load the head of messages for band", mBandId, ":", errorMessage);
						// An empty list rather than null, together with the flag, lets getStories
						// retry on its next call.
						mStories = Collections.emptyList();
						mErrorOnHeadLoad = true;
						mObservable.notifyObservers(new BulkMessageLoadFailedEvent());
					}
				});
	}

	private void loadOlder() {
		// Paging needs a last story whose token marks where older messages begin.
		if (mStories == null || mStories.isEmpty()) {
			throw new IllegalStateException("Story head has to have been fetched before we can load older stories. Duh.");
		}

		MessageToken lastStoryToken = (MessageToken) mStories.get(mStories.size() - 1).getStoryToken();
		mOlderPromise = mController.getBulkMessages(mBandId, lastStoryToken, mBandImageId, mBandName)
				.done(new Promise.MainThreadDoneListener<List<Story>>() {
					@Override
					public void onPromiseDoneMain(List<Story> data) {
						// Appends in place, so the cached list grows oldest-last and the next page
						// starts after the new tail.
						mStories.addAll(data);
						mObservable.notifyObservers(new OlderStoriesReceivedEvent());
					}
				})
				.error(new Promise.MainThreadErrorListener() {
					@Override
					public void onPromiseErrorMain(String errorMessage, Throwable t) {
						BCLog.dataLog.e(t, "Could not load more messages for band", mBandId, ":", errorMessage);
					}
				})
				.always(new Promise.MainThreadAlwaysListener() {
					@Override
					public void onFinishedMain() {
						mOlderPromise = null;
					}
				});
	}

	@Override
	public Observable getEventTarget() {
		return mObservable;
	}

	@Override
	public Promise<List<Story>> getStories() {
		Promise<List<Story>> promise;
		// A failed head load counts as not loaded, so the next call starts a fresh request instead
		// of returning the empty list.
		if (mStories == null || mErrorOnHeadLoad) {
			if (mHeadPromise == null) {
				loadHead();
			}
			promise = mHeadPromise;
		} else {
			// Filters the cache again before answering, so messages dismissed since the last load
			// drop out without a network call.
			mStories = BulkMessageUtils.filter(mStories, mDismissedStoriesFilter);
			promise = new Promise<List<Story>>().resolve(mStories);
		}
		return promise;
	}

	@Override
	public void storyHasBeenSeen(Story story) {
		if (story.hasAckWhenSeenFlag()) {
			// Only stories flagged for acknowledgement are reported to the controller.
			mController.markMessageSeen(story.getStoryToken());
		}
	}

	@Override
	public Promise<Void> updateStories() {
		// Reloads the head even when stories are cached, joining any request already pending.
		if (mHeadPromise == null) {
			loadHead();
		}
		return mHeadPromise.transform(new Promise.ResultTransformer<List<Story>, Void>() {
			@Override
			public Void transform(List<Story> data) {
				return null;
			}
		}).done(new Promise.MainThreadDoneListener<Void>() {
			@Override
			public void onPromiseDoneMain(Void data) {
				// Fires after loadHead's own loaded event, so observers get both on success.
				mObservable.notifyObservers(new StoriesUpdatedEvent());
			}
		});
	}

	@Override
	public Promise<Integer> fetchOlderStories() {
		Promise<Integer> olderStoriesPromise;
		// A second call while a page is loading gets the same page's count instead of a duplicate
		// request.
		if (mOlderPromise != null) {
			olderStoriesPromise =
					mOlderPromise.transform(new Promise.ResultTransformer<List<Story>, Integer>() {
						@Override
						public Integer transform(List<Story> data) {
							return data.size();
						}
					});
		} else if (mStories == null) {
			throw new UnsupportedOperationException("hmm");
		} else if (mStories.isEmpty()) {
			// There will be nothing to load then.
			olderStoriesPromise = new Promise<Integer>().resolve(0);
		} else {
			loadOlder();
			// Resolves to the number of stories in the page, for example 20 when the server
			// returns twenty older messages.
			olderStoriesPromise = mOlderPromise.transform(new Promise.ResultTransformer<List<Story>, Integer>() {
				@Override
				public Integer transform(List<Story> data) {
					return data.size();
				}
			});
		}
		return olderStoriesPromise;
	}

	@Override
	public Promise<List<Story>> removeStory(Token token) {
		Promise<List<Story>> removePromise;
		// Before any load there is nothing to remove, and the cache stays null.
		if (mStories == null) {
			removePromise = new Promise<List<Story>>().resolve(Collections.<Story>emptyList());
		} else {
			List<Story> newStories = new ArrayList<Story>(mStories.size());
			for (Story story : mStories) {
				// Every story with an equal token is dropped, so duplicates all go; a fresh list
				// replaces the cache.
				if (!story.getStoryToken().equals(token)) {
					newStories.add(story);
				}
			}
			mStories = newStories;
			removePromise = new Promise<List<Story>>().resolve(newStories);
		}
		return removePromise;
	}

	public boolean isLoading() {
		// True only for a pending head load with nothing yet to show; a refresh over cached
		// stories reports false.
		return (mStories == null || mStories.isEmpty()) && mHeadPromise != null;
	}
}
