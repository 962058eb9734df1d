/*
 * Backs a RecyclerView of a thread's comments. Each row is described by a PositionDetails in
 * mViewTypes, keyed by adapter position. An optional loading row sits at position 0, followed by
 * one row per comment from oldest to newest. refresh fetches the thread and its first comments,
 * loadMoreComments prepends older pages when the top row is attached, and PollingRunnable appends
 * newer comments on a main-thread Handler with a growing delay. Every change goes through
 * updateData, which swaps mDetails, mComments and mNewCommentCount together and dispatches either
 * a full reset or a DiffUtil diff.
 */
package com.mivevex.android.messaging;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.messaging.view.direct.DirectMessageCommentHolder;
import com.mivevex.android.messaging.view.direct.LoadingOlderViewHolder;
import com.mivevex.android.messaging.view.direct.ReceivedCommentHolder;
import com.mivevex.android.messaging.view.direct.SentCommentHolder;
import com.mivevex.android.messaging.view.direct.ViewHolder;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.messaging.data.Comment;
import com.mivevex.tellato.messaging.data.MessageDetails;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The adapter for comments in a message thread.
 */

public class DirectMessageDetailAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Thread identity used for the controller requests; the band fields are handed to the bind
     * info builder, and the band id is also exposed through getBandId.
     */
    private final MessageToken mToken;
    private final MessageController mController;
    private final long mBandId;
    private final long mBandImageId;
    private final String mBandName;

    /**
     * Ordered oldest first: older pages are prepended and polled comments appended, so index 0 is
     * the oldest loaded comment and the last index the newest. Updates assign a new list rather
     * than editing this one.
     */
    private List<Comment> mComments = new LinkedList<>();
    /**
     * Null until the first successful refresh; updateData and resumePolling use that null to tell
     * whether data has loaded.
     */
    private MessageDetails mDetails;
    /**
     * Row layout keyed by adapter positions 0..n-1; its size is the item count, so the list shows
     * nothing until the first load.
     */
    private SparseArray<PositionDetails> mViewTypes;
    /**
     * Created on the first comment bind and reused; its values are overwritten before every build.
     */
    private DirectMessageCommentHolder.BindInfo.Builder mBindInfoBuilder;
    /**
     * Size of the most recent polled batch of new comments, passed into the bind info; refresh
     * sets it to 0 and other updates carry it forward.
     */
    private int mNewCommentCount;

    /**
     * A single instance, so removeCallbacks can cancel any pending poll before a new one is
     * posted.
     */
    private final PollingRunnable mPoller;
    private Handler mPollingHandler;
    /**
     * Checked by the poller before each request and before rescheduling; clearing it ends the loop
     * once any request already in flight returns.
     */
    private boolean mShouldPoll;

    /**
     * Non-null while the initial load runs; it makes refresh return the same request and makes
     * loadMoreComments return early.
     */
    private Promise<MessageDetails> mInitialLoadPromise;
    /**
     * Non-null while an older page is being fetched.
     */
    private Promise<Pair<Boolean, List<Comment>>> mMoreCommentsPromise;

    /**
     * One-shot: dropped after it fires.
     */
    private OnInitialLoadListener mOnInitialLoadListener;
    private OnNewMessagesLoadedListener mOnNewMessagesLoadedListener;

    DirectMessageDetailAdapter(MessageController controller, long bandId, String bandName, long bandImageId,
                               @NonNull MessageToken token) {

        mController = controller;
        mBandId = bandId;
        mBandName = bandName;
        mBandImageId = bandImageId;
        mToken = token;
        mViewTypes = new SparseArray<>(30);

        // Main-looper handler, so polls and the deferred loading-row insertion run on the UI
        // thread.
        mPollingHandler = new Handler(Looper.getMainLooper());
        mPoller = new PollingRunnable(this);

        // getItemId still returns values, but with stable ids off RecyclerView does not use them
        // to match rows.
        setHasStableIds(false);

        // get the details and refresh the views.
        refresh();

    }

    long getBandId() {
        return mBandId;
    }

    @NonNull
    MessageToken getToken() {
        return mToken;
    }


    /**
     * The last element is the newest because the list is kept oldest first; null when nothing is
     * loaded.
     */
    @Nullable
    CommentToken getNewestCommentToken() {
        return mComments.isEmpty()
                ? null
                : mComments.get(mComments.size() - 1).getToken();
    }


    /**
     * Returns the in-flight promise when one exists, so repeated calls share one request. On
     * success the head comments replace the list, the new-comment count is reset to 0 and no
     * loading row is shown. On failure a toast is shown and polling stays paused. The completion
     * listener runs in both cases, clearing the promise before the one-shot initial-load listener
     * fires.
     */
    @MainThread
    private Promise<MessageDetails> refresh() {
        if (mInitialLoadPromise != null) {
            return mInitialLoadPromise;
        }

        // Stopped so a poll cannot append to the old comment list while the thread is being
        // replaced.
        pausePolling();

        mInitialLoadPromise = mController.getBulkMessageDetails(mToken)
                .addSuccessListener(new Promise.MainThreadSuccessListener<MessageDetails>() {
                    @Override
                    public void onSuccessOnMainThread(MessageDetails data) {
                        // Copied so the adapter holds its own list rather than the one inside the
                        // MessageDetails.
                        List<Comment> head = new ArrayList<>(data.getCommentsHead());
                        updateData(data, head, 0, false);
                        resumePolling();
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable err) {
                        BCLog.UI_LOG.errorException(err, "Could not load message details for token:", mToken);
                        Toast.makeText(PlayerApplication.getInstance(), R.string.error_message_details, Toast.LENGTH_LONG).show();
                    }
                })
                .addCompletionListener(new Promise.MainThreadCompletionListener() {
                    @Override
                    public void runOnMainThread() {
                        // Cleared first so the guards in refresh and loadMoreComments stop
                        // blocking once loading ends, including after a failure.
                        mInitialLoadPromise = null;
                        if (mOnInitialLoadListener != null) {
                            mOnInitialLoadListener.onInitialDataLoaded(DirectMessageDetailAdapter.this);
                            mOnInitialLoadListener = null;
                        }
                    }
                });

        return mInitialLoadPromise;
    }

    /**
     * Fetches the page of comments older than the current oldest one and prepends it. Returns at
     * once while the initial load or another page load runs, or when the details say every comment
     * is loaded. It reads index 0, so at least one comment must be loaded.
     */
    @MainThread
    public void loadMoreComments() {
        if (mInitialLoadPromise != null || mMoreCommentsPromise != null || mDetails.haveAllCommentsBeenLoaded()) {
            return;
        }

        final CommentToken olderThan = mComments.get(0).getToken();

        // Polling stays off until the completion listener resumes it, whether the page load
        // succeeds or fails.
        pausePolling();

        // not all comments loaded. we need to stick a loading indicator in
        // the adapter and then query for comments
        mPollingHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to a later main-loop turn instead of running in the caller; when called
                // from onViewAttachedToWindow, RecyclerView may be in a layout pass, where adapter
                // changes are not allowed. It keeps the current data and only adds the loading row
                // at position 0.
                updateData(mDetails, mComments, 0, true);
            }
        });

        mMoreCommentsPromise = mController.getMoreComments(mToken, olderThan)
                .addSuccessListener(new Promise.MainThreadSuccessListener<Pair<Boolean, List<Comment>>>() {
                    @Override
                    public void onSuccessOnMainThread(Pair<Boolean, List<Comment>> data) {
                        // Older page first, then the current comments, keeping the list oldest
                        // first. Example: 20 loaded comments plus a page of 15 gives 35, with the
                        // page at indices 0-14 and the loading row removed because loadingOlder is
                        // false.
                        List<Comment> mergedComments = new ArrayList<>(data.second.size() + mComments.size());
                        mergedComments.addAll(data.second);
                        mergedComments.addAll(mComments);
                        // A false first value in the pair marks the thread as fully loaded, which
                        // makes later loadMoreComments calls return early.
                        updateData(data.first ? mDetails : mDetails.allCommentsLoaded(),
                                mergedComments, mNewCommentCount, false);
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable err) {
                        BCLog.UI_LOG.errorException(err,
                                "Could not load more comments for message with token:", mToken,
                                "older than comment with token:", olderThan);
                        Toast.makeText(PlayerApplication.getInstance(),
                                R.string.error_message_more_comments, Toast.LENGTH_LONG).show();

                        // reset the loading structure
                        updateData(mDetails,
                                mComments == null ? new ArrayList<Comment>() : mComments,
                                mNewCommentCount,
                                false);
                    }
                })
                .addCompletionListener(new Promise.MainThreadCompletionListener() {
                    @Override
                    public void runOnMainThread() {
                        // Clearing the promise lets the next attach of the top row start another
                        // page.
                        mMoreCommentsPromise = null;
                        resumePolling();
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

    void setOnNewMessagesLoadedListener(OnNewMessagesLoadedListener listener) {
        mOnNewMessagesLoadedListener = listener;
    }

    void triggerOnNewMessagesLoaded() {
        if (mOnNewMessagesLoadedListener != null) {
            mOnNewMessagesLoadedListener.onNewMessagesLoaded();
        }
    }

    /**
     * Polling is enabled only once details exist, so calling this before the first successful load
     * schedules a run that returns without a request. Any pending run is removed first, so
     * resuming twice does not queue two polls. The delay is always the base interval, not the
     * backed-off one.
     */
    @MainThread
    void resumePolling() {
        mShouldPoll = mDetails != null;
        mPollingHandler.removeCallbacks(mPoller);
        mPollingHandler.postDelayed(mPoller, PollingRunnable.POLLING_INTERVAL);
    }

    @MainThread
    void pausePolling() {
        mShouldPoll = false;
        mPollingHandler.removeCallbacks(mPoller);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Attaching position 0 means the top of the thread is on screen, which starts the next
        // older page. When the loading row itself attaches at 0, the in-progress check stops a
        // second request.
        if (holder.getAdapterPosition() == 0 && !isLoadingMoreComments()) {
            loadMoreComments();
        }
    }

    /**
     * Installs the new state and tells RecyclerView what changed. On the first call, with no
     * details yet, rows are computed directly and the whole list is reset. Later calls let
     * DiffCallback rebuild both the old and new row layouts and dispatch the diff. mViewTypes and
     * the data fields are replaced before dispatch, so item count and view types match the new
     * list when RecyclerView processes the notifications.
     */
    @MainThread
    private void updateData(@NonNull MessageDetails details, @NonNull List<Comment> comments, int newCommentCount, boolean loadingOlder) {
        boolean wereNullDetails = false;
        MessageDetails oldDetails = mDetails;
        List<Comment> oldComments = mComments;
        int oldNewCommentCount = mNewCommentCount;

        if (oldDetails == null || oldComments == null) {
            wereNullDetails = true;
            mViewTypes = calculatePositions(details, comments, newCommentCount, loadingOlder);
        }
        mDetails = details;
        mComments = comments;
        mNewCommentCount = newCommentCount;

        if (wereNullDetails) {
            notifyDataSetChanged();
        } else {
            // The old list is rebuilt by recomputing its positions. The old list contains the
            // loading row at position 0 exactly when the rows currently shown start with it.
            boolean wasLoadingOlder = mViewTypes.size() > 0
                    && mViewTypes.get(0).viewType == R.layout.direct_message_loading_older;
            DiffCallback cb = new DiffCallback(oldDetails, details, oldComments, comments, oldNewCommentCount, newCommentCount, wasLoadingOlder, loadingOlder);
            mViewTypes = cb.getNewViewPositionDetails();
            DiffUtil.calculateDiff(cb).dispatchUpdatesTo(this);
        }
    }

    /**
     * Comment rows use their comment's hashCode; the loading row uses its layout id.
     */
    @Override
    public long getItemId(int position) {
        PositionDetails deets = mViewTypes.get(position);
        return (deets instanceof CommentPositionDetails)
                ? mComments.get(((CommentPositionDetails)deets).commentPosition).hashCode()
                : deets.viewType;
    }

    @Override
    public int getItemViewType(int position) {
        return mViewTypes.get(position).viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // View types are layout resource ids, so each branch inflates the layout named by its own
        // view type.
        if (viewType == R.layout.direct_message_received_comment) {
            holder = new ReceivedCommentHolder(inf.inflate(R.layout.direct_message_received_comment, parent, false));
        } else if (viewType == R.layout.direct_message_sent_comment) {
            holder = new SentCommentHolder(inf.inflate(R.layout.direct_message_sent_comment, parent, false));
        } else if (viewType == R.layout.direct_message_loading_older) {
            holder = new LoadingOlderViewHolder(inf.inflate(R.layout.direct_message_loading_older, parent, false));
        } else {
            // calculatePositions emits only the three handled types.
            throw new UnsupportedOperationException("Unknown viewType: " + viewType + " requested.");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only comment holders are bound; the loading row has nothing to show. The shared builder
        // is refilled with the current list, details, new-comment count and this row's position
        // details before each build.
        if (holder instanceof DirectMessageCommentHolder) {
            if (mBindInfoBuilder == null) {
                mBindInfoBuilder = new DirectMessageCommentHolder.BindInfo.Builder(this, mBandId, mBandName, mBandImageId);
            }
            PositionDetails details = mViewTypes.get(position);

            mBindInfoBuilder.comments(mComments)
                    .messageDetails(mDetails)
                    .newComments(mNewCommentCount)
                    .positionDetails(details);

            ((DirectMessageCommentHolder) holder).bind(mBindInfoBuilder.build());

            if (details instanceof CommentPositionDetails) {
                Comment comment = mComments.get(((CommentPositionDetails)details).commentPosition);

                // Unseen comments, and comments flagged to be acknowledged when seen, are reported
                // to the controller as the row is bound.
                if (!comment.hasBeenSeen() || comment.hasAckWhenSeenFlag()) {
                    mController.markCommentSeen(comment.getToken());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mViewTypes.size();
    }

    /**
     * Builds the row layout: the loading row at 0 when loadingOlder is set, then one row per
     * comment in list order. A row counts as sent when the comment's fan id equals the logged-in
     * user's id from Controllers.bio(). Example: loadingOlder with three comments gives keys 0-3,
     * with key 0 the loading row and keys 1-3 pointing at comments 0-2. Static so DiffCallback can
     * rebuild old and new layouts.
     */
    private static SparseArray<PositionDetails> calculatePositions(@NonNull MessageDetails details, List<Comment> comments, int newComments, boolean loadingOlder) {
        // Leaves room beyond the comment rows, such as for the loading row.
        int capacity = comments.size() + 10;

        SparseArray<PositionDetails> result = new SparseArray<>(capacity);

        int currentIndex = 0;
        if (loadingOlder) {
            result.put(currentIndex, new PositionDetails(currentIndex, R.layout.direct_message_loading_older));
            currentIndex++;
        }

        long loggedInFan = Controllers.bio().getId();
        for (int index = 0; index < comments.size(); index++) {
            Comment c = comments.get(index);

            boolean isSent = c.getFanId() == loggedInFan;

            result.put(currentIndex, new CommentPositionDetails(currentIndex, index, isSent));
            currentIndex++;
        }

        return result;
    }

    /**
     * Delete a comment from this thread.
     */
    public void deleteComment(final Comment comment) {
        // The list changes only after the controller reports success. A copy is made and the
        // comment removed by equals, so only the first equal entry goes. The new-comment count is
        // kept, and a loading row, if shown, is dropped.
        mController.deleteComment((MessageToken) mDetails.getToken(), comment.getToken())
                .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                    @Override
                    public void onSuccessOnMainThread(Void data) {
                        List<Comment> newComments = new ArrayList<>(mComments);
                        newComments.remove(comment);
                        updateData(mDetails, newComments, mNewCommentCount, false);
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable err) {
                        Toast.makeText(PlayerApplication.getInstance(), R.string.error_delete_comment, Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    @MainThread
    public void addCommentAfterSuccess(Comment comment) {
        // The comment goes at the newest end. The new-comment count is kept, and any loading row
        // is dropped.
        if (mComments == null) {
            throw new UnsupportedOperationException("Cannot add a comment before initial comments are initialized..");
        }

        List<Comment> newComments = new ArrayList<>(mComments.size() + 1);
        newComments.addAll(mComments);
        newComments.add(comment);
        updateData(mDetails, newComments, mNewCommentCount, false);
    }


    /**
     * Polls for comments newer than the newest loaded one and appends them. It holds the adapter
     * weakly, so a queued run does not keep it alive. It backs off when polls return nothing: from
     * 5 seconds, empty results give 10, 20, 40, then 60 seconds, and any new comment resets the
     * delay to 5. When the pair's first value is true, it polls again at once instead of waiting.
     */
    @MainThread
    private static class PollingRunnable implements Runnable {

        // poll every 5 seconds
        private static final long POLLING_INTERVAL = 5 * 1000;
        // 1 min max
        private static final long MAX_POLLING_INTERVAL = 60 * 1000;

        /**
         * The delay last chosen by reschedule; resumePolling does not reset it, so backoff carries
         * across pauses.
         */
        private long mLastInterval = POLLING_INTERVAL;

        private final WeakReference<DirectMessageDetailAdapter> mAdapter;

        PollingRunnable(DirectMessageDetailAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void run() {
            final DirectMessageDetailAdapter adapter = mAdapter.get();

            // Ends the loop when the adapter is gone or polling is paused; nothing is rescheduled.
            if (adapter == null || !adapter.mShouldPoll) {
                return;
            }

            CommentToken newestToken = null;
            if (adapter.mComments != null && !adapter.mComments.isEmpty()) {
                newestToken = adapter.mComments.get(adapter.mComments.size() - 1).getToken();
            }

            adapter.mController.getNewComments(adapter.mToken, newestToken)
                    .addSuccessListener(new Promise.MainThreadSuccessListener<Pair<Boolean, List<Comment>>>() {
                        @Override
                        public void onSuccessOnMainThread(Pair<Boolean, List<Comment>> newComments) {
                            // Looked up again because the adapter may have been released while the
                            // request ran.
                            DirectMessageDetailAdapter adapter = mAdapter.get();

                            if (adapter == null) {
                                return;
                            }

                            if (newComments != null && !newComments.second.isEmpty()) {
                                // Appended after the existing comments to keep oldest-first order.
                                // The batch size becomes the new-comment count, and an older page
                                // still loading keeps its loading row.
                                final List<Comment> comments = new LinkedList<>(adapter.mComments);
                                comments.addAll(newComments.second);
                                adapter.updateData(adapter.mDetails, comments, newComments.second.size(), adapter.isLoadingMoreComments());
                                adapter.triggerOnNewMessagesLoaded();

                                if (newComments.first) {
                                    // there were too many comments to get this call.
                                    // get some more right away, rather than waiting.
                                    PollingRunnable.this.run();
                                } else {
                                    reschedule(newComments.second.size());
                                }
                            } else {
                                reschedule(0);
                            }
                        }
                    })
                    .addFailureListener(new Promise.MainThreadFailureListener() {
                        @Override
                        public void onFailureOnMainThread(String message, Throwable err) {
                            BCLog.DATA_LOG.warnException(err, "Could not poll for new comments");
                            reschedule(0);
                        }
                    });
        }

        /**
         * Empty polls double the last delay, clamped to 60 seconds; a non-empty poll resets it to
         * 5 seconds. Example: last delay 40 and no new items gives 80, clamped to 60. The delay is
         * recorded even when polling is paused, so the next empty poll continues the backoff.
         */
        private void reschedule(int newItems) {
            DirectMessageDetailAdapter adapter = mAdapter.get();

            long interval = (newItems == 0)
                    ? Utils.clamp(mLastInterval * 2, 0L, MAX_POLLING_INTERVAL)
                    : POLLING_INTERVAL;

            if (adapter != null && adapter.mShouldPoll) {
                adapter.mPollingHandler.removeCallbacks(this);
                adapter.mPollingHandler.postDelayed(this, interval);
            }

            mLastInterval = interval;
        }
    }

    /**
     * One row of the list: its adapter position and its view type, which is also the layout
     * resource to inflate.
     */
    public static class PositionDetails {
        private final int adapterPosition;
        private final int viewType;

        PositionDetails(int adapterPosition, int viewType) {
            this.adapterPosition = adapterPosition;
            this.viewType = viewType;
        }

        public int getAdapterPosition() {
            return adapterPosition;
        }

        public int getViewType() {
            return viewType;
        }
    }

    /**
     * Comment row: adds the index into the comment list and picks the sent or received layout.
     */
    public static class CommentPositionDetails extends PositionDetails {
        private final int commentPosition;

        CommentPositionDetails(int adapterPosition, int commentPosition, boolean isSent) {
            super(adapterPosition, (isSent) ? R.layout.direct_message_sent_comment : R.layout.direct_message_received_comment);
            this.commentPosition = commentPosition;
        }

        public int getCommentPosition() {
            return commentPosition;
        }
    }

    /**
     * Compares two row layouts that calculatePositions builds from the old and new state. The new
     * layout is exposed, so updateData installs exactly what was diffed.
     */
    private static class DiffCallback extends DiffUtil.Callback {

        private final MessageDetails mOldDetails;
        private final MessageDetails mNewDetails;
        private final List<Comment> mOldComments;
        private final List<Comment> mNewComments;
        private SparseArray<PositionDetails> mOldPositionDetails;
        private SparseArray<PositionDetails> mNewPositionDetails;

        DiffCallback(MessageDetails oldDetails, MessageDetails newDetails,
                     List<Comment> oldComments, List<Comment> newComments,
                     int oldNewCommentsCount, int newNewCommentsCount,
                     boolean wasLoadingOlder, boolean loadingOlder) {
            mOldDetails = oldDetails;
            mNewDetails = newDetails;
            mOldComments = oldComments;
            mNewComments = newComments;
            mOldPositionDetails = calculatePositions(oldDetails, oldComments, oldNewCommentsCount, wasLoadingOlder);
            mNewPositionDetails = calculatePositions(newDetails, newComments, newNewCommentsCount, loadingOlder);
        }

        @Override
        public int getOldListSize() {
            return mOldPositionDetails.size();
        }

        @Override
        public int getNewListSize() {
            return mNewPositionDetails.size();
        }

        /**
         * Comment rows match when their comments are equal, so prepended or appended comments show
         * up as inserts. Two non-comment rows match when their view types are equal, so two
         * loading rows match each other. A comment row paired with a non-comment row is treated as
         * different unless both view types equal the same loader id.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            boolean same = true;

            final PositionDetails oldDeets = mOldPositionDetails.get(oldItemPosition);
            final PositionDetails newDeets = mNewPositionDetails.get(newItemPosition);

            if (oldDeets instanceof CommentPositionDetails && newDeets instanceof CommentPositionDetails) {
                Comment oldComment = mOldComments.get(((CommentPositionDetails) oldDeets).commentPosition);
                Comment newComment = mNewComments.get(((CommentPositionDetails) newDeets).commentPosition);

                same = oldComment.equals(newComment);
            } else if (oldDeets instanceof CommentPositionDetails || newDeets instanceof CommentPositionDetails) {
                if (! (oldDeets.viewType == R.id.bulk_message_comments_loader
                        && newDeets.viewType == R.id.bulk_message_comments_loader)
                        && !(oldDeets.viewType == R.id.bulk_message_new_comments_loader
                            && newDeets.viewType == R.id.bulk_message_new_comments_loader)) {
                    // only two loaders of the same kind count as the same item
                    same = false;
                }
            } else if (oldDeets.viewType != newDeets.viewType) {
                same = false;
            }

            return same;
        }

        /**
         * Matched comment rows always report changed contents, so DiffUtil rebinds each one with
         * the current list, new-comment count and positions. Two loading rows, or two new-comments
         * loader rows, also report a change. Other pairs fall back to areItemsTheSame.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // iff it is not a comment position, return if it is the same item
            final PositionDetails oldDeets = mOldPositionDetails.get(oldItemPosition);
            final PositionDetails newDeets = mNewPositionDetails.get(newItemPosition);

            return !((oldDeets.viewType == R.layout.direct_message_loading_older
                    && newDeets.viewType == R.layout.direct_message_loading_older)
                    || (oldDeets.viewType == R.id.bulk_message_new_comments_loader
                    && newDeets.viewType == R.id.bulk_message_new_comments_loader))
                    && !(oldDeets instanceof CommentPositionDetails && newDeets instanceof CommentPositionDetails)
                    && areItemsTheSame(oldItemPosition, newItemPosition);
        }

        SparseArray<PositionDetails> getNewViewPositionDetails() {
            return mNewPositionDetails;
        }
    }


    /**
     * Fired once, after the first load attempt completes, whether it succeeded or failed.
     */
    interface OnInitialLoadListener {
        void onInitialDataLoaded(DirectMessageDetailAdapter adapter);
    }

    /**
     * Fired after each polled batch of new comments has been appended.
     */
    public interface OnNewMessagesLoadedListener {
        void onNewMessagesLoaded();
    }
}
