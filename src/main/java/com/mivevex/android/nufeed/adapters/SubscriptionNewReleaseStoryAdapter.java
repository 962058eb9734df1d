/*
 * Turns one new-release feed story into a short list of rows: a header, an optional subscription
 * message, art, details, then rows for comments. updateCount works out the position of each row
 * kind and the total count from the story and the comments loaded so far. getItemViewType maps a
 * position back to a row kind, and getView hands it to a render method for that kind. Comments
 * come from the application's comments controller, either fetched in pages by fetchComments or
 * pushed through the comment event listener; every change runs updateCount before
 * notifyDataSetChanged. The constructor registers the listener, and destroy must be called to
 * remove it.
 */
package com.mivevex.android.nufeed.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.CommentsController;
import com.mivevex.android.model.feed.FeedStoryComment;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.model.feed.NewReleaseFeedStory;
import com.mivevex.android.nufeed.views.AdapterViewTypes;
import com.mivevex.android.nufeed.views.BubbleHeaderViewHolder;
import com.mivevex.android.nufeed.views.CommentHolder;
import com.mivevex.android.nufeed.views.CommentsFooterHolder;
import com.mivevex.android.nufeed.views.SubscriptionMessageTextHolder;
import com.mivevex.android.nufeed.views.TalreviaArtHolder;
import com.mivevex.android.nufeed.views.TalreviaDetailsHolder;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.list.AdapterItem;
import com.mivevex.android.widget.list.AdapterItemAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for 'New Release' subscription feed stories.
 */
public class SubscriptionNewReleaseStoryAdapter extends AdapterItemAdapter implements CommentsController.CommentEventListener, CommentStoryAdapter {

	/**
	 * Row kinds this adapter can produce. getViewTypeCount sizes its type range from the largest
	 * of these ids.
	 */
	private static final ArrayList<Integer> sViewTypes = new ArrayList<>();
	static {
		sViewTypes.add(AdapterViewTypes.BUBBLE_HEADER_VIEW);
		sViewTypes.add(AdapterViewTypes.MESSAGE_CONTENTS_VIEW);
		sViewTypes.add(AdapterViewTypes.TALREVIA_ART);
		sViewTypes.add(AdapterViewTypes.TALREVIA_DETAILS_VIEW);
		sViewTypes.add(AdapterViewTypes.COMMENTS_FOOTER);
		sViewTypes.add(AdapterViewTypes.COMMENTS_EXPANDER);
		sViewTypes.add(AdapterViewTypes.COMMENTS_PROGRESS);
		sViewTypes.add(AdapterViewTypes.COMMENT);
	}

	/**
	 * Position of each row kind in the list, or -1 when that row is absent. Only updateCount sets
	 * them, and -1 never equals a real position, so getItemViewType skips absent rows.
	 */
	private int mHeaderIndex          = -1;
	private int mMessageIndex         = -1;
	private int mArtIndex             = -1;
	private int mDetailsIndex         = -1;
	private int mCommentsFooterIndex  = -1;
	private int mCommentsExpanderIndex= -1;
	private int mCommentsProgressIndex= -1;
	/**
	 * Inclusive range of comment rows. Position minus the start gives the index into
	 * mVisibleComments; both stay -1 when no comments are shown.
	 */
	private int mCommentsStartIndex   = -1;
	private int mCommentsEndIndex     = -1;
	/**
	 * Tells each CommentHolder whether the expander row sits above the comments.
	 */
	private boolean mShowingExpander;

	private int mCount;
	private final NewReleaseFeedStory mStory;
	private final PlayerApplication mApp;
	/**
	 * Fetched pages are put in front and posted comments at the end. The comment at index 0 is the
	 * anchor for the next fetch.
	 */
	private List<FeedStoryComment> mVisibleComments;
	private Runnable mOnCommentsReady;
	private Runnable mOnPreviousCommentsLoading;
	/**
	 * Solo view leaves out the comments footer, may show a progress row, changes the details
	 * background and starts a fetch at construction.
	 */
	private final boolean mIsForSoloView;

	private boolean mInitialCommentsLoaded = false; // stays false until the first fetch finishes, so the loading indicator can appear
	/**
	 * True while a fetch is in flight, so a second expander click does not start another request.
	 */
	private boolean mLoadingComments = false;

	public SubscriptionNewReleaseStoryAdapter(Context applicationContext, @NonNull AdapterItem item, boolean isForSoloView) {
		super(applicationContext, item);
		mStory = (NewReleaseFeedStory) item;
		mApp = (PlayerApplication)applicationContext.getApplicationContext();
		mIsForSoloView = isForSoloView;
		mVisibleComments = new ArrayList<>();
		// The count is computed before the listener is registered, so the adapter reports a valid
		// size from the start.
		updateCount();
		mApp.comments().addOnCommentEventListener(this);

		// Only solo view fetches on its own. Otherwise fetching waits for a caller of
		// fetchComments, because the expander only shows after a first load.
		if (isForSoloView)
		{
			fetchComments();
		}

	}

	public SubscriptionNewReleaseStoryAdapter(Context applicationContext, @NonNull AdapterItem item) {
		this(applicationContext, item, false);
	}


	/**
	 * Example in solo view with a message, five comments on the story and two loaded: header 0,
	 * message 1, art 2, details 3, expander 4, comments 5 to 6, count 7. Before the first load,
	 * the same story gives header 0, message 1, art 2, details 3, progress 4, count 5.
	 */
	public void updateCount()
	{
		mHeaderIndex = -1;
		mMessageIndex = -1;
		mArtIndex = -1;
		mDetailsIndex = -1;
		mCommentsFooterIndex = -1;
		mCommentsExpanderIndex = -1;
		mCommentsProgressIndex = -1;
		mCommentsStartIndex = -1;
		mCommentsEndIndex = -1;

		// Rows are numbered in a fixed order, each taking the next free position from lastIndex.
		int lastIndex = 0;
		mHeaderIndex = lastIndex++;
		if (mStory.getSubscriptionMessage() != null && !mStory.getSubscriptionMessage().isEmpty())
		{
			mMessageIndex = lastIndex++;
		}
		mArtIndex = lastIndex++;
		mDetailsIndex = lastIndex++;
		if (Constants.SUBSCRIPTION_COMMENTS && !mIsForSoloView)
		{
			mCommentsFooterIndex = lastIndex++;
		}
		// Once a load has finished, the expander appears while the story reports more comments
		// than are loaded.
		if (mInitialCommentsLoaded && mStory.getCommentsCount() > 0)
		{
			if (mStory.getCommentsCount() > mVisibleComments.size())
			{
				mCommentsExpanderIndex = lastIndex++;
				mShowingExpander = true;
			}
			else
			{
				mShowingExpander = false;
			}

			if (mVisibleComments.size() > 0)
			{
				mCommentsStartIndex = lastIndex;
				mCommentsEndIndex = mCommentsStartIndex + mVisibleComments.size() - 1;
				lastIndex = mCommentsEndIndex + 1;
			}
		}
		else if (Constants.SUBSCRIPTION_COMMENTS && mIsForSoloView && mStory.getCommentsCount() > 0)
		{
			// always show a loading indicator until the comments are loaded, must also check if there are comments at all.
			mCommentsProgressIndex = lastIndex++;
		}

		// The count is the next free position, which is the number of rows assigned.
		mCount = lastIndex;
	}

	@Override
	public int getCommentCountIndex() {
		// Outside solo view this returns 0. In solo view it returns the expander position when
		// that is above 0, and otherwise the progress position, which is -1 when there is no
		// progress row.
		return (!mIsForSoloView ? 0 : mCommentsExpanderIndex > 0  ? mCommentsExpanderIndex : mCommentsProgressIndex);
	}

	public static Collection<Integer> getViewTypes() { return sViewTypes; }
	@Override
	public int getViewTypeCount() {
		// View types must lie in 0 to count-1, so the count is the largest id plus one.
		return Collections.max(sViewTypes) + 1;
	}

	@Override
	public int getCount() { return mCount; }

	@Override
	public Object getItem(int position) { return mStory; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position that matches no row gives -1, falls through the switch and returns null.
		int viewType = getItemViewType(position);
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType) {
			case AdapterViewTypes.BUBBLE_HEADER_VIEW:
				view = renderHeaderView(inflater, convertView, parent);
				break;
			case AdapterViewTypes.MESSAGE_CONTENTS_VIEW:
				view = renderMessageView(inflater, convertView, parent);
				break;
			case AdapterViewTypes.TALREVIA_ART:
				view = renderTalreviaArt(inflater, convertView, parent);
				break;
			case AdapterViewTypes.TALREVIA_DETAILS_VIEW:
				view = renderDetailsView(inflater, convertView, parent);
				break;
			case AdapterViewTypes.COMMENTS_FOOTER:
				view = renderCommentsFooter(inflater, convertView, parent);
				break;
			case AdapterViewTypes.COMMENTS_EXPANDER:
				view = renderCommentExpander(inflater, convertView, parent);
				break;
			case AdapterViewTypes.COMMENTS_PROGRESS:
				view = renderCommentProgress(inflater, convertView, parent);
				break;
			case AdapterViewTypes.COMMENT:
				// Turns the list position into an index into mVisibleComments.
				view = renderComment(inflater, convertView, parent, position - mCommentsStartIndex);
				break;
		}

		return view;
	}

	private View renderComment(LayoutInflater inflater, View convertView, ViewGroup parent, int commentIndex)
	{
		CommentHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_comment, parent, false);

			holder = new CommentHolder(convertView);

			convertView.setTag(holder);
		}
		else
		{
			holder = (CommentHolder) convertView.getTag();
		}
		boolean isBand = false;
		// A comment is marked as band when band data exists and the subscription service id equals
		// the story's service id.
		if (mApp.subscriptions().getBandData() != null && mApp.subscriptions().getService().getServiceId() == mStory.getServiceId()) {
			isBand = true;
		}

		// The holder also gets the comment's index, the total and the expander flag.
		holder.setComment(mStory, mVisibleComments.get(commentIndex), commentIndex, mVisibleComments.size(), mShowingExpander, isBand);
		return convertView;
	}

	private View renderCommentProgress(LayoutInflater inflater, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_comment_progress, parent, false);
		}

		// The middle shadow is used when comment rows already follow, and the plain footer shadow
		// otherwise.
		convertView.findViewById(R.id.background).setBackgroundResource( (mVisibleComments.size() > 0 ? R.drawable.shadow_footer_middle : R.drawable.shadow_footer ) );

		return convertView;
	}

	private View renderCommentExpander(LayoutInflater inflater, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_comments_count_expander, parent, false);
		}

		parent.getContext().getResources();

		Button expando = (Button)convertView.findViewById(R.id.expander_button);
		// The button shows only after a first load and while comments remain unloaded. A click
		// fetches another page unless one is already loading.
		if (mStory.getCommentsCount() > mVisibleComments.size() && mInitialCommentsLoaded)
		{
			expando.setVisibility(View.VISIBLE);
			expando.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if (!mLoadingComments) {
						fetchComments();
					}
				}
			});
		}
		else
		{
			expando.setVisibility(View.GONE);
		}

		return convertView;
	}
	private View renderCommentsFooter(LayoutInflater inflater, View convertView, ViewGroup parent) {

		// Each row kind inflates its own layout and stores its own holder in the tag, so a
		// recycled view of that kind always carries the matching holder. setStory rebinds it on
		// every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_comments_footer, parent, false);

			CommentsFooterHolder holder = new CommentsFooterHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			CommentsFooterHolder holder = (CommentsFooterHolder) convertView.getTag();
			holder.setStory(mStory);
		}

		return convertView;
	}

	private View renderHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_story_bubble_header_view, parent, false);

			BubbleHeaderViewHolder holder = new BubbleHeaderViewHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			BubbleHeaderViewHolder holder = (BubbleHeaderViewHolder) convertView.getTag();
			holder.setStory(mStory);
		}

		return convertView;
	}

	private View renderMessageView(LayoutInflater inflater, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_subscripition_message_text_view, parent, false);

			SubscriptionMessageTextHolder holder = new SubscriptionMessageTextHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			SubscriptionMessageTextHolder holder = (SubscriptionMessageTextHolder) convertView.getTag();
			holder.setStory(mStory);
		}

		return convertView;
	}

	private View renderTalreviaArt(LayoutInflater inflater, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_talrevia_art_view, parent, false);

			TalreviaArtHolder holder = new TalreviaArtHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			TalreviaArtHolder holder = (TalreviaArtHolder) convertView.getTag();
			holder.setStory(mStory);
		}

		return convertView;
	}

	private View renderDetailsView(LayoutInflater inflater, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_talrevia_details_view, parent, false);

			TalreviaDetailsHolder holder = new TalreviaDetailsHolder(convertView, mStory);
			holder.setStory(mStory);
			convertView.setTag(holder);
		}
		else {
			TalreviaDetailsHolder holder = (TalreviaDetailsHolder) convertView.getTag();
			holder.setStory(mStory);
		}
		// always render in the correct background color based on number of comments
		if (mIsForSoloView) {
			TalreviaDetailsHolder fTalreviaHolder = (TalreviaDetailsHolder) convertView.getTag();
			int newResource = (mVisibleComments.size() == 0 && mInitialCommentsLoaded ? R.drawable.shadow_bottom : R.drawable.shadow_middle);
			fTalreviaHolder.setBackgroundResource(newResource);

		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions are checked in order against each stored position. Absent rows hold -1 and
		// never match, and a -1 to -1 comment range excludes every position of 0 or more.
		return (position == mHeaderIndex ? AdapterViewTypes.BUBBLE_HEADER_VIEW :
				position == mMessageIndex ? AdapterViewTypes.MESSAGE_CONTENTS_VIEW :
						position == mArtIndex ? AdapterViewTypes.TALREVIA_ART :
								position == mDetailsIndex ? AdapterViewTypes.TALREVIA_DETAILS_VIEW :
										position == mCommentsFooterIndex ? AdapterViewTypes.COMMENTS_FOOTER :
											position == mCommentsExpanderIndex ? AdapterViewTypes.COMMENTS_EXPANDER :
											position == mCommentsProgressIndex ? AdapterViewTypes.COMMENTS_PROGRESS :
										(position >= mCommentsStartIndex && position <= mCommentsEndIndex ? AdapterViewTypes.COMMENT : -1) );
	}

	/**
	 * Fetch comments for this story
	 */
	public void fetchComments()
	{
		Promise<List<FeedStoryComment>> promise = null;

		// With comments already shown, the request is anchored on the first visible comment's id.
		// Without any, it fetches the first page.
		if (mVisibleComments.size() > 0) {

			promise = mApp.comments().getComments(mStory,  mVisibleComments.get(0).getId());
		}
		else {
			promise = mApp.comments().getComments(mStory);
		}

		// The flag and the loading callback are set before any result arrives.
		mLoadingComments = true;

		if (mOnPreviousCommentsLoading != null)
		{
			mOnPreviousCommentsLoading.run();
		}
		promise.addSuccessListener(new Promise.MainThreadSuccessListener<List<FeedStoryComment>>() {
			@Override
			public void onSuccessOnMainThread(List<FeedStoryComment> data) {
				// This runs on the main thread. Setting the loaded flag lets updateCount replace
				// the progress row with the expander or the comments.
				mInitialCommentsLoaded = true;
				mLoadingComments = false;
				// The page goes in front of the existing comments, keeping index 0 as the next
				// anchor.
				mVisibleComments.addAll(0, data);

				updateCount();
				notifyDataSetChanged();

				if (mOnCommentsReady != null)
				{
					mOnCommentsReady.run();
				}
			}
		}).addFailureListener(new Promise.MainThreadFailureListener() {
			@Override
			public void onFailureOnMainThread(String message, Throwable err) {
				// A failure also counts as a finished load, so the progress row goes away. With
				// comments still unloaded the expander appears, and clicking it tries again.
				mInitialCommentsLoaded = true;
				mLoadingComments = false;
				Toast toast = Toast.makeText(mApp, R.string.comments_load_error, Toast.LENGTH_LONG);
				toast.show();
				BCLog.e(message, err);

				updateCount();
				notifyDataSetChanged();
			}

		});
	}

	@Override
	public void setOnCommentsReadyListener(Runnable onCommentsReady)
	{
		mOnCommentsReady = onCommentsReady;
	}


	@Override
	public void setOnPreviousCommentsLoadingListener(Runnable onPreviousCommentsLoading)
	{
		mOnPreviousCommentsLoading = onPreviousCommentsLoading;
	}

	@Override
	public void destroy() {
		// Without this call the comments controller keeps a reference to this adapter and keeps
		// sending it events.
		mApp.comments().removeOnCommentEventListener(this);
	}


	@Override
	public void onCommentPosted(ICommentWorthyFeedStory story, FeedStoryComment comment) {

		// The check is by identity, so only events for this exact story instance change the list.
		if (story == mStory)
		{
			mVisibleComments.add(comment);
			updateCount();
			notifyDataSetChanged();
		}
	}

	@Override
	public void onCommentDeleted(ICommentWorthyFeedStory story, FeedStoryComment comment) {
		if (story == mStory)
		{
			// Removal relies on FeedStoryComment equality. A comment not in the list leaves it
			// unchanged, but the count is still recomputed.
			mVisibleComments.remove(comment);
			updateCount();
			notifyDataSetChanged();
		}
	}
}
