/*
 * Coordinates the messaging side of the app: inbox read state, dismissing and deleting messages,
 * loading messages and comments, and marking items as seen. Most operations call the messaging
 * API, and on success they update local state, post an event to observers on the main thread
 * through trigger, and reload the MESSAGES story group through the home controller. Seen message
 * and comment tokens are pushed into one processor whose batched stream is handed to the messaging
 * API in the constructor. A full reload from getBulkMessages clears the record of opened message
 * details, which getBulkMessageDetails then refills.
 */
package com.mivevex.android.messaging;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import androidx.core.util.Pair;

import com.mivevex.android.controller.FollowController;
import com.mivevex.android.messaging.api.LocalReadMessagesStore;
import com.mivevex.android.messaging.api.ReadMessagesStore;
import com.mivevex.android.messaging.event.BulkMessageLoadFailedEvent;
import com.mivevex.android.messaging.event.CommentDeletedEvent;
import com.mivevex.android.messaging.event.CommentPostedEvent;
import com.mivevex.android.messaging.event.InboxMessageDeletedEvent;
import com.mivevex.android.messaging.event.InboxMessageMarkedAsReadEvent;
import com.mivevex.android.messaging.model.DismissedMessagesProvider;
import com.mivevex.android.messaging.model.DismissedStoriesFilter;
import com.mivevex.android.messaging.util.BulkMessageUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.StoryMutator;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.MessageDetails;
import com.mivevex.tellato.messaging.data.MessageStory;
import com.mivevex.tellato.polling.data.NewCountsResponse;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.PublishProcessor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements DismissedMessagesProvider so that the DismissedStoriesFilter built with this instance
 * can ask isDismissed while filtering loaded messages.
 */
public class MessageController implements DismissedMessagesProvider {

    /**
     * Length in milliseconds of each batching window for seen tokens.
     */
    private static final long FLUSH_DELAY = 1000;
    private static final BCLog log = BCLog.defaultLog;

    /**
     * Used as a concurrent set, with each token mapped to itself. Entries are added only after the
     * server confirms a delete or dismiss, and nothing in this class removes them.
     */
    private final ConcurrentHashMap<MessageToken,MessageToken> mDismissedMessages = new ConcurrentHashMap<>();

    /**
     * Receives every message and comment token marked as seen; it is the source of the batched
     * stream built in the constructor.
     */
    private final PublishProcessor<Token> mTokenProcessor;
    /**
     * Set of message tokens whose details loaded successfully, keyed and valued by the same token;
     * it is emptied whenever the message list is reloaded from the start.
     */
    private final ConcurrentHashMap<Token, Token> mSeenMessagesForCommentNewness;
    private final WeakObservable mEventTarget;
    private final ReadMessagesStore mReadMessagesStore;
    /**
     * An unsynchronized LinkedHashSet, read and written only by markCommentSeen, which is
     * annotated to run on the main thread.
     */
    private final Set<CommentToken> mCommentsMarkedAsSeen;
    /**
     * Built with this controller as its provider, so each check consults isDismissed and therefore
     * mDismissedMessages.
     */
    private final DismissedStoriesFilter mDismissedStoriesFilter;

    public MessageController() {
        mTokenProcessor = PublishProcessor.create();
        mSeenMessagesForCommentNewness = new ConcurrentHashMap<>();
        mEventTarget = new WeakObservable("message-controller");
        mReadMessagesStore = new LocalReadMessagesStore();
        mCommentsMarkedAsSeen = new LinkedHashSet<>();
        mDismissedStoriesFilter = new DismissedStoriesFilter(this);

        // distinct drops any token already emitted over the life of the subscription, not only
        // within one window, and buffer gathers tokens into one list per 1000 ms window. Example:
        // A, B, A within one second yields [A, B], and a later A is dropped entirely. Tokens
        // pushed before anything subscribes are lost, because a PublishProcessor only relays to
        // current subscribers.
        Flowable<List<Token>> markAsReadObservable = Flowable.fromPublisher(mTokenProcessor)
                .distinct()
                .buffer(FLUSH_DELAY, TimeUnit.MILLISECONDS)
                .filter(new Predicate<List<Token>>() {
                    @Override
                    public boolean test(@NonNull List<Token> tokens) throws Exception {
                        // buffer emits a list at the end of every window even when nothing
                        // arrived, so empty windows are removed here and never reach the API.
                        return !tokens.isEmpty();
                    }
                });
        Apis.messaging().registerMarkAsReadFlowable(markAsReadObservable);
    }

    public void clearLocalInboxMessagesReadInfo() {
        mReadMessagesStore.clearLocalReads();
    }

    /**
     * True only when getBulkMessageDetails succeeded for this token since the last reload from the
     * start.
     */
    public boolean hasUserSeenMessageDetails(Token token) {
        return mSeenMessagesForCommentNewness.containsKey(token);
    }

    /**
     * Delegates to the read store, passing along the server's own read flag for the store to
     * combine with any locally recorded read.
     */
    public Promise<Boolean> hasInboxMessageBeenRead(@android.support.annotation.NonNull final String inboxMessageToken, boolean originalServerValue) {
        return mReadMessagesStore.hasInboxMessageBeenRead(inboxMessageToken, originalServerValue);
    }

    /**
     * Convenience overload that looks the message up by the string form of its message token.
     */
    public Promise<Void> markInboxMessageAsRead(@android.support.annotation.NonNull final InboxMessageStory message, final boolean read) {
        return markInboxMessageAsRead(message.getMessageToken()
                .toString(), read);
    }

    public Promise<Void> markInboxMessageAsRead(@android.support.annotation.NonNull final String messageToken, final boolean read) {
        // Scans the MESSAGES group for the first inbox story with a matching message token and
        // keeps its story token; storyToken stays null when no such story is loaded.
        List<Story> messageStories = Controllers.home()
                .getStories(StoryGroup.MESSAGES);
        Token storyToken = null;
        for (Story s : messageStories) {
            if (!(s instanceof InboxMessageStory)) {
                continue;
            }
            InboxMessageStory ims = (InboxMessageStory) s;
            if (ims.getMessageToken().toString().equals(messageToken)) {
                storyToken = ims.getStoryToken();
                break;
            }
        }

        Promise<Void> promise;
        // The two branches differ only in whether the loaded feed story is updated. In both, the
        // event is queued only after the read store's write completes.
        if (storyToken == null) {
            // mark as read in the read messages store only (there is no local feed item)
            promise = mReadMessagesStore.markInboxMessageAsRead(messageToken, read)
                    .then(new Promise.ThenPromiseListener<Void, Void>() {

                        @Override
                        public Promise<Void> then(Void data) {
                            // Reports the new read state with the string message token, posted to
                            // observers on the main thread.
                            trigger(new InboxMessageMarkedAsReadEvent(messageToken, read));
                            return new Promise<Void>().resolve(null);
                        }

                    });
        } else {
            // The feed story gets the current time as its seen date (0 when marked unread) before
            // the store write starts.
            // The event below still waits for the store.
            Controllers.home()
                    .mutateStories(new StoryMutator() {

                        @Override
                        public Story mutate(Story story) {
                            if (story instanceof InboxMessageStory) {
                                InboxMessageStory ims = (InboxMessageStory) story;
                                if (ims.getMessageToken()
                                        .toString()
                                        .equals(messageToken)) {
                                    // Example: marking read at time T stores T as the seen date,
                                    // while marking unread stores 0. The mutator returns every
                                    // other story unchanged.
                                    story = ims.setSeenDateMillis(read ? System.currentTimeMillis() : 0L);
                                }
                            }
                            return story;
                        }

                    });
            promise = mReadMessagesStore.markInboxMessageAsRead(messageToken, read)
                    .then(new Promise.ThenPromiseListener<Void, Void>() {

                        @Override
                        public Promise<Void> then(Void data) {
                            trigger(new InboxMessageMarkedAsReadEvent(messageToken, read));
                            return new Promise<Void>().resolve(null);
                        }

                    });
        }
        // Resolves after the store write and after the event has been queued, not after observers
        // run.
        return promise;
    }

    /**
     * Dismisses the message on the server, passing its newest comment token, then posts
     * InboxMessageDeletedEvent keyed by the story token string. Unlike dismissMessage, it neither
     * records the token in mDismissedMessages nor reloads the messages group. A failure is only
     * logged, and the caller still receives the chain.
     */
    public Promise<Void> deleteInboxMessage(@android.support.annotation.NonNull final InboxMessageStory message) {
        return dismissInboxMessage(message.getMessageToken(), message.getNewestCommentToken())
                .done(new Promise.DoneListener<Void>() {
                    @Override
                    public void onPromiseDone(Void data) {
                        trigger(new InboxMessageDeletedEvent(message.getStoryToken()
                                .toString()));
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String msg, Throwable e) {
                        BCLog.dataLog.w(e, "Could not delete message:", message.getMessageToken()
                                .toString(), ", response:", msg);
                    }
                });
    }

    public Observable getEventTarget() {
        return mEventTarget;
    }

    /**
     * Posts to the main thread so observers always run there, whichever thread completed the
     * promise.
     */
    private void trigger(final Object event) {
        // Events are posted on the main thread
        Platform.getConcurrency().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mEventTarget.notifyObservers(event);
            }
        });
    }

    /**
     * Fetches a batch of messages
     * @param olderThan start from this token (exclusive), can be null if no previous token
     * @return the messages that have not been dismissed
     */
    Promise<List<Story>> getBulkMessages(long bandId, @Nullable MessageToken olderThan, long bandImageIdExtra, String bandNameExtra) {
        // if we're refreshing the whole list, clear cache of seen messages
        if (olderThan == null) {
            // Cleared before the request, so hasUserSeenMessageDetails answers false for every
            // message until details are loaded again.
            mSeenMessagesForCommentNewness.clear();
        }

         return Apis.messaging().getMessages(bandId, olderThan, bandImageIdExtra, bandNameExtra)
                .transform(new Promise.ResultTransformer<List<MessageStory>, List<Story>>() {
                    @Override
                    public List<Story> transform(List<MessageStory> data) {
                        // Copies into a List<Story> to widen the element type, then drops stories
                        // whose message the filter reports as dismissed.
                        return BulkMessageUtils.filter(new ArrayList<Story>(data), mDismissedStoriesFilter);
                    }
                });
    }

    /**
     * @param token the message whose details are loaded
     * @return MessageDetails if it succeeds
     */
    Promise<MessageDetails> getBulkMessageDetails(@android.support.annotation.NonNull final MessageToken token) {
        return Apis.messaging().getMessageDetails(token)
                .done(new Promise.DoneListener<MessageDetails>() {
                    @Override
                    public void onPromiseDone(MessageDetails data) {
                        // Records the token carried by the returned details rather than the
                        // argument.
                        mSeenMessagesForCommentNewness.put(data.getToken(), data.getToken());
                    }
                })
                .error(new Promise.MainThreadErrorListener() {
                    @Override
                    public void onPromiseErrorMain(String message, Throwable e) {
                        // Notifies directly instead of through trigger because a
                        // MainThreadErrorListener already runs on the main thread, then reloads
                        // the messages group.
                        getEventTarget().notifyObservers(new BulkMessageLoadFailedEvent());
                        Controllers.home()
                                .updateStoryGroups(StoryGroup.MESSAGES);
                    }
                });
    }
    
    /**
     * Pass-through to the API; the pair's Boolean and comment list come straight from the API's
     * result.
     */
    Promise<Pair<Boolean,List<com.mivevex.tellato.messaging.data.Comment>>> getMoreComments(@android.support.annotation.NonNull MessageToken token, @android.support.annotation.NonNull CommentToken olderThan) {
        return Apis.messaging().getMessageComments(token, olderThan);
    }

    /**
     * Pass-through; newestToken may be null, and the API decides how to count in that case.
     */
    Promise<Integer> getNewCommentCount(@android.support.annotation.NonNull MessageToken token, @Nullable CommentToken newestToken) {
        return Apis.messaging().getNewCommentCount(token, newestToken);
    }

    /**
     * @param newestToken Last known token, that will be used to filter comments
     * @return A pair containing:
     *   1. If there are more new comments (boolean)
     *   2. List of comments newer than the given token
     */
    Promise<Pair<Boolean,List<com.mivevex.tellato.messaging.data.Comment>>> getNewComments(@android.support.annotation.NonNull MessageToken token, @Nullable CommentToken newestToken) {
        return Apis.messaging().getNewMessageComments(token, newestToken);
    }

    /**
     * Private helper used only by deleteInboxMessage; it has no local side effects.
     */
    private Promise<Void> dismissInboxMessage(@android.support.annotation.NonNull MessageToken token, @Nullable CommentToken commentToken) {
        return Apis.messaging().dismissMessage(token, commentToken);
    }

    @Override
    public boolean isDismissed(@android.support.annotation.NonNull MessageToken token) {
        // Answers from the local set only, so it knows only deletes and dismisses made through
        // this instance.
        return mDismissedMessages.containsKey(token);
    }

    /**
     * After the server delete, records the token before reloading the messages group, so anything
     * that consults isDismissed during the reload already treats the message as gone. The returned
     * promise completes only after the reload.
     */
    Promise<Void> deleteMessage(final @android.support.annotation.NonNull MessageToken token) {
        return Apis.messaging().deleteMessage(token)
                .then(new Promise.ThenPromiseListener<Void, Void>() {

                    @Override
                    public Promise<Void> then(Void data) {
                        mDismissedMessages.put(token, token);
                        return new Promise<Void>().resolve(null);
                    }

                })
                .then(new Promise.ThenPromiseListener<Void, Void>() {

                    @Override
                    public Promise<Void> then(Void data) {
                        return Controllers.home()
                                .updateStoryGroups(StoryGroup.MESSAGES);
                    }

                });
    }

    /**
     * Same order as deleteMessage: server dismiss, record locally, then reload the group. The
     * optional comment token is passed through unchanged.
     */
    Promise<Void> dismissMessage(final @android.support.annotation.NonNull MessageToken token, @Nullable CommentToken commentToken) {
        return Apis.messaging().dismissMessage(token, commentToken)
                .then(new Promise.ThenPromiseListener<Void, Void>() {

                    @Override
                    public Promise<Void> then(Void data) {
                        mDismissedMessages.put(token, token);
                        return new Promise<Void>().resolve(null);
                    }

                })
                .then(new Promise.ThenPromiseListener<Void, Void>() {
                    @Override
                    public Promise<Void> then(Void data) {
                        return Controllers.home()
                                .updateStoryGroups(StoryGroup.MESSAGES);
                    }
                });
    }

    /**
     * On success, posts CommentPostedEvent with the new comment's token and starts a reload of the
     * group without waiting for it; the returned promise carries the posted comment.
     */
    Promise<com.mivevex.tellato.messaging.data.Comment> postComment(final @android.support.annotation.NonNull MessageToken message, final @android.support.annotation.NonNull String commentText) {
        return Apis.messaging().postComment(message, commentText)
                .done(new Promise.DoneListener<com.mivevex.tellato.messaging.data.Comment>() {
                    @Override
                    public void onPromiseDone(com.mivevex.tellato.messaging.data.Comment data) {
                        trigger(new CommentPostedEvent(message, data.getToken()));
                        Controllers.home().updateStoryGroups(StoryGroup.MESSAGES);
                    }
                });
    }

    /**
     * Mirrors postComment: on success, posts CommentDeletedEvent with the message and comment
     * tokens and starts a group reload without waiting.
     */
    public Promise<Void> deleteComment(final @android.support.annotation.NonNull MessageToken message,
                                       final @android.support.annotation.NonNull CommentToken token) {
        return Apis.messaging().deleteComment(token)
                .done(new Promise.DoneListener<Void>() {
                    @Override
                    public void onPromiseDone(Void data) {
                        trigger(new CommentDeletedEvent(message, token));
                        Controllers.home().updateStoryGroups(StoryGroup.MESSAGES);
                    }
                });
    }

    /**
     * No local check against repeats here; the distinct step in the batched stream drops a token
     * already sent.
     */
    void markMessageSeen(final Token token) {
        mTokenProcessor.onNext(token);
    }

    @MainThread
    void markCommentSeen(CommentToken token) {
        // Filters repeats before they reach the processor and logs them; the distinct step in the
        // stream is a second filter.
        if (!mCommentsMarkedAsSeen.contains(token)) {
            log.d("Marking comment seen:", token);
            mCommentsMarkedAsSeen.add(token);
            mTokenProcessor.onNext(token);
        } else {
            log.d("Already marked comment seen:", token);
        }
    }

    /**
     * Builds a minimal followable carrying only the band id, with a null name and controller, and
     * converts the Boolean result into Void.
     */
    Promise<Void> unfollowSender(final long bandId) {
        return Controllers.bandFollow()
                .unfollow(new FollowController.AbsFollowable() {
                    @Override
                    public CharSequence getName() {
                        return null;
                    }

                    @Override
                    public long getId() {
                        return bandId;
                    }

                    @Override
                    public FollowController<FollowController.Followable> getController() {
                        return null;
                    }
                })
                .transform(new Promise.ResultTransformer<Boolean,Void>() {
                    @Override
                    public Void transform(Boolean data) {
                        return null;
                    }
                });
    }

    /**
     * Example: with no feed data, resolves immediately. With forceUpdate false and a current tab
     * that does not include messages, it only polls for new counts and discards the response.
     * Otherwise it reloads the messages group.
     */
    public Promise<Void> refreshInbox(boolean forceUpdate) {
        if (!Controllers.home()
                .hasFeedData()) {
            // no feed data yet, nothing to refresh
            return new Promise<Void>().resolve(null);
        } else if (!forceUpdate && !StoryGroup.MESSAGES.isInCategory(Controllers.home()
                .getCurrentTabCategory())) {
            // inbox is not in the current tab, only poll for new counts
            return Controllers.polling()
                    .pollNow()
                    .transform(new Promise.ResultTransformer<NewCountsResponse, Void>() {
                        @Override
                        public Void transform(NewCountsResponse data) {
                            return null;
                        }
                    });
        } else {
            return Controllers.home()
                    .updateStoryGroups(StoryGroup.MESSAGES);
        }
    }
}
