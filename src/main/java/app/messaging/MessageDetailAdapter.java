/*
 * Feeds a RecyclerView with one message's detail rows and its comment thread, and owns every
 * change to that thread. The constructor starts loadDetails, which fetches the message and, when
 * the message arrives without comments, also fetches a first comment page. It then hands the
 * result to updateDetails and starts a CommentPoller that repeatedly asks the service how many
 * newer comments exist. updateDetails is the one place that swaps details, comments and the
 * new-comment count: the first time it rebuilds the row table and refreshes everything, and later
 * it builds old and new row tables in CommentsDiffCallback and dispatches only the differences.
 * Rows live in a SparseArray keyed by position, and binding, view types and stable ids are all
 * read from it.
 */
package app.messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.messaging.view.AlbumArtViewHolder;
import app.messaging.view.CommentViewHolder;
import app.messaging.view.DateViewHolder;
import app.messaging.view.EmptyViewHolder;
import app.messaging.view.ImageMessageViewHolder;
import app.messaging.view.ListenNowViewHolder;
import app.messaging.view.LoadNewerCommentsViewHolder;
import app.messaging.view.LoadOlderCommentsViewHolder;
import app.messaging.view.MessageTextViewHolder;
import app.messaging.view.MessageViewHolder;
import app.messaging.view.OfflineMessageViewHolder;
import app.messaging.view.TalreviaTitleViewHolder;
import app.messaging.view.VideoViewHolder;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.util.BCLog;

import androidx.core.util.Pair;
import util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * RecyclerView.Adapter for the details of a message.
 * All comment manipulation (i.e. loading, adding, deleting) should be done through here,
 * which also takes care of notifying itself when its content has been changed, so attached
 * views are kept up-to-date.
 */
public class MessageDetailAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * Kept oldest-first: loadMoreComments prepends older pages and the poller takes the last entry
     * as the newest. Every update replaces the list with a new one instead of editing it, so the
     * previous list can serve as the old side of a diff.
     */
    public List<DeprecatedComment> comments = new LinkedList<>();
    /**
     * Null until the first successful load; updateDetails and handleError use that to tell whether
     * anything has been shown yet.
     */
    public DeprecatedMessageDetails details;

    /**
     * Non-null only while a details request is pending; loadDetails returns it instead of starting
     * a second request, and loadMoreComments waits while it is set.
     */
    public Promise<DeprecatedMessageDetails> detailsPromise;
    public Promise<Pair<Boolean, List<DeprecatedComment>>> commentsPromise;

    /**
     * Read by the poller through isPollingOf on every run and every reschedule, so clearing it
     * ends the cycle even if a run is already queued.
     */
    public boolean polling;
    /**
     * Bound to the main looper, so poller runs and the adapter updates they trigger happen on the
     * UI thread.
     */
    public Handler handler;
    public final CommentPoller poller;

    /**
     * Row table keyed by adapter position, 0 to size-1, built either by createItems or taken from
     * the diff callback.
     */
    public SparseArray<ListItem> items;

    /**
     * Created on first bind and reused; each bind overwrites its comments, details, count and item
     * before calling build.
     */
    public MessageViewHolder.MessageRow.Builder viewBinder;

    public final long bandId;
    public String artistName;
    public long artistImageId;
    public final MessageController service;
    public final MessageToken messageToken;
    /**
     * Count of comments newer than the newest loaded one, as last reported by the poller; any
     * value above zero adds the newer-comments loader row.
     */
    public int newCommentCount;
    /**
     * Notified once when a details load completes, then cleared.
     */
    public DetailsListener listener;

    /**
     * Starts the details request straight away, so the list stays empty until it answers. Stable
     * ids are turned on here; getItemId backs them with view type ids for fixed rows and comment
     * hash codes for comments.
     */
    public MessageDetailAdapter(final MessageController service, long bandId, String artistName, long artistImageId, MessageToken messageToken) {
        this.service = service;
        this.bandId = bandId;
        this.artistName = artistName;
        this.artistImageId = artistImageId;
        this.messageToken = messageToken;
        items = new SparseArray<>(30);
        handler = new Handler(Looper.getMainLooper());
        poller = new CommentPoller(this);
        setHasStableIds(true);
        loadDetails();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder messageViewHolder, int position) {
        // Binding a comment row also marks it seen on the service when it has not been seen yet or
        // carries the ack-when-seen flag, so bringing a comment into view is what acknowledges it.
        if (viewBinder == null) {
            viewBinder = new MessageViewHolder.MessageRow.Builder(this, bandId, artistName, artistImageId);
        }
        ListItem item = items.get(position);
        viewBinder.setComments(comments)
                  .setDetails(details)
                  .setNewerCount(newCommentCount)
                  .setItem(item);
        messageViewHolder.bind(viewBinder.build());
        if(item instanceof CommentItem) {
            // CommentItem stores an index into comments, not the comment itself, so items and
            // comments must always be replaced together, as updateDetails does.
            int index = CommentItem.getCommentIndexOf((CommentItem) item);
            DeprecatedComment comment = comments.get(index);
            if(!comment.hasBeenSeen() || comment.hasAckWhenSeenFlag()) {
                service.markCommentSeen(comment.getToken());
            }
        } else if(ListItem.getViewTypeOf(item) == R.id.offline_message_holder) {
            ((OfflineMessageViewHolder) messageViewHolder).setReloadListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offline placeholder's button retries the whole load; loadDetails returns
                    // the pending request if one is already out.
                    loadDetails();
                }
            });
        }
    }

    /**
     * Static accessors such as this one are how the anonymous callbacks and CommentPoller reach
     * the adapter's fields.
     */
    public static DetailsListener getListenerOf(MessageDetailAdapter adapter) {
        return adapter.listener;
    }

    /**
     * Lays rows out in a fixed order: header; message text when non-empty; image; video; the three
     * new-release rows; the older-comments loader while not every comment is loaded; one
     * CommentItem per comment; the newer-comments loader when newCommentCount is above zero; and
     * the footer. For example, a text message with all comments loaded, two comments and
     * newCommentCount 3 gives header 0, text 1, comments at 2 and 3 pointing to indexes 0 and 1,
     * newer loader 4 and footer 5, six rows in all. Each fixed row appears at most once, which
     * keeps view-type ids unique.
     */
    public static SparseArray<ListItem> createItems(DeprecatedMessageDetails details, List<DeprecatedComment> comments, int newCommentCount) {
        // The extra ten slots cover the fixed rows; SparseArray grows if more are needed.
        SparseArray<ListItem> items = new SparseArray<>(comments.size() + 10);
        int index = 0;
        items.put(index, new ListItem(index++, R.id.bulk_message_header));
        if(!StringUtils.isEmpty(details.getMessage())) {
            items.put(index, new ListItem(index++, R.id.bulk_message_text_view));
        }
        if(details.hasImage()) {
            items.put(index, new ListItem(index++, R.id.bulk_message_detail_image));
        }
        if (details.isVideoStory()) {
            items.put(index, new ListItem(index++, R.id.bulk_message_detail_video));
        }
        if(details.isNewRelease()) {
            items.put(index, new ListItem(index++, R.id.message_detail_talrevia_art));
            items.put(index, new ListItem(index++, R.id.message_detail_view_talrevia));
            items.put(index, new ListItem(index++, R.id.message_detail_talrevia_title));
        }
        if(!details.haveAllCommentsBeenLoaded()) {
            items.put(index, new ListItem(index++, R.id.bulk_message_comments_loader));
        }
        for(int i = 0; i < comments.size(); ++i) {
            items.put(index, new CommentItem(index++, i));
        }
        if(newCommentCount > 0) {
            items.put(index, new ListItem(index++, R.id.bulk_message_new_comments_loader));
        }
        // The footer takes the last index without incrementing it, so the row count is that index
        // plus one.
        items.put(index, new ListItem(index, R.id.bulk_message_footer));
        return items;
    }

    /**
     * Always cancels any queued run and posts a fresh one after the default interval. If details
     * are still null the flag stays false, and that run returns at once without polling.
     */
    public void startPolling() {
        // no need to poll until we have detailed comments from the server
        polling = details != null;
        // Removing first leaves exactly one pending poller run after the post.
        handler.removeCallbacks(poller);
        handler.postDelayed(poller, CommentPoller.DEFAULT_INTERVAL_MS);
    }

    @SuppressWarnings({"unused"})
    @UiThread
    public void setListener(DetailsListener listener) {
        this.listener = listener;
    }

    @UiThread
    public final void updateDetails(DeprecatedMessageDetails newDetails, List<DeprecatedComment> newComments, int newCommentCount) {
        // The first call cannot diff against anything, so it rebuilds the rows and refreshes
        // everything. Later calls keep the old details, comments and count before overwriting the
        // fields, because CommentsDiffCallback needs both sides.
        boolean needNotifyDataSetChanged = details == null || comments == null;

        SparseArray<ListItem> newItems;
        DeprecatedMessageDetails oldDetails = details;
        List<DeprecatedComment> oldComments = comments;
        int oldNewCommentCount = this.newCommentCount;
        if(needNotifyDataSetChanged) {
            newItems = createItems(newDetails, newComments, newCommentCount);
            items = newItems;
        }
        details = newDetails;
        comments = newComments;
        this.newCommentCount = newCommentCount;
        // Artist name and image follow the newest details, so views bound later show them.
        artistName = newDetails.getArtistName();
        artistImageId = newDetails.getArtistImageId();
        if(needNotifyDataSetChanged) {
            notifyDataSetChanged();
        } else {
            CommentsDiffCallback diffCallback = new CommentsDiffCallback(oldDetails, newDetails, oldComments, newComments, oldNewCommentCount, newCommentCount);
            // The new row table is installed before dispatching, so positions RecyclerView looks
            // up after the notifications resolve against the new rows.
            items = diffCallback.getNewItems();
            DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
        }
    }

    /**
     * Builds a new list one longer and passes it through updateDetails, leaving the old list
     * untouched as the diff's old side. The comment goes at the end, the newest position. Throws
     * if the initial comments were never set.
     */
    public void addComment(DeprecatedComment comment) {
        if(comments == null) {
            throw new UnsupportedOperationException("Cannot add a comment before initial comments are initialized..");
        }
        List<DeprecatedComment> newComments = new ArrayList<>(comments.size() + 1);
        newComments.addAll(comments);
        newComments.add(comment);
        updateDetails(details, newComments, newCommentCount);
    }

    @SuppressWarnings("ConstantConditions")
    public void deleteComment(final DeprecatedComment comment) {
        // The comment is removed from whatever list is current when the server confirms, not the
        // one seen when the request was sent, so comments added or loaded in the meantime are
        // kept. Removal uses equals. On failure only a toast is shown and the list is left as it
        // was.
        service.deleteComment((MessageToken) details.getToken(), comment.getToken())
                .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                    @Override
                    public void onSuccessOnMainThread(Void nothing) {
                        List<DeprecatedComment> newComments = new ArrayList<>(getCommentsOf(MessageDetailAdapter.this));
                        newComments.remove(comment);
                        updateDetailsOf(MessageDetailAdapter.this, getDetailsOf(MessageDetailAdapter.this), newComments, getNewCommentCountOf(
                                MessageDetailAdapter.this));
                    }
                }).addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable error) {
                        Toast.makeText(TellaTo.getInstance(), R.string.error_delete_comment, Toast.LENGTH_LONG).show();
                    }
                });
    }

    public long getBandId() {
        return bandId;
    }

    public long getArtistImageId() {
        return artistImageId;
    }

    public String getArtistName() {
        return artistName;
    }

    public DeprecatedMessageDetails getDetails() {
        return details;
    }

    public MessageToken getMessageToken() {
        return messageToken;
    }

    public final void handleError(String message, Throwable error) {
        // An IOException before anything has been shown replaces the empty list with a single
        // offline row whose button retries loadDetails. Once content is on screen, it only raises
        // an offline toast so the existing rows stay. Other errors are logged with the message
        // token and shown as a generic error toast.
        if(error instanceof IOException) {
            if(details == null && items.size() == 0) {
                items.put(0, new ListItem(0, R.id.offline_message_holder));
                notifyDataSetChanged();
            } else {
                Toast.makeText(TellaTo.getInstance(), R.string.util_label_offline_alert, Toast.LENGTH_LONG).show();
            }
        } else {
            BCLog.UI_LOG.errorException(error, "Could not load message details for token:", messageToken);
            Toast.makeText(TellaTo.getInstance(), R.string.error_message_details, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isLoadingComments() {
        return commentsPromise != null;
    }

    public boolean isLoadingDetails() {
        return detailsPromise != null;
    }

    @UiThread
    public void loadMoreComments() {
        // Returns early while a details or comments request is pending, before details exist, or
        // once every comment is loaded, so repeated taps on the loader start at most one request.
        // Older comments are requested relative to the first, oldest comment and then prepended.
        if(detailsPromise != null) {
            // we have a pending request, return for now.
            return;
        }
        if(commentsPromise != null) {
            return;
        }

        //noinspection ConstantConditions
        if(details == null || details.haveAllCommentsBeenLoaded()) {
            // details have not been loaded yet, or already have all the comments.
            return;
        }
        final CommentToken oldestToken = comments.get(0).getToken();

        commentsPromise = service.fetchComments(messageToken, oldestToken)
                .addSuccessListener(new Promise.MainThreadSuccessListener<Pair<Boolean, List<DeprecatedComment>>>() {
                    @Override
                    public void onSuccessOnMainThread(Pair<Boolean, List<DeprecatedComment>> result) {
                        // The older page goes first, then the current list, which is read again
                        // here rather than captured, keeping oldest-first order.
                        List<DeprecatedComment> newComments = new ArrayList<>(result.second.size() + getCommentsOf(MessageDetailAdapter.this).size());
                        newComments.addAll(result.second);
                        newComments.addAll(getCommentsOf(MessageDetailAdapter.this));
                        DeprecatedMessageDetails detailsWithNewComments;
                        // A true first value keeps details as they are, so the older-comments
                        // loader row stays. A false value marks all comments loaded, which drops
                        // that row from the next row table.
                        if(result.first) {
                            detailsWithNewComments = getDetailsOf(MessageDetailAdapter.this);
                        } else {
                            detailsWithNewComments = getDetailsOf(MessageDetailAdapter.this).allCommentsLoaded();
                        }
                        updateDetailsOf(MessageDetailAdapter.this, detailsWithNewComments, newComments, getNewCommentCountOf(MessageDetailAdapter.this));
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String message, Throwable error) {
                        BCLog.UI_LOG.errorException(error, "Could not load more comments for message with token:", getMessageTokenOf(MessageDetailAdapter.this), "older than comment with token:", oldestToken);
                        Toast.makeText(TellaTo.getInstance(), R.string.error_message_more_comments, Toast.LENGTH_LONG).show();
                        // Re-applying the current state, with an empty list in place of null,
                        // makes the diff remove and reinsert the loader row, since two loader rows
                        // are never the same item, so the loader is bound afresh after the failed
                        // attempt.
                        updateDetailsOf(MessageDetailAdapter.this,
                                getDetailsOf(MessageDetailAdapter.this),
                                getCommentsOf(MessageDetailAdapter.this) == null ? new ArrayList<DeprecatedComment>() : getCommentsOf(MessageDetailAdapter.this),
                                getNewCommentCountOf(MessageDetailAdapter.this));
                    }
                })
                .addCompletionListener(new Promise.MainThreadCompletionListener() {
                    @Override
                    public void runOnMainThread() {
                        // Cleared after success or failure so the next loadMoreComments call can
                        // start a request.
                        setCommentsPromiseOf(MessageDetailAdapter.this, null);
                    }
                });
    }

    public Promise<DeprecatedMessageDetails> loadDetails() {
        // Returns the pending promise when one exists, so the constructor and the offline retry
        // share one request. Polling stops while the request is out and restarts only after a
        // success; after a failure it stays off until a later load succeeds.
        if(detailsPromise != null) {
            // we have a pending request, return for now.
            return detailsPromise;
        }
        stopPolling();
        detailsPromise = service.fetchMessageDetails(messageToken)
        // if we have not fetched detailed comments, fetch detailedComments
        .then(new Promise.Chainer<DeprecatedMessageDetails, DeprecatedMessageDetails>() {
            @Override
            @UiThread
            public Promise<DeprecatedMessageDetails> chain(DeprecatedMessageDetails details) {
                // A message that arrives without comments gets its first page fetched with a null
                // token, and the pair's first value is negated before being handed to setComments.
                if(details.getCommentsHead() == null || details.getCommentsHead().isEmpty()) {
                    return getServiceOf(MessageDetailAdapter.this).fetchCommentsPage((MessageToken) details.getToken(), null).map(new Promise.Transformer<Pair<Boolean, List<DeprecatedComment>>, DeprecatedMessageDetails>() {
                        @Override
                        public DeprecatedMessageDetails transform(Pair<Boolean, List<DeprecatedComment>> result) {
                            return details.setComments(!result.first, result.second);
                        }
                    });
                } else {
                    // Already has comments, so the details pass on unchanged through an
                    // already-resolved promise.
                    return new Promise<DeprecatedMessageDetails>().resolve(details);
                }
            }
        }).addSuccessListener(new Promise.MainThreadSuccessListener<DeprecatedMessageDetails>() {
            @Override
            public void onSuccessOnMainThread(DeprecatedMessageDetails result) {
                ArrayList<DeprecatedComment> comments = new ArrayList<>(result.getCommentsHead());
                // A full load resets the new-comment count to zero; the poller reports a fresh
                // count after startPolling.
                updateDetailsOf(MessageDetailAdapter.this, result, comments, 0);
                startPolling();
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable error) {
                reportError(MessageDetailAdapter.this, message, error);
            }
        }).addCompletionListener(new Promise.MainThreadCompletionListener() {
            @Override
            public void runOnMainThread() {
                // Runs after success or failure: it clears the pending marker, then fires the
                // listener once and drops it, so later reloads do not notify it again.
                setDetailsPromiseOf(MessageDetailAdapter.this, null);
                if(getListenerOf(MessageDetailAdapter.this) != null) {
                    getListenerOf(MessageDetailAdapter.this).onDetailsLoaded(MessageDetailAdapter.this);
                    setListenerOf(MessageDetailAdapter.this, null);
                }
            }
        });
        return detailsPromise;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Comment rows use the comment's hashCode and other rows their view type id, so a comment
        // keeps its id when older comments are prepended and its position shifts.
        ListItem item = items.get(position);
        if(item instanceof CommentItem) {
            return comments.get(CommentItem.getCommentIndexOf((CommentItem) item)).hashCode();
        } else {
            return ListItem.getViewTypeOf(item);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Both loader types inflate the same layout but get different holders; an unknown view
        // type throws.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if(viewType == R.id.bulk_message_comment_view) {
            return new CommentViewHolder(inflater.inflate(R.layout.bulk_message_comment_view, viewGroup, false));
        }
        else if(viewType == R.id.bulk_message_header) {
            return new DateViewHolder(inflater.inflate(R.layout.bulk_message_detail_header_view, viewGroup, false));
        }
        else if(viewType == R.id.bulk_message_text_view) {
            return new MessageTextViewHolder(inflater.inflate(R.layout.bulk_message_detail_text_view, viewGroup, false));
        }
        else if(viewType == R.id.bulk_message_footer) {
            return new EmptyViewHolder(inflater.inflate(R.layout.bulk_message_detail_footer, viewGroup, false));
        }
        else if(viewType == R.id.bulk_message_comments_loader) {
            return new LoadOlderCommentsViewHolder(inflater.inflate(R.layout.bulk_message_comments_loader_view, viewGroup, false));
        }
        else if(viewType == R.id.bulk_message_detail_image) {
            return new ImageMessageViewHolder(inflater.inflate(R.layout.bulk_message_detail_image, viewGroup, false));
        }
        else if(viewType == R.id.bulk_message_detail_video) {
            return new VideoViewHolder(inflater.inflate(R.layout.bulk_message_detail_video_view, viewGroup, false));
        }
        else if(viewType == R.id.message_detail_talrevia_art) {
            return new AlbumArtViewHolder(inflater.inflate(R.layout.message_detail_talrevia_art_view, viewGroup, false));
        }
        else if(viewType == R.id.message_detail_talrevia_title) {
            return new TalreviaTitleViewHolder(inflater.inflate(R.layout.message_detail_talrevia_title_view, viewGroup, false));
        }
        else if(viewType == R.id.message_detail_view_talrevia) {
            return new ListenNowViewHolder(inflater.inflate(R.layout.message_detail_view_talrevia_view, viewGroup, false));
        }
        else if(viewType == R.id.bulk_message_new_comments_loader) {
            return new LoadNewerCommentsViewHolder(inflater.inflate(R.layout.bulk_message_comments_loader_view, viewGroup, false));
        }
        else if(viewType == R.id.offline_message_holder) {
            return new OfflineMessageViewHolder(inflater.inflate(R.layout.offline_message_holder, viewGroup, false));
        }
        throw new UnsupportedOperationException("Unknown viewType: " + viewType + " requested.");
    }

    @Override
    public int getItemViewType(int position) {
        return ListItem.getViewTypeOf(items.get(position));
    }

    public void stopPolling() {
        // Clears the flag and removes the queued run. A count request already sent still updates
        // the count when it returns, but schedulePoll then does not post again because the flag is
        // false.
        polling = false;
        handler.removeCallbacks(poller);
    }

    @SuppressWarnings({"unused"})
    @UiThread
    public interface DetailsListener {
        void onDetailsLoaded(MessageDetailAdapter adapter);
    }

    /**
     * Row for one comment, holding its index into the comments list the row table was built from.
     */
    public static class CommentItem extends ListItem {
        public final int commentIndex;

        public CommentItem(int position, int commentIndex) {
            super(position, R.id.bulk_message_comment_view);
            this.commentIndex = commentIndex;
        }

        public static int getCommentIndexOf(CommentItem item) {
            return item.commentIndex;
        }

        @SuppressWarnings("unused")
        public int getCommentIndex() {
            return commentIndex;
        }
    }

    /**
     * Row record whose position mirrors its key in the SparseArray, and whose viewType is a
     * resource id used both as the RecyclerView view type and as the stable id.
     */
    public static class ListItem {
        public final int position;
        public final int viewType;
        public ListItem(int position, int viewType) {
            this.position = position;
            this.viewType = viewType;
        }

        public static int getViewTypeOf(ListItem item) {
            return item.viewType;
        }
    }

    /**
     * Forwards to handleError so the failure callback in loadDetails can report through the
     * adapter.
     */
    public static void reportError(MessageDetailAdapter adapter, String message, Throwable error) {
        adapter.handleError(message, error);
    }

    public static DeprecatedMessageDetails getDetailsOf(MessageDetailAdapter adapter) {
        return adapter.details;
    }

    public static List getCommentsOf(MessageDetailAdapter adapter) {
        return adapter.comments;
    }

    public static int getNewCommentCountOf(MessageDetailAdapter adapter) {
        return adapter.newCommentCount;
    }

    /**
     * Holds the adapter weakly so queued runs on the main handler do not keep it alive; once it is
     * gone, runs and callbacks skip their work. Each run asks the service for the count of
     * comments newer than the newest loaded one, then reschedules itself through schedulePoll.
     */
    public static class CommentPoller implements Runnable {
        /**
         * Current wait between polls, starting at 5 seconds and growing to at most 60 while the
         * count stays the same.
         */
        public long pollIntervalMs = DEFAULT_INTERVAL_MS;
        /**
         * Count from the previous poll, starting at 0, compared with the next count to decide
         * whether to back off.
         */
        public int lastCount;

        public final WeakReference<MessageDetailAdapter> adapterRef;

        static final long DEFAULT_INTERVAL_MS = 5 * 1000; // poll every 5 seconds at first.
        private static final long MAX_INTERVAL_MS = 60 * 1000;

        public CommentPoller(MessageDetailAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        public static int getLastCountOf(CommentPoller poller) {
            return poller.lastCount;
        }

        /**
         * Goes through schedulePoll rather than only storing the count, so recording a count also
         * schedules the next run.
         */
        public static void setLastCountOf(CommentPoller poller, int newCount) {
            poller.schedulePoll(newCount);
        }

        public static WeakReference getAdapterRefOf(CommentPoller poller) {
            return poller.adapterRef;
        }

        // doubles the interval (up to the maximum) while the count stays the same
        public final void schedulePoll(int newCount) {
            // An unchanged count doubles the interval up to 60 seconds, and a changed one resets
            // it to 5. With the count staying at 2 after first reaching it, the waits go 10, 20,
            // 40, 60, 60 seconds; a jump to 3 goes back to 5. The interval and count are stored
            // even when nothing is posted because the adapter is gone or polling is off.
            MessageDetailAdapter adapter = adapterRef.get();
            long newInterval = DEFAULT_INTERVAL_MS;
            if(lastCount == newCount) {
                newInterval = Utils.clamp(2 * pollIntervalMs, 0, MAX_INTERVAL_MS);
            }
            if(adapter != null && isPollingOf(adapter)) {
                getHandlerOf(adapter).removeCallbacks(this);
                getHandlerOf(adapter).postDelayed(this, newInterval);
            }
            pollIntervalMs = newInterval;
            lastCount = newCount;
        }

        @Override
        public void run() {
            final MessageDetailAdapter adapter = adapterRef.get();
            if(adapter == null || !isPollingOf(adapter)) {
                return;
            }
            CommentToken temporaryNewestToken = null;
            final CommentToken newestToken;
            // With no comments loaded, the request goes out with a null token.
            if (getCommentsOf(adapter) != null && !getCommentsOf(adapter).isEmpty()) {
                newestToken = ((DeprecatedComment) getCommentsOf(adapter).get(getCommentsOf(adapter).size() - 1)).getToken();
            } else {
                newestToken = temporaryNewestToken;
            }
            getServiceOf(adapter).fetchCommentCount(getMessageTokenOf(adapter), newestToken)
                    .addSuccessListener(new Promise.MainThreadSuccessListener<Integer>() {
                        @Override
                        public void onSuccessOnMainThread(Integer result) {
                            // The adapter is looked up again because it may have been collected
                            // while the request was out.
                            MessageDetailAdapter retrievedAdapter = (MessageDetailAdapter) getAdapterRefOf(CommentPoller.this).get();
                            if(retrievedAdapter != null) {
                                // Only the count changes; details and comments are passed back as
                                // they are, so the diff touches at most the newer-comments loader
                                // row.
                                updateDetailsOf(retrievedAdapter, getDetailsOf(retrievedAdapter), getCommentsOf(retrievedAdapter), result);
                                setLastCountOf(CommentPoller.this, result);
                            }
                        }
                    }).addFailureListener(new Promise.MainThreadFailureListener() {
                        @Override
                        public void onFailureOnMainThread(String message, Throwable error) {
                            BCLog.DATA_LOG.warnException(error, "Could not poll for new comments");
                            CommentPoller poller = CommentPoller.this;
                            // Failure reschedules with the previous count, which counts as
                            // unchanged and so doubles the wait.
                            setLastCountOf(poller, getLastCountOf(poller));
                        }
                    });
        }

    }

    // friend class of comment poller
    @SuppressWarnings("unused")
    public static boolean isPollingOf(MessageDetailAdapter adapter) {
        return adapter.polling;
    }

    // friend class of comment poller
    @SuppressWarnings("unused")
    public static Handler getHandlerOf(MessageDetailAdapter adapter) {
        return adapter.handler;
    }

    // friend class of comment poller
    @SuppressWarnings("unused")
    public static MessageController getServiceOf(MessageDetailAdapter adapter) {
        return adapter.service;
    }

    // friend class of comment poller
    @SuppressWarnings("unused")
    public static MessageToken getMessageTokenOf(MessageDetailAdapter adapter) {
        return adapter.messageToken;
    }

    public static void updateDetailsOf(MessageDetailAdapter adapter, DeprecatedMessageDetails newDetails, List<DeprecatedComment> newComments, int newCount) {
        // Every update path, including the service callbacks and the poller, reaches updateDetails
        // through this forwarder.
        adapter.updateDetails(newDetails, newComments, newCount);
    }

    public static SparseArray<ListItem> buildItems(DeprecatedMessageDetails details, List<DeprecatedComment> comments, int newCommentCount) {
        // Shares the createItems layout, so rows built for a diff match rows built on first load.
        return createItems(details, comments, newCommentCount);
    }

    public static Promise setDetailsPromiseOf(MessageDetailAdapter adapter, Promise promise) {
        // Stores and returns the promise; passing null marks the details request finished.
        adapter.detailsPromise = promise;
        return promise;
    }

    public static Promise setCommentsPromiseOf(MessageDetailAdapter adapter, Promise promise) {
        // Stores and returns the promise; passing null marks the comments request finished.
        adapter.commentsPromise = promise;
        return promise;
    }

    public static DetailsListener setListenerOf(MessageDetailAdapter adapter, DetailsListener listener) {
        adapter.listener = listener;
        return listener;
    }

    /**
     * Builds row tables for the old and new state with the same createItems layout and compares
     * them row by row. getNewItems hands the new table to updateDetails, so the adapter and the
     * diff agree on positions.
     */
    public static class CommentsDiffCallback extends DiffUtil.Callback {
        public final DeprecatedMessageDetails oldDetails;
        public final DeprecatedMessageDetails newDetails;
        public SparseArray<ListItem> oldItems;
        public SparseArray<ListItem> newItems;
        public final List<DeprecatedComment> oldComments;
        public final List<DeprecatedComment> newComments;

        public CommentsDiffCallback(DeprecatedMessageDetails oldDetails, DeprecatedMessageDetails newDetails, List<DeprecatedComment> oldComments, List<DeprecatedComment> newComments, int oldNewCommentCount, int newCommentCount) {
            this.oldDetails = oldDetails;
            this.newDetails = newDetails;
            this.oldComments = oldComments;
            this.newComments = newComments;
            oldItems = buildItems(oldDetails, oldComments, oldNewCommentCount);
            newItems = buildItems(newDetails, newComments, newCommentCount);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            ListItem oldItem = oldItems.get(oldItemPosition);
            ListItem newItem = newItems.get(newItemPosition);
            // Loader rows are never the same item, so DiffUtil removes and reinserts them on every
            // update and they are bound afresh. Comments match by token, so an existing comment
            // keeps its identity when older ones are inserted before it. Other rows fall through
            // to the view type check.
            if(ListItem.getViewTypeOf(oldItem) == R.id.bulk_message_comments_loader
                    && ListItem.getViewTypeOf(newItem) == R.id.bulk_message_comments_loader) {
                return false;
            } else if(ListItem.getViewTypeOf(oldItem) == R.id.bulk_message_new_comments_loader
                    && ListItem.getViewTypeOf(newItem) == R.id.bulk_message_new_comments_loader) {
                return false;
            } else if(oldItem instanceof CommentItem && newItem instanceof CommentItem) {
                return oldComments.get(CommentItem.getCommentIndexOf((CommentItem) oldItem)).getToken()
                        .equals(newComments.get(CommentItem.getCommentIndexOf((CommentItem) newItem)).getToken());
            }
            return areContentsTheSame(oldItemPosition, newItemPosition);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            ListItem oldItem = oldItems.get(oldItemPosition);
            ListItem newItem = newItems.get(newItemPosition);
            // Comment pairs compare with equals, so a changed comment under the same token is
            // rebound. A comment paired with any other row is reported as different. Fixed rows
            // are equal when their view types match.
            if(oldItem instanceof CommentItem && newItem instanceof CommentItem) {
                return
                    oldComments.get(CommentItem.getCommentIndexOf((CommentItem) oldItem))
                        .equals(newComments.get(CommentItem.getCommentIndexOf((CommentItem) newItem)));
            } else if(oldItem instanceof CommentItem || newItem instanceof CommentItem) {
                if(ListItem.getViewTypeOf(oldItem) == R.id.bulk_message_comments_loader
                        && ListItem.getViewTypeOf(newItem) == R.id.bulk_message_comments_loader) {
                    return true;
                } else if(ListItem.getViewTypeOf(oldItem) == R.id.bulk_message_new_comments_loader
                        && ListItem.getViewTypeOf(newItem) == R.id.bulk_message_new_comments_loader) {
                    return true;
                }
                return false;
            }
            return ListItem.getViewTypeOf(oldItem) == ListItem.getViewTypeOf(newItem);
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        public SparseArray<ListItem> getNewItems() {
            return newItems;
        }
    }
}
