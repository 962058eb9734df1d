package app.messaging;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import messaging.viewholder.BaseViewHolder;
import messaging.viewholder.CommentViewHolder;
import messaging.viewholder.MessageCommentViewHolder;
import messaging.viewholder.OfflineViewHolder;
import messaging.viewholder.ReplyCommentViewHolder;
import messaging.viewholder.SimpleViewHolder;

import androidx.core.util.Pair;

/**
 * Adapter backing the Direct Message comment thread.
 */
public class DirectMessageAdapter extends RecyclerView.Adapter<BaseViewHolder> {
  public interface RefreshListener {
    void onRefresh();
  }

  public interface LoadListener {
    void onLoaded(DirectMessageAdapter adapter);
  }

  /**
   * These are 5 and 60 seconds.
   */
  private static final int POLL_DELAY_INIT_MS = 5 * (int)DateUtils.SECOND_IN_MILLIS;
  private static final int POLL_DELAY_MAX_MS  = 60 * (int)DateUtils.SECOND_IN_MILLIS;


  /**
   * The key in the items array equals itemId, and layoutId also serves as the view type.
   */
  public static class ThreadItem {
    public final int itemId;
    public final int layoutId;


    public ThreadItem(int id, int layoutId) {
      itemId = id;
      this.layoutId = layoutId;
    }
  }


  public static class CommentItem extends ThreadItem {
    public final int commentIndex;

    /**
     * The commentIndex is valid only against the comment list this item was built with.
     */
    public CommentItem(int id, int commentIndex, boolean isFan) {
      super(id, isFan ? R.layout.direct_message_sent_comment : R.layout.direct_message_received_comment);
      this.commentIndex = commentIndex;
    }

    public int getCommentIndex() {
      return commentIndex;
    }
  }


  public static class CommentDiffCallback extends DiffUtil.Callback {
    public final DeprecatedMessageDetails oldDetails;
    public final DeprecatedMessageDetails newDetails;
    public final List<DeprecatedComment> oldComments;
    public final List<DeprecatedComment> newComments;
    public SparseArray<ThreadItem> oldItems;
    public SparseArray<ThreadItem> newItems;

    public CommentDiffCallback(DeprecatedMessageDetails oldDetails, DeprecatedMessageDetails newDetails,
                               List<DeprecatedComment> oldComments, List<DeprecatedComment> newComments,
                               int oldOffset, int newOffset,
                               boolean wasLoadingOldComments, boolean isLoadingOldComments) {
      this.oldDetails = oldDetails;
      this.newDetails = newDetails;
      this.oldComments = oldComments;
      this.newComments = newComments;

      // Both item lists are built eagerly, and the adapter adopts newItems as its own items after
      // constructing this callback.
      oldItems = buildItems(oldDetails, oldComments, oldOffset, wasLoadingOldComments);
      newItems = buildItems(newDetails, newComments, newOffset, isLoadingOldComments);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      // Positions index the lists built in the constructor, not the adapter's current items.
      ThreadItem oldItem = oldItems.get(oldItemPosition);
      ThreadItem newItem = newItems.get(newItemPosition);

      // If they're both comments loaders, treat them as different items.
      if (layoutIdOf(oldItem) == R.layout.direct_message_loading_older &&
          layoutIdOf(newItem) == R.layout.direct_message_loading_older) {
        return false;
      }

      // If they're both new comment loaders, treat them as different items.
      if (layoutIdOf(oldItem) == R.id.bulk_message_new_comments_loader &&
          layoutIdOf(newItem) == R.id.bulk_message_new_comments_loader) {
        return false;
      }

      // If they're both comments, treat them as different items.
      if (oldItem instanceof CommentItem && newItem instanceof CommentItem) {
        return false;
      }

      // Otherwise fall back to the content check.
      return areItemsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
      ThreadItem oldItem = oldItems.get(oldItemPosition);
      ThreadItem newItem = newItems.get(newItemPosition);

      // If they're both comments, use a deep equality check.
      if (oldItem instanceof CommentItem && newItem instanceof CommentItem) {
        CommentItem oldComment = (CommentItem)oldItem;
        CommentItem newComment = (CommentItem)newItem;
        // Each commentIndex points into the list its item was built from, so oldComments and
        // newComments must be the exact lists that were passed to buildItems.
        return oldComments.get(oldComment.commentIndex).equals(newComments.get(newComment.commentIndex));
      }

      // We know that one is not a comment at this point. If they're both not comments, check that they're the same general item type.
      if (!(oldItem instanceof CommentItem) && !(newItem instanceof CommentItem)) {
        // Two non-comment rows match when their layout ids are equal.
        return layoutIdOf(oldItem) == layoutIdOf(newItem);
      }

      // Make sure these are both sets of comments loaders, else we know they're not equal.
      if (layoutIdOf(oldItem) == R.id.bulk_message_comments_loader &&
          layoutIdOf(newItem) == R.id.bulk_message_comments_loader) {
        return true;
      }

      if (layoutIdOf(oldItem) == R.id.bulk_message_new_comments_loader &&
          layoutIdOf(newItem) == R.id.bulk_message_new_comments_loader) {
        return true;
      }

      return false;
    }

    @Override
    public int getNewListSize() {
      return newItems.size();
    }

    @Override
    public int getOldListSize() {
      return oldItems.size();
    }

    public SparseArray<ThreadItem> getNewItems() {
      return newItems;
    }
  }


  /**
   * Background class used to poll and update comments on a thread.
   *
   * <p>The polling starts when the {@linkplain DirectMessageAdapter#startPolling()} method is called and
   * stops when {@linkplain DirectMessageAdapter#stopPolling()} is called.</p>
   *
   * <p>If a poll returns no new comments, the delay before the next poll doubles, up to a maximum.</p>
   */
  public static class CommentPoller implements Runnable {
    /**
     * The handler queue holds this runnable between polls, and the weak reference keeps a pending
     * poll from keeping the adapter alive.
     */
    public final WeakReference<DirectMessageAdapter> ownerRef;
    public long pollDelayMs = POLL_DELAY_INIT_MS;

    public CommentPoller(DirectMessageAdapter owner) {
      this.ownerRef = new WeakReference<>(owner);
    }

    public final void schedulePoll(int commentCount) {
      DirectMessageAdapter owner = ownerRef.get();

      // If no comments were returned, increase the diff in poll times.
      long delay = POLL_DELAY_INIT_MS;
      if (commentCount == 0) {
        // Doubles the previous delay and caps it at the maximum. Consecutive empty polls wait 10,
        // 20, 40, 60, then 60 seconds, and any poll that returns comments resets the delay to 5
        // seconds.
        delay = Utils.clamp(pollDelayMs * 2, 0L, POLL_DELAY_MAX_MS);
      }

      // If polling has not been cancelled, schedule the next poll now.
      if (owner != null && owner.polling) {
        owner.handler.removeCallbacks(this);
        owner.handler.postDelayed(this, delay);
      }

      // Stored even when nothing was scheduled, so an empty poll after a restart still doubles
      // from this value.
      pollDelayMs = delay;
    }

    @Override
    public void run() {
      final DirectMessageAdapter owner = ownerRef.get();
      if (owner == null || !owner.polling) {
        return;
      }

      // With no comments yet, a null token is sent as the starting point.
      CommentToken lastToken = null;
      if (owner.comments != null && !owner.comments.isEmpty()) {
        lastToken = owner.comments.get(owner.comments.size()-1).getToken();
      }

      owner.service.fetchComments(owner.token, lastToken)
          .addSuccessListener(new Promise.MainThreadSuccessListener<Pair<Boolean, List<DeprecatedComment>>>() {
            @Override
            public void onSuccessOnMainThread(Pair<Boolean, List<DeprecatedComment>> promisedResult) {
              DirectMessageAdapter owner = ownerRef.get();
              if (owner == null) {
                return;
              }

              if (promisedResult == null || promisedResult.second.isEmpty()) {
                // No results in the poll, so schedule the next poll.
                schedulePoll(0);
              } else {
                // Append the new comments to the current ones.
                List<DeprecatedComment> newComments = new LinkedList<>(owner.comments);
                newComments.addAll(promisedResult.second);

                // The offset passed here is the number of newly appended comments.
                owner.applyDetails(owner.details, newComments, promisedResult.second.size(), owner.isLoadingOlder());
                owner.notifyRefresh();

                // If there are still more comments to retrieve, poll again now.
                if (promisedResult.first) {
                  // Fetches the next page at once, skipping the delay; run() checks the polling
                  // flag again first.
                  run();
                } else {
                  // Schedule the next poll.
                  schedulePoll(promisedResult.second.size());
                }
              }
            }
          })
          .addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String errorMessage, Throwable error) {
              BCLog.DATA_LOG.warnException(error, "Could not poll for new comments");
              schedulePoll(0);
            }
          });
    }
  }


  public final MessageController service;

  public List<DeprecatedComment> comments = new LinkedList<>();
  public int commentOffset;

  public DeprecatedMessageDetails details;
  public SparseArray<ThreadItem> items;

  public Handler handler;
  public final CommentPoller poller;
  public boolean polling;

  public LoadListener loadListener;
  public Promise<DeprecatedMessageDetails> detailsRequest;
  public Promise<Pair<Boolean, List<DeprecatedComment>>> olderCommentsRequest;
  public CommentViewHolder.ViewData.Builder binder;
  public RefreshListener refreshListener;

  public final long artistId;
  public String artistName;
  public long artistImageId;
  public final MessageToken token;


  /**
   * Instantiates a new adapter to populate a message thread recycler view.
   *
   * @param service The controller being used to talk to the Messaging service.
   * @param artistId ID of the artist for the view.
   * @param artistName artist's name
   * @param artistImageId artist's photo ID
   * @param token The token of the message.
   */
  public DirectMessageAdapter(MessageController service, long artistId, String artistName, long artistImageId, MessageToken token) {
    this.service = service;
    this.artistId = artistId;
    this.artistName = artistName;
    this.artistImageId = artistImageId;
    this.token = token;
    this.items = new SparseArray<>(30);
    // Uses the main looper, so the poller and the posted loader update run on the same thread as
    // the main-thread promise callbacks.
    this.handler = new Handler(Looper.getMainLooper());
    this.poller = new CommentPoller(this);
    // With stable ids off, updates rely on the diff dispatch and the position-keyed items rather
    // than on getItemId.
    this.setHasStableIds(false);

    loadDetails();
  }


  /**
   * Gets the token for the comment that is loaded as the first one in the list.
   * @return The {@linkplain CommentToken} of the first comment or {@code null} if there is no comment list.
   */
  private CommentToken getFirstCommentToken() {
    if (comments == null) {
      return null;
    }

    return comments.get(0).getToken();
  }

  /**
   * Gets the last comment token in the list of displayed comments. If there are no comments, will return {@code null}.
   * @return The {@linkplain CommentToken} or {@code null}.
   */
  public CommentToken getLastCommentToken() {
    if (comments.isEmpty()) {
      return null;
    }

    return comments.get(comments.size()-1).getToken();
  }


  /**
   * Stops polling for comments.
   *
   * @see #startPolling()
   */
  public void stopPolling() {
    // Only queued polls are removed; a fetch already running is not cancelled.
    polling = false;
    handler.removeCallbacks(poller);
  }

  /**
   * Starts polling for comments.
   *
   * @see #stopPolling()
   */
  public void startPolling() {
    // Without details the poller is still posted, but run() returns at once while polling is
    // false.
    polling = details != null;
    // Removing first keeps at most one poll queued when startPolling is called repeatedly.
    handler.removeCallbacks(poller);
    handler.postDelayed(poller, POLL_DELAY_INIT_MS);
  }

  /**
   * Sets the listener to be notified when the details request completes.
   *
   * <p>The listener is called once and then cleared.</p>
   *
   * @param listener The listener being notified.
   */
  public void setLoadListener(LoadListener listener) {
    this.loadListener = listener;
  }

  /**
   * Sets the listener for the background poll changes.
   * @param listener The listener being set.
   */
  public void setRefreshListener(RefreshListener listener) {
    this.refreshListener = listener;
  }

  public void notifyRefresh() {
    if (refreshListener != null) {
      refreshListener.onRefresh();
    }
  }

  /**
   * Callers must pass a fresh list rather than edit comments in place. The diff reads old and new
   * comments by index, and an in-place edit would leave the two sides identical. Every caller in
   * this class copies first.
   */
  public final void applyDetails(DeprecatedMessageDetails itemDetails, List<DeprecatedComment> itemComments, int commentOffset, boolean includeCommentsLoader) {
    DeprecatedMessageDetails oldDetails = details;
    List<DeprecatedComment> oldComments = comments;
    int oldCommentOffset = this.commentOffset;

    // If this is the first set of data, set it, notify, and return. We can't perform a diff check without a source data set.
    boolean firstDataLoad = false;
    // Comments starts as an empty list, so in practice missing details alone marks the first load.
    // The full rebuild also replaces any offline placeholder row.
    if (oldDetails == null || oldComments == null) {
      this.items = buildItemArray(itemDetails, itemComments, commentOffset, includeCommentsLoader);
      firstDataLoad = true;
    }

    this.details = itemDetails;
    this.comments = itemComments;
    this.commentOffset = commentOffset;

    // Artist name and image are copied without change checking.
    this.artistName = itemDetails.getArtistName();
    this.artistImageId = itemDetails.getArtistImageId();

    if (firstDataLoad) {
      this.notifyDataSetChanged();
      return;
    }

    // The old item list is rebuilt from the previous details, comments and offset instead of being
    // taken from items. It has the loader row exactly when the items currently shown start with it.
    boolean wasLoadingOlder = items.size() > 0 && layoutIdOf(items.get(0)) == R.layout.direct_message_loading_older;
    CommentDiffCallback diffCallback = new CommentDiffCallback(oldDetails, itemDetails, oldComments, itemComments, oldCommentOffset, commentOffset, wasLoadingOlder, includeCommentsLoader);
    // Items is replaced before the updates are dispatched, so every later getItemCount,
    // getItemViewType or bind reads the new list.
    items = diffCallback.getNewItems();
    DiffUtil.DiffResult d = DiffUtil.calculateDiff(diffCallback);
    d.dispatchUpdatesTo(this);
  }


  // Adds a single comment to the end of the current list.
  public void addComment(DeprecatedComment comment) {
    // Comments must be loaded before one can be added.
    if (comments == null) {
      throw new UnsupportedOperationException("Cannot add a comment before initial comments are initialized..");
    }

    List<DeprecatedComment> newComments = new ArrayList<>(comments.size() + 1);
    newComments.addAll(comments);
    newComments.add(comment);

    applyDetails(details, newComments, commentOffset, false);
  }

  public void deleteComment(final DeprecatedComment comment) {
    service.deleteComment((MessageToken) details.getToken(), comment.getToken())
        .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
          @Override
          public void onSuccessOnMainThread(Void unused) {
            // Copies the comments as they are when the delete succeeds, not when it was requested,
            // so comments appended meanwhile are kept. Remove drops the first element equal to
            // comment.
            List<DeprecatedComment> updatedComments = new ArrayList<>(getCommentsOf(DirectMessageAdapter.this));
            updatedComments.remove(comment);
            applyDetailsTo(DirectMessageAdapter.this, getDetailsOf(DirectMessageAdapter.this), updatedComments, getCommentOffset(DirectMessageAdapter.this), false);
          }
        })
        .addFailureListener(new Promise.MainThreadFailureListener() {
          @Override
          public void onFailureOnMainThread(String errorMessage, Throwable error) {
            Toast.makeText(TellaTo.getInstance(), R.string.error_delete_comment, Toast.LENGTH_LONG).show();
          }
        });
  }


  // Getters
  public long getArtistId() {
    return artistId;
  }

  public String getArtistName() {
    return artistName;
  }

  public long getArtistImageId() {
    return artistImageId;
  }

  private Promise<DeprecatedMessageDetails> loadDetails() {
    // Returns the request already in flight, so repeated retries from the offline row start only
    // one fetch.
    if (detailsRequest != null) {
      return detailsRequest;
    }

    // Polling stays off until details arrive; startPolling runs only on success.
    stopPolling();
    detailsRequest = service.fetchMessageDetails(token)
        .addSuccessListener(new Promise.MainThreadSuccessListener<DeprecatedMessageDetails>() {
          @Override
          public void onSuccessOnMainThread(DeprecatedMessageDetails result) {
            List<DeprecatedComment> comments = new ArrayList<>(result.getCommentsHead());
            applyDetails(result, comments, 0, false);
            startPolling();
          }
        })
        .addFailureListener(new Promise.MainThreadFailureListener() {
          @Override
          public void onFailureOnMainThread(String errorMessage, Throwable error) {
            handleLoadError(errorMessage, error);
          }
        })
        .addCompletionListener(new Promise.MainThreadCompletionListener() {
          @Override
          public void runOnMainThread() {
            // Cleared on both outcomes so a later retry can fetch again. The load listener fires
            // for one completed request and is then dropped.
            detailsRequest = null;

            if (loadListener != null) {
              loadListener.onLoaded(DirectMessageAdapter.this);
              loadListener = null;
            }
          }
        });

    return detailsRequest;
  }

  private void handleLoadError(String errorMessage, Throwable error) {
    if (error instanceof IOException) {
      // The offline row is used only when nothing has been shown yet. Once the thread has content,
      // an IO failure shows a toast and keeps the thread.
      if (details == null && items.size() == 0) {
        // Key 0 is position 0, and the first successful applyDetails replaces the whole array.
        items.put(0, new ThreadItem(0, R.layout.offline_message_holder));
        notifyDataSetChanged();
      } else {
        Toast.makeText(TellaTo.getInstance(), R.string.util_label_offline_alert, Toast.LENGTH_LONG).show();
      }
    } else {
      BCLog.UI_LOG.errorException(error, "Could not load message details for token:", this.token);
      Toast.makeText(TellaTo.getInstance(), R.string.error_message_details, Toast.LENGTH_LONG).show();
    }
  }

  public boolean isLoadingOlder() {
    return olderCommentsRequest != null;
  }

  public DeprecatedMessageDetails getDetails() {
    return details;
  }

  public MessageToken getToken() {
    return token;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    // Only used when stable ids are on, which the constructor turns off.
    ThreadItem item = items.get(position);
    if (item instanceof CommentItem) {
      DeprecatedComment comment = comments.get(((CommentItem)item).getCommentIndex());
      return comment.hashCode();
    }

    return layoutIdOf(item);
  }

  @Override
  public int getItemViewType(int position) {
    ThreadItem item = items.get(position);
    return layoutIdOf(item);
  }

  /**
   * Loads more comments into the head of the list, if there are any and they aren't already being loaded.
   */
  public void loadOlderComments() {
    if (this.detailsRequest != null || this.olderCommentsRequest != null) {
      return; // Details still loading, or already loading older comments
    }

    if (this.details == null || this.details.haveAllCommentsBeenLoaded()) {
      return; // Data not loaded, or there are no more comments to load
    }

    // Find the token to use to get older comments.
    final CommentToken olderThan = getFirstCommentToken();
    if (olderThan == null) {
      return; // Nothing to request with
    }

    // Halt polling while we load more comments.
    this.stopPolling();

    // Copy current comments to restore our list after we've applied the loading state to the adapter.
    final List<DeprecatedComment> currentComments = new ArrayList<>(comments);

    // Post an update to render the new comment loader before we actually do anything..
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // Runs on a later main-thread turn, after olderCommentsRequest has been assigned below. It
        // shows the loader row at position 0 and leaves the comments unchanged.
        applyDetails(details, currentComments, 0, true);
      }
    });

    // Request more comments
    this.olderCommentsRequest = this.service.fetchCommentsPage(this.token, olderThan)
        .addSuccessListener(new Promise.MainThreadSuccessListener<Pair<Boolean, List<DeprecatedComment>>>() {
          @Override
          public void onSuccessOnMainThread(Pair<Boolean, List<DeprecatedComment>> result) {
            List<DeprecatedComment> mergeResult = new ArrayList<>(result.second.size() + getCommentsOf(DirectMessageAdapter.this).size());

            mergeResult.addAll(result.second);
            // Merges the older page first, then the snapshot taken before the request. Polling is
            // halted meanwhile because any comment appended after the snapshot would be dropped by
            // this merge.
            mergeResult.addAll(currentComments);

            DeprecatedMessageDetails newDetails = (result.first)
                ? getDetailsOf(DirectMessageAdapter.this) // There are more comments to load
                : getDetailsOf(DirectMessageAdapter.this).allCommentsLoaded();
            applyDetailsTo(DirectMessageAdapter.this, newDetails, mergeResult, getCommentOffset(DirectMessageAdapter.this), false);
          }
        })
        .addFailureListener(new Promise.MainThreadFailureListener() {
          @Override
          public void onFailureOnMainThread(String errorMessage, Throwable error) {
            BCLog.UI_LOG.errorException(error, "Could not load more comments for message with token:", getTokenOf(DirectMessageAdapter.this), "older than comment with token:", olderThan);
            Toast.makeText(TellaTo.getInstance(), R.string.error_message_more_comments, Toast.LENGTH_LONG).show();

            // Finish the loading process off by updating our state to remove the loading comment indicator.
            applyDetailsTo(DirectMessageAdapter.this, getDetailsOf(DirectMessageAdapter.this), currentComments, getCommentOffset(DirectMessageAdapter.this), false);
          }
        })
        .addCompletionListener(new Promise.MainThreadCompletionListener() {
          @Override
          public void runOnMainThread() {
            // Cleared on both success and failure so loadOlderComments can run again; polling then
            // resumes.
            olderCommentsRequest = null;
            startPolling();
          }
        });
  }

  @Override
  public void onBindViewHolder(BaseViewHolder holder, int position) {
    // Check if we're binding a comment.
    if (holder instanceof CommentViewHolder) {
      // The builder is created once, with the artist values of that moment. Later changes to
      // artistName or artistImageId do not reach it.
      if (binder == null) {
        binder = new CommentViewHolder.ViewData.Builder(this, artistId, artistName, artistImageId);
      }

      ThreadItem item = items.get(position);
      binder.setComments(comments)
          .setDetails(details)
          .setPosition(commentOffset)
          .setPagination(item);

      CommentViewHolder vh = (CommentViewHolder)holder;
      vh.bind(binder.build());

      // Inform the service of the comment being seen.
      if (item instanceof CommentItem) {
        CommentItem commentItem = (CommentItem)item;
        DeprecatedComment comment = comments.get(commentItem.getCommentIndex());

        // This code never changes the comment's seen state, so every bind of such a comment,
        // rebinds included, calls markCommentSeen.
        if (!comment.hasBeenSeen() || comment.hasAckWhenSeenFlag()) {
          service.markCommentSeen(comment.getToken());
        }
      }

      return;
    }

    // Check if we're binding an offline view.
    if (holder instanceof OfflineViewHolder) {
      OfflineViewHolder vh = (OfflineViewHolder)holder;
      vh.setReloadListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          loadDetails();
        }
      });

      return;
    }
  }

  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (viewType == R.layout.direct_message_received_comment) {
      View v = inflater.inflate(R.layout.direct_message_received_comment, parent, false);
      return new MessageCommentViewHolder(v);
    }
    else if (viewType == R.layout.direct_message_sent_comment) {
      View v = inflater.inflate(R.layout.direct_message_sent_comment, parent, false);
      return new ReplyCommentViewHolder(v);
    }
    else if (viewType == R.layout.direct_message_loading_older) {
      View v = inflater.inflate(R.layout.direct_message_loading_older, parent, false);
      return new SimpleViewHolder(v);
    }
    else if (viewType == R.layout.offline_message_holder) {
      View v = inflater.inflate(R.layout.offline_message_holder, parent, false);
      return new OfflineViewHolder(v);
    }

    // Any layout id that can appear in items needs a branch here.
    throw new UnsupportedOperationException("Unknown viewType: " + viewType + " requested.");
  }

  @Override
  public void onViewAttachedToWindow(BaseViewHolder holder) {
    super.onViewAttachedToWindow(holder);

    // When the first item is shown, load older comments.
    if (holder.getAdapterPosition() == 0 && !isLoadingOlder()) {
      loadOlderComments();
    }
  }


  public static SparseArray buildItems(DeprecatedMessageDetails details, List comments, int commentOffset, boolean includeCommentsLoader) {
    return buildItemArray(details, comments, commentOffset, includeCommentsLoader);
  }

  public static boolean isPolling(DirectMessageAdapter adapter) {
    return adapter.polling;
  }

  public static MessageController getService(DirectMessageAdapter adapter) {
    return adapter.service;
  }

  public static Handler getHandler(DirectMessageAdapter adapter) {
    return adapter.handler;
  }

  public static void onLoadFailed(DirectMessageAdapter adapter, String errorMessage, Throwable error) {
    adapter.handleLoadError(errorMessage, error);
  }

  public static MessageToken getTokenOf(DirectMessageAdapter adapter) {
    return adapter.token;
  }

  public static void applyDetailsTo(DirectMessageAdapter adapter, DeprecatedMessageDetails details, List comments, int commentOffset, boolean includeCommentsLoader) {
    adapter.applyDetails(details, comments, commentOffset, includeCommentsLoader);
  }

  public static DeprecatedMessageDetails getDetailsOf(DirectMessageAdapter adapter) {
    return adapter.details;
  }

  public static Promise setOlderRequest(DirectMessageAdapter adapter, Promise promise) {
    adapter.olderCommentsRequest = promise;
    return adapter.olderCommentsRequest;
  }

  public static List getCommentsOf(DirectMessageAdapter adapter) {
    return adapter.comments;
  }

  public static int getCommentOffset(DirectMessageAdapter adapter) {
    return adapter.commentOffset;
  }

  public static Promise setDetailsRequest(DirectMessageAdapter adapter, Promise promise) {
    adapter.detailsRequest = promise;
    return adapter.detailsRequest;
  }

  public static LoadListener getLoadListener(DirectMessageAdapter adapter) {
    return adapter.loadListener;
  }

  public static LoadListener setLoadListenerFor(DirectMessageAdapter adapter, LoadListener loadListener) {
    adapter.loadListener = loadListener;
    return adapter.loadListener;
  }

  public static Promise retryLoad(DirectMessageAdapter adapter) {
    return adapter.loadDetails();
  }

  public static SparseArray<ThreadItem> buildItemArray(DeprecatedMessageDetails itemDetails, List<DeprecatedComment> itemComments, int commentOffset, boolean includeCommentsLoader) {
    // Leaves ten slots of headroom over the comment count; the SparseArray grows if more are
    // needed.
    int totalSize = itemComments.size() + 10;
    SparseArray<ThreadItem> itemArray = new SparseArray<>(totalSize);

    int index = 0;
    // Keys equal adapter positions and must run contiguously from 0, because getItemCount uses
    // size() and lookups use get(position). With the loader and three comments, key 0 is the
    // loader and keys 1 to 3 hold comment indexes 0 to 2.
    if (includeCommentsLoader) {
      itemArray.put(0, new ThreadItem(0, R.layout.direct_message_loading_older));
      index = 1;
    }

    // Comments written by the signed-in fan are shown as sent comments.
    long userId = Controllers.getBioController().getId();
    for (int i = 0; i < itemComments.size(); i++) {
      // A comment whose fan id matches the signed-in fan's id uses the sent layout; every other
      // comment uses the received layout.
      boolean isFanComment = itemComments.get(i).getFanId() == userId;
      int itemId = index;
      itemArray.put(itemId, new CommentItem(itemId, i, isFanComment));
      index += 1;
    }

    return itemArray;
  }

  private static final int layoutIdOf(ThreadItem item) {
    return item.layoutId;
  }
}
