/*
 * Loads one bulk message's details and comments through MessageController and shows them as a flat
 * list of rows: header, optional text, image, video and release rows, an older-comments loader,
 * the comments, a new-comments loader and a footer. Every data change goes through updateData,
 * which rebuilds the position table with calculatePositions and either redraws everything (first
 * load) or lets DiffUtil dispatch changes through DiffCallback. The constructor calls refresh at
 * once. Once refresh succeeds, PollingRunnable polls the count of newer comments on the main
 * looper with back-off. loadMoreComments prepends older pages, and deleteComment and
 * addCommentAfterSuccess edit copies of the comment list.
 */
package com.mivevex.android.messaging;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.messaging.view.bulkdetail.BulkMessageCommentHolder;
import com.mivevex.android.messaging.view.bulkdetail.CommentLoaderHolder;
import com.mivevex.android.messaging.view.bulkdetail.FooterHolder;
import com.mivevex.android.messaging.view.bulkdetail.HeaderHolder;
import com.mivevex.android.messaging.view.bulkdetail.ImageHolder;
import com.mivevex.android.messaging.view.bulkdetail.MessageDetailHolder;
import com.mivevex.android.messaging.view.bulkdetail.NewCommentsLoaderHolder;
import com.mivevex.android.messaging.view.bulkdetail.ReleaseArtHolder;
import com.mivevex.android.messaging.view.bulkdetail.ReleaseTitleHolder;
import com.mivevex.android.messaging.view.bulkdetail.TextHolder;
import com.mivevex.android.messaging.view.bulkdetail.VideoHolder;
import com.mivevex.android.messaging.view.bulkdetail.ViewReleaseHolder;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Promise.MainThreadCompletionListener;
import com.mivevex.android.util.Promise.MainThreadSuccessListener;
import com.mivevex.android.util.Promise.MainThreadFailureListener;
import com.mivevex.android.util.Promise.Transformer;
import com.mivevex.tellato.messaging.data.Comment;
import com.mivevex.tellato.messaging.data.MessageDetails;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BulkMessageDetailAdapter extends RecyclerView.Adapter<MessageDetailHolder> {
	private final MessageController mController;
	private final long mBandId;
	private final String mBandName;
	private final long mBandImageId;
	private final MessageToken mToken;

	/**
	 * Maps each adapter position to its row description. getItemCount, getItemViewType, getItemId
	 * and onBindViewHolder all read it, and updateData replaces it. Until the first successful
	 * load it is empty, so the list shows no rows.
	 */
	private SparseArray<PositionDetails> mViewTypes;
	private MessageDetails mDetails;
	/**
	 * Ordered oldest to newest. It starts as an empty list, so the first updateData call falls
	 * back to a full redraw only because mDetails is still null.
	 */
	private List<Comment> mComments = new LinkedList<>();
	/**
	 * Comment count from the latest poll. Any value above zero adds the new-comments loader row.
	 */
	private int mNewCommentCount;
	/**
	 * Created on the first bind with the band values, then reused for every bind with only the
	 * per-bind fields replaced.
	 */
	private MessageDetailHolder.BindInfo.Builder mBindInfoBuilder;

	private OnInitialLoadListener mOnInitialLoadListener;
	/**
	 * Non-null while a refresh is in flight. It de-duplicates refresh calls and also blocks
	 * loadMoreComments.
	 */
	private Promise<MessageDetails> mInitialLoadPromise;
	private Promise<Pair<Boolean, List<Comment>>> mMoreCommentsPromise;

	private Handler mPollingHandler;
	private final PollingRunnable mPoller;
	/**
	 * Read by PollingRunnable before each poll and each reschedule, so clearing it stops the loop
	 * even if a post is already queued.
	 */
	private boolean mShouldPoll;

	BulkMessageDetailAdapter(MessageController controller, long bandId, String bandName, long bandImageId, @NonNull MessageToken token) {
		mController = controller;
		mBandId = bandId;
		mBandName = bandName;
		mBandImageId = bandImageId;
		mToken = token;

		mViewTypes = new SparseArray<>(30);
		mPollingHandler = new Handler(Looper.getMainLooper());
		mPoller = new PollingRunnable(this);

		// Ids come from getItemId: comment hash codes, or row view types.
		setHasStableIds(true);
		// Starts loading immediately, so callers can attach an OnInitialLoadListener before the
		// request completes.
		refresh();
	}

	long getBandId() {
		return mBandId;
	}

	@NonNull MessageToken getToken() {
		return mToken;
	}

	/**
	 * Load the initial message data. Once this data has been loaded
	 * the data will be polled for new comments.
	 */
	@MainThread
	public Promise<MessageDetails> refresh() {
		//don't issue a second request
		if (mInitialLoadPromise != null) { return mInitialLoadPromise; }

		//pause the new comment checks since we're explicitly refreshing here
		pausePolling();
		// Polling is paused before this request starts. It is resumed only in the success
		// listener, so after a failed refresh no polling happens until something calls
		// resumePolling.
		mInitialLoadPromise = mController.getBulkMessageDetails(mToken)
			.then(new Promise.Chainer<MessageDetails, MessageDetails>() {
				//if comments were returned with the details, then pass along the data.
				//However, if they were not, we'll do a special request for the comments.
				@Override
				public Promise<MessageDetails> chain(final MessageDetails data) {
					// When the details carry no comment head, the comments are fetched with a null
					// cursor. The pair's Boolean is negated before it reaches setComments,
					// matching loadMoreComments, where true means more pages remain.
					return data.getCommentsHead() != null && !data.getCommentsHead().isEmpty()
						? new Promise<MessageDetails>().resolve(data)
						: mController.getNewComments((MessageToken) data.getToken(), null).map(new Transformer<Pair<Boolean, List<Comment>>, MessageDetails>() {
						@Override public MessageDetails transform(Pair<Boolean, List<Comment>> comments) {
							return data.setComments(!comments.first, comments.second);
						}
					});

				}
			}).addSuccessListener(new MainThreadSuccessListener<MessageDetails>() {
				@Override public void onSuccessOnMainThread(MessageDetails data) {
					// Copied into a new ArrayList so the adapter's list is separate from the one
					// held by the details object.
					List<Comment> head = new ArrayList<>(data.getCommentsHead());
					// A fresh load has no pending new comments, so the count restarts at 0.
					updateData(data, head, 0);
					resumePolling();
				}
			}).addFailureListener(new MainThreadFailureListener() {
				@Override public void onFailureOnMainThread(String message, Throwable err) {
					BCLog.UI_LOG.errorException(err, "Could not load message details for token:", mToken);
					Toast.makeText(PlayerApplication.getInstance(), R.string.error_message_details, Toast.LENGTH_LONG).show();
				}
			}).addCompletionListener(new MainThreadCompletionListener() {
				@Override public void runOnMainThread() {
					// Cleared in the completion listener, which runs after either success or
					// failure, so a later refresh or loadMoreComments call is no longer blocked.
					mInitialLoadPromise = null;
					// The listener fires at most once, then is dropped, so later refreshes do not
					// notify it again.
					if (mOnInitialLoadListener != null) {
						mOnInitialLoadListener.onInitialDataLoaded(BulkMessageDetailAdapter.this);
						mOnInitialLoadListener = null;
					}
				}
			});
		return mInitialLoadPromise;
	}

	public boolean isRefreshing() {
		return mInitialLoadPromise != null;
	}

	/**
	 * Trigger a load for the next page of comments
	 * <b>Assumption:</b> mComments are given oldest comment to newest comment
	 */
	@MainThread
	public void loadMoreComments() {
		// Rejects the call while a refresh or another page load is running, and once the details
		// report that every comment is loaded.
		if (mInitialLoadPromise != null || mMoreCommentsPromise != null || mDetails.haveAllCommentsBeenLoaded()) { return; }

		// The list is oldest first, so index 0 holds the oldest comment, and its token is the
		// paging cursor.
		final CommentToken olderThan = mComments.get(0).getToken();
		mMoreCommentsPromise = mController.getMoreComments(mToken, olderThan)
			.addSuccessListener(new MainThreadSuccessListener<Pair<Boolean, List<Comment>>>() {
				@Override public void onSuccessOnMainThread(Pair<Boolean, List<Comment>> data) {
					// For example, 10 shown comments and a page of 20 older ones give a 30-item
					// list, with the new page at indices 0 to 19.
					List<Comment> mergedComments = new ArrayList<>(data.second.size() + mComments.size());
					//the loaded comments are older than mComments, so prepend them
					mergedComments.addAll(data.second);
					mergedComments.addAll(mComments);  //will copy the references
					// A true flag means more pages remain, so the details are kept. A false flag
					// swaps in allCommentsLoaded(), which drops the older-comments loader row from
					// the layout.
					updateData(data.first
						? mDetails : mDetails.allCommentsLoaded(), mergedComments, mNewCommentCount);
				}})
			.addFailureListener(new MainThreadFailureListener() {
				@Override public void onFailureOnMainThread(String message, Throwable err) {
					BCLog.UI_LOG.errorException(err, "Could not load more comments for message with token:", mToken, "older than comment with token:", olderThan);
					Toast.makeText(PlayerApplication.getInstance(), R.string.error_message_more_comments, Toast.LENGTH_LONG).show();
					// Re-runs updateData with unchanged data. DiffCallback reports loader rows as
					// changed, so the loader row is rebound and leaves its loading state.
					updateData(mDetails, mComments == null ? new ArrayList<Comment>() : mComments, mNewCommentCount);
				}
			})
			.addCompletionListener(new MainThreadCompletionListener() {
				@Override public void runOnMainThread() {
					// Cleared after success or failure so the next page request can start.
					mMoreCommentsPromise = null;
				}
			});
	}

	@MainThread
	public boolean isLoadingMoreComments() {
		return mMoreCommentsPromise != null;
	}

	void setOnInitialLoadListener(OnInitialLoadListener listener) {
		mOnInitialLoadListener = listener;
	}

	@MainThread
	void resumePolling() {
		// Polling only counts once details exist. The post still happens, but the runnable checks
		// this flag.
		mShouldPoll = mDetails != null;
		// Removing first keeps at most one poll pending on the handler.
		mPollingHandler.removeCallbacks(mPoller);
		mPollingHandler.postDelayed(mPoller, PollingRunnable.POLLING_INTERVAL);
	}

	@MainThread
	void pausePolling() {
		mShouldPoll = false;
		mPollingHandler.removeCallbacks(mPoller);
	}

	@MainThread
	private void updateData(MessageDetails details, @NonNull List<Comment> comments, int newCommentCount) {
		boolean skipDiff = false;
		MessageDetails oldDetails = mDetails;
		List<Comment> oldComments = mComments;
		int oldNewCommentCount = mNewCommentCount;
		// First data (no previous details) cannot be diffed, so positions are computed directly
		// and the whole list is redrawn.
		if (oldDetails == null || oldComments == null) {
			skipDiff = true;
			mViewTypes = calculatePositions(details, comments, newCommentCount);
		}

		// The new data is stored before any notify call, so callbacks that DiffUtil or
		// notifyDataSetChanged triggers read the new state.
		mDetails = details;
		mComments = comments;
		mNewCommentCount = newCommentCount;

		if (skipDiff) { notifyDataSetChanged(); }
		else {
			DiffCallback cb = new DiffCallback(oldDetails, details, oldComments, comments, oldNewCommentCount, newCommentCount);
			// The table is swapped to the diff's new layout before dispatch so positions match the
			// changes being announced.
			mViewTypes = cb.getNewViewPositionDetails();
			DiffUtil.calculateDiff(cb).dispatchUpdatesTo(this);
		}
	}

	@Override
	public long getItemId(int position) {
		// Comment rows take the Comment's hashCode as their id. Every other row type appears at
		// most once in calculatePositions, so its view type serves as its id.
		PositionDetails deets = mViewTypes.get(position);
		return deets instanceof CommentPositionDetails
			? mComments.get(((CommentPositionDetails)deets).commentPosition).hashCode()
			: deets.viewType;
	}

	@Override
	public int getItemViewType(int position) {
		return mViewTypes.get(position).viewType;
	}

	@Override
	public MessageDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inf = LayoutInflater.from(parent.getContext());

		MessageDetailHolder holder;
		// Each row type id maps to one holder class and layout. Both loader types inflate the same
		// layout but use different holders.
		if (viewType == R.id.bulk_message_comment_view) {
			holder = new BulkMessageCommentHolder(inf.inflate(R.layout.bulk_message_comment_view, parent, false));
		} else if (viewType == R.id.bulk_message_header) {
			holder = new HeaderHolder(inf.inflate(R.layout.bulk_message_detail_header_view, parent, false));
		} else if (viewType == R.id.bulk_message_text_view) {
			holder = new TextHolder(inf.inflate(R.layout.bulk_message_detail_text_view, parent, false));
		} else if (viewType == R.id.bulk_message_footer) {
			holder = new FooterHolder(inf.inflate(R.layout.bulk_message_detail_footer, parent, false));
		} else if (viewType == R.id.bulk_message_comments_loader) {
			holder = new CommentLoaderHolder(inf.inflate(R.layout.bulk_message_comments_loader_view, parent, false));
		} else if (viewType == R.id.bulk_message_detail_image) {
			holder = new ImageHolder(inf.inflate(R.layout.bulk_message_detail_image, parent, false));
		} else if (viewType == R.id.bulk_message_detail_video) {
			holder = new VideoHolder(inf.inflate(R.layout.bulk_message_detail_video_view, parent, false));
		} else if (viewType == R.id.message_detail_talrevia_art) {
			holder = new ReleaseArtHolder(inf.inflate(R.layout.message_detail_talrevia_art_view, parent, false));
		} else if (viewType == R.id.message_detail_talrevia_title) {
			holder = new ReleaseTitleHolder(inf.inflate(R.layout.message_detail_talrevia_title_view, parent, false));
		} else if (viewType == R.id.message_detail_view_talrevia) {
			holder = new ViewReleaseHolder(inf.inflate(R.layout.message_detail_view_talrevia_view, parent, false));
		} else if (viewType == R.id.bulk_message_new_comments_loader) {
			holder = new NewCommentsLoaderHolder(inf.inflate(R.layout.bulk_message_comments_loader_view, parent, false));
		} else {
			// Any view type not listed here throws, so a new row type in calculatePositions needs
			// a branch here too.
			throw new UnsupportedOperationException("Unknown viewType: " + viewType + " requested.");
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(MessageDetailHolder holder, int position) {
		if (mBindInfoBuilder == null) { mBindInfoBuilder = new MessageDetailHolder.BindInfo.Builder(this, mBandId, mBandName, mBandImageId); }

		PositionDetails details = mViewTypes.get(position);
		// Every bind receives the whole comment list, the details, the new-comment count and this
		// row's description, so holders can look up their own data.
		mBindInfoBuilder
			.comments(mComments)
			.messageDetails(mDetails)
			.newComments(mNewCommentCount)
			.positionDetails(details);

		holder.bind(mBindInfoBuilder.build());
		if (details instanceof CommentPositionDetails) {
			Comment comment = mComments.get(((CommentPositionDetails)details).commentPosition);
			// Binding a comment row asks the controller to mark it seen when it is unseen or
			// flagged for acknowledgement. Because rows can be rebound, this can run more than
			// once for the same comment while those flags hold.
			if (!comment.hasBeenSeen() || comment.hasAckWhenSeenFlag()) { mController.markCommentSeen(comment.getToken()); }
		}
	}

	@Override
	public int getItemCount() {
		// The count always includes at least the header and footer once data is loaded.
		return mViewTypes.size();
	}

	private static SparseArray<PositionDetails> calculatePositions(MessageDetails details, List<Comment> comments, int newComments) {
		// Example: text, an image, more pages to load, 3 comments and 2 new gives header 0, text
		// 1, image 2, loader 3, comments 4 to 6, new-comments loader 7 and footer 8, which is 9
		// rows.
		SparseArray<PositionDetails> result = new SparseArray<>(comments.size() + 10);
		int currentIndex = 0;

		//HEADER VIEW
		result.put(currentIndex, new PositionDetails(currentIndex, R.id.bulk_message_header));
		currentIndex++;

		//MESSAGE TEXT VIEW
		if (!TextUtils.isEmpty(details.getMessage())) {
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.bulk_message_text_view));
			currentIndex++;
		}

		//IMAGE VIEW
		if (details.hasImage()) {
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.bulk_message_detail_image));
			currentIndex++;
		}

		//VIDEO VIEW
		if (details.isVideoStory()) {
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.bulk_message_detail_video));
			currentIndex++;
		}

		//NEW RELEASE BITS
		if (details.isNewRelease()) {
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.message_detail_talrevia_art));
			currentIndex++;
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.message_detail_talrevia_title));
			currentIndex++;
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.message_detail_view_talrevia));
			currentIndex++;
		}

		//MORE COMMENTS BUTTON
		if (!details.haveAllCommentsBeenLoaded()) {
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.bulk_message_comments_loader));
			currentIndex++;
		}

		//COMMENTS
		for (int i=0; i < comments.size(); i++) {
			// Each comment row stores its index into the comment list, not the comment itself, so
			// the table stays valid only with the list it was built from.
			result.put(currentIndex, new CommentPositionDetails(currentIndex, i));
			currentIndex++;
		}

		//NEWCOMMENTS BUTTON
		if (newComments > 0) {
			result.put(currentIndex, new PositionDetails(currentIndex, R.id.bulk_message_new_comments_loader));
			currentIndex++;
		}

		// The footer is always the last row. The index is not advanced because nothing follows it.
		result.put(currentIndex, new PositionDetails(currentIndex, R.id.bulk_message_footer));
		return result;
	}

	public void deleteComment(final Comment comment) {
		// The list changes only after the controller reports success; on failure the comment stays
		// and a toast is shown.
		mController.deleteComment((MessageToken) mDetails.getToken(), comment.getToken())
			.addSuccessListener(new MainThreadSuccessListener<Void>() {
				@Override public void onSuccessOnMainThread(Void data) {
					List<Comment> newComments = new ArrayList<>(mComments);
					// remove(Object) drops the first element equal to the comment, working on a
					// copy so the old list is still available for the diff.
					newComments.remove(comment);
					updateData(mDetails, newComments, mNewCommentCount);
				}
			})
			.addFailureListener(new MainThreadFailureListener() {
				@Override public void onFailureOnMainThread(String message, Throwable err) {
					Toast.makeText(PlayerApplication.getInstance(), R.string.error_delete_comment, Toast.LENGTH_LONG).show();
				}
			});
	}

	@MainThread
	public void addCommentAfterSuccess(Comment comment) {
		// Only the null case is rejected; an empty list is accepted.
		if (mComments == null) { throw new UnsupportedOperationException("Cannot add a comment before initial comments are initialized.."); }

		List<Comment> newComments = new ArrayList<>(mComments.size() + 1);
		newComments.addAll(mComments);  //add references over
		// Appended at the end because the list runs oldest to newest, so the comment lands just
		// before the new-comments loader and the footer.
		newComments.add(comment);
		updateData(mDetails, newComments, mNewCommentCount);
	}

	/**
	 * Called from refresh's completion listener after either success or failure.
	 */
	interface OnInitialLoadListener {
		void onInitialDataLoaded(BulkMessageDetailAdapter self);
	}

	/**
	 * One row in the layout: its adapter position and the resource id used as its view type.
	 */
	public static class PositionDetails {
		private final int adapterPosition;
		private final int viewType;

		PositionDetails(int adapterPosition, @IdRes int viewType) {
			this.adapterPosition = adapterPosition;
			this.viewType = viewType;
		}

		public int getAdapterPosition() { return adapterPosition; }
		public int getViewType() { return viewType; }
	}

	public static class CommentPositionDetails extends PositionDetails {
		/**
		 * Index into the comment list the layout was computed from.
		 */
		private final int commentPosition;

		CommentPositionDetails(int adapterPosition, int commentPosition) {
			super(adapterPosition, R.id.bulk_message_comment_view);
			this.commentPosition = commentPosition;
		}

		public int getCommentPosition() { return commentPosition;}
	}

	@MainThread
	private static class PollingRunnable implements Runnable {
		/**
		 * Polls start 5 seconds apart and back off to at most one minute.
		 */
		private static final long POLLING_INTERVAL = 5 * DateUtils.SECOND_IN_MILLIS;
		private static final long MAX_POLLING_INTERVAL = DateUtils.MINUTE_IN_MILLIS;

		/**
		 * Back-off state kept between runs: the delay last used and the count last seen.
		 */
		private long mLastInterval = POLLING_INTERVAL;
		private int mLastNewItems;

		/**
		 * Held weakly so the runnable queued on the main-looper handler does not keep the adapter
		 * alive.
		 */
		private final WeakReference<BulkMessageDetailAdapter> mAdapter;

		PollingRunnable(BulkMessageDetailAdapter adapter) {
			mAdapter = new WeakReference<>(adapter);
		}

		@Override
		public void run() {
			BulkMessageDetailAdapter adapter = mAdapter.get();
			if (adapter != null && adapter.mShouldPoll) {
				CommentToken newestToken = null;
				if (adapter.mComments != null && !adapter.mComments.isEmpty()) {
					// The list runs oldest to newest, so the last entry is the newest comment. The
					// cursor stays null when there are no comments.
					newestToken = adapter.mComments.get(adapter.mComments.size() - 1).getToken();
				}

				adapter.mController.getNewCommentCount(adapter.mToken, newestToken)
					.addSuccessListener(new MainThreadSuccessListener<Integer>() {
						@Override public void onSuccessOnMainThread(Integer data) {
							BulkMessageDetailAdapter adapter = mAdapter.get();
							if (adapter != null) {
								// Details and comments are unchanged, so the diff only adds,
								// removes or rebinds the new-comments loader row.
								adapter.updateData(adapter.mDetails, adapter.mComments, data);
								reschedule(data);
							}
						}
					})
					.addFailureListener(new MainThreadFailureListener() {
						@Override public void onFailureOnMainThread(String message, Throwable err) {
							BCLog.DATA_LOG.warnException(err, "Could not poll for new comments");
							//don't update UI, reschedule
							reschedule(mLastNewItems);
						}
					});
			}
		}

		private void reschedule(int newItems) {
			BulkMessageDetailAdapter adapter = mAdapter.get();
			long newInterval;
			// An unchanged count doubles the delay, for example 5, 10, 20, 40 seconds, then a
			// 60-second cap. Any change resets it to 5 seconds. Failures pass the last count, so
			// they also back off.
			if (mLastNewItems == newItems) {
				//if our comment count did not change, then back-off the polling interval
				newInterval = Utils.clamp(mLastInterval * 2, 0L, MAX_POLLING_INTERVAL);
			} else {
				//if the comment count changed, then reset to our regular intervals
				newInterval = POLLING_INTERVAL;
			}

			// A new poll is posted only while polling is on, but the interval and count are stored
			// either way.
			if (adapter != null && adapter.mShouldPoll) {
				adapter.mPollingHandler.removeCallbacks(this);
				adapter.mPollingHandler.postDelayed(this, newInterval);
			}

			//update values
			mLastInterval = newInterval;
			// This is the value later runs compare against to choose between back-off and reset.
			mLastNewItems = newItems;
		}
	}

	/**
	 * Compares two layouts built by calculatePositions, one for the old data and one for the new,
	 * so DiffUtil can match rows across them.
	 */
	private static class DiffCallback extends DiffUtil.Callback {

		private final MessageDetails mOldDetails;
		private final MessageDetails mNewDetails;
		private final List<Comment> mOldComments;
		private final List<Comment> mNewComments;
		private SparseArray<PositionDetails> mOldPositionDetails;
		private SparseArray<PositionDetails> mNewPositionDetails;

		DiffCallback(MessageDetails oldDetails, MessageDetails newDetails, List<Comment> oldComments, List<Comment> newComments, int oldNewCommentsCount, int newNewCommentsCount) {
			mOldDetails = oldDetails;
			mNewDetails = newDetails;
			mOldComments = oldComments;
			mNewComments = newComments;
			// Both layouts are built up front; the adapter takes the new one as its position
			// table.
			mOldPositionDetails = BulkMessageDetailAdapter.calculatePositions(oldDetails, oldComments, oldNewCommentsCount);
			mNewPositionDetails = BulkMessageDetailAdapter.calculatePositions(newDetails, newComments, newNewCommentsCount);
		}

		@Override public int getOldListSize() { return mOldPositionDetails.size(); }

		@Override public int getNewListSize() { return mNewPositionDetails.size(); }

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			PositionDetails oldDeets = mOldPositionDetails.get(oldItemPosition);
			PositionDetails newDeets = mNewPositionDetails.get(newItemPosition);

			boolean same;
			if (oldDeets instanceof CommentPositionDetails && newDeets instanceof CommentPositionDetails) {
				Comment oldComment = mOldComments.get(((CommentPositionDetails)oldDeets).commentPosition);
				Comment newComment = mNewComments.get(((CommentPositionDetails)newDeets).commentPosition);
				// Comment rows count as the same item only when the comments are equal.
				same = oldComment.equals(newComment);
			} else if ((oldDeets instanceof CommentPositionDetails) || (newDeets instanceof CommentPositionDetails)) {
				//one is a Comment, the other isn't - these are NEVER the same..
				same = (oldDeets.viewType == R.id.bulk_message_comments_loader && newDeets.viewType == R.id.bulk_message_comments_loader) ||
					(oldDeets.viewType == R.id.bulk_message_new_comments_loader && newDeets.viewType == R.id.bulk_message_new_comments_loader);
			} else {
				//the ids never change, so compare the viewTypes
				same = oldDeets.viewType == newDeets.viewType;
			}

			return same;
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			PositionDetails oldDeets = mOldPositionDetails.get(oldItemPosition);
			PositionDetails newDeets = mNewPositionDetails.get(newItemPosition);
			// Both loader rows and all comment rows are reported as changed, so they are always
			// rebound (for example to show a new count or a loading state); other rows fall back
			// to areItemsTheSame.
			boolean isSame = (oldDeets.viewType == R.id.bulk_message_comments_loader && newDeets.viewType == R.id.bulk_message_comments_loader);
			isSame = isSame || (oldDeets.viewType == R.id.bulk_message_new_comments_loader && newDeets.viewType == R.id.bulk_message_new_comments_loader);
			isSame = isSame || oldDeets instanceof CommentPositionDetails && newDeets instanceof CommentPositionDetails;
			return isSame
				? false
				: areItemsTheSame(oldItemPosition, newItemPosition);
		}

		SparseArray<PositionDetails> getNewViewPositionDetails() {
			// The adapter must adopt this table so its positions match the updates that DiffUtil
			// dispatches.
			return  mNewPositionDetails;
		}
	}
}
