/*
 * Lists one story and its comments in a ListView, through an adapter that the subclass supplies.
 * setStory can arrive before or after the view exists. It always saves the story and the scroll
 * flag, but builds the adapter only once the list exists, and onCreateView replays it otherwise.
 * When comments are ready, the list can jump to the comment count row and then switch to
 * always-scroll transcript mode. Loading older comments turns transcript mode off and skips that
 * jump once.
 */
package com.mivevex.android.nufeed;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.nufeed.adapters.CommentStoryAdapter;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

/**
 * Base fragment showing a commentable feed story.
 */
public abstract class StoryFragment extends Fragment  {
	protected TellaTo mApp;

	protected abstract int getFragmentLayout();

	/**
	 * setStory casts the result to CommentStoryAdapter, so implementations must return one.
	 */
	protected abstract AdapterItemAdapter getAdapter(Context context, AdapterItem story);

	protected View mContentView;
	protected View mFooter;
	protected AdapterItemAdapter mAdapter;
	protected ListView mListView;
	protected ICommentWorthyFeedStory mStory;

	/*
	this flag is used to prevent issues related to scrolling behavior. when loading a list view,
	scrolling to the comments should be done only when the older comments are not being loaded.
	*/
	private boolean mLoadingOlder;

	private boolean mScrollToComments;

	protected int getListViewId() {
		return R.id.list_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mApp = (TellaTo) inflater.getContext().getApplicationContext();

		mContentView = inflater.inflate(getFragmentLayout(), container, false);

		mListView = (ListView) mContentView.findViewById(getListViewId());

		mFooter = new View(inflater.getContext());
		mListView.addFooterView(mFooter);

		if (mStory != null) {
			setStory(mStory, mScrollToComments);
		}

		return mContentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the adapter when the fragment is destroyed.
		if (mAdapter != null) {
			mAdapter.destroy();
		}
	}

	public void setStory(ICommentWorthyFeedStory story, final boolean scrollToComments) {
		mStory = story;
		mScrollToComments = scrollToComments;
		if (mListView != null) {
			// On each repeat call, the previous adapter is destroyed before it is replaced.
			if (mAdapter != null) {
				mAdapter.destroy();
			}
			mAdapter = getAdapter(getActivity(), (AdapterItem) mStory);
			CommentStoryAdapter adapter = (CommentStoryAdapter) mAdapter;
			adapter.setOnCommentsReadyListener(new Runnable() {
				@Override
				public void run() {
					// The jump is skipped while older comments are loading. mLoadingOlder is
					// cleared at the end, so the next ready event can scroll again.
					if (scrollToComments && ! mLoadingOlder) {
						mListView.setSelection(((CommentStoryAdapter)mAdapter).getCommentCountIndex());
					}
					// Always-scroll starts 1000 ms after the comments are ready, so the initial
					// jump is not overridden by transcript scrolling.
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						}
					}, 1000);
					mLoadingOlder = false;
				}
			});
			adapter.setOnPreviousCommentsLoadingListener(new Runnable() {
				@Override
				public void run() {
					// Stops the list from jumping to the bottom while older comments are inserted
					// above.
					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					mLoadingOlder = true;
				}
			});
			mListView.setAdapter(mAdapter);
		}
	}

	public void handleCommenterFocused() {
		//The default implementation does nothing
	}
}
