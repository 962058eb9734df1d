/*
 * Coordinates inbox message actions: each public operation calls the message-comments API, updates
 * local dismissal or seen state on success, and then tells observers through the shared notifier
 * and usually reloads the home feed's MESSAGES group. Observer events are posted through the
 * platform dispatcher or raised from main-thread promise listeners, so all observers receive them
 * the same way. Seen comment and story tokens go into one publish processor whose deduplicated,
 * one-second batches are handed to the API's markAsRead at construction. The controller also
 * observes the discover controller and turns fan-message pushes into a MessagesChangedEvent.
 */
package app.messaging;

import api.Apis;
import api.Controllers;
import app.filter.StoryFilters;
import app.messaging2.ReadStateCache;
import app.messaging2.ReadStateStore;
import app.network.PairList;
import app.push2.PushTypeHolder;
import app.sync.SyncController;
import app.token.CommentMessageTokens;
import app.token.MessageTokenHolder;
import app.token.MessagesChangedEvent;
import app.token.ReplyMessageTokens;
import app.token.TextFlagPair;
import app.token.TextTokenHolder;
import app.token.TokenWithBandId;

import androidx.core.util.Pair;

import android.content.Context;
import android.content.res.Resources;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.messaging.model.DismissedMessagesProvider;
import com.mivevex.android.messaging.model.DismissedStoriesFilter;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.StoryMutator;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import io.reactivex.Flowable;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.PublishProcessor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MessageController implements DismissedMessagesProvider, Observer {
  public static final BCLog LOG = BCLog.DATA_LOG;

  /**
   * Used as a concurrent set, with each token stored as both key and value; isDismissed reads it,
   * and the DismissedStoriesFilter built with this controller as its provider relies on that.
   */
  public final ConcurrentHashMap<MessageToken, MessageToken> dismissedMessages = new ConcurrentHashMap<>();
  public final ReadStateStore seenMessageStore;
  /**
   * Plain LinkedHashSet that remembers every comment passed to markCommentSeen, so a comment is
   * pushed into commentSeenSubject once per controller.
   */
  public final Set<CommentToken> seenComments;
  public final PublishProcessor<Token> commentSeenSubject;
  public final DismissedStoriesFilter dismissedStoriesFilter;
  /**
   * Used as a set of story tokens recorded by fetchMessageDetails; a first-page
   * fetchMessageStories clears it, and isStoryDismissed reads it.
   */
  public final ConcurrentHashMap<Token, Token> storyTokens = new ConcurrentHashMap<>();
  public final WeakObservable notifier;

  public MessageController() {
    commentSeenSubject = PublishProcessor.create();
    notifier = new WeakObservable("message-controller");
    // Registers this instance as an observer, so update starts receiving push events before the
    // rest of the constructor has run.
    Controllers.getPushController().getDiscoverController().addObserver(this);
    seenMessageStore = new ReadStateCache();
    seenComments = new LinkedHashSet<>();
    // The filter is given this controller as its DismissedMessagesProvider, so it reads
    // dismissedMessages through isDismissed when fetchMessageStories filters a page.
    dismissedStoriesFilter = new DismissedStoriesFilter(this);

    // Seen tokens are collected over one second and only non-empty batches are passed on.
    Flowable stream = Flowable
        .fromPublisher(commentSeenSubject)
        .distinct()
        .buffer(1000, TimeUnit.MILLISECONDS)
        .filter(new Predicate<List<Token>>() {
          @Override
          public boolean test(List<Token> value) {
            return !value.isEmpty();
          }
        });
    // The stream is built once per controller, so distinct remembers tokens for the controller's
    // whole life. A token published twice, whether by markCommentSeen or publishStoryToken,
    // reaches markAsRead in at most one batch.
    Apis.getMessageCommentsApi().markAsRead(stream);
  }

  /**
   * Wraps the id in a minimal followable. Only getID is meaningful, name and controller are null,
   * and the unfollow result is dropped.
   */
  public Promise<Void> unfollowBand(long bandId) {
    return Controllers.getBandFollowController()
        .unfollow(new FollowController.FollowableBase() {
          @Override
          public CharSequence getName() {
            return null;
          }

          @Override
          public long getID() {
            return bandId;
          }

          @Override
          public FollowController<FollowController.Followable> getController() {
            return null;
          }
        })
        .map(new Promise.Transformer<Boolean, Void>() {
          @Override
          public Void transform(Boolean input) {
            return null;
          }
        });
  }

  public void clearSeenMessages() {
    seenMessageStore.clear();
  }

  /**
   * Hides nothing locally. Only after the API delete succeeds are observers told through a
   * CommentMessageTokens event and the MESSAGES group reloaded.
   */
  public Promise<Void> deleteComment(final MessageToken messageToken, final CommentToken commentToken) {
    return Apis.getMessageCommentsApi()
               .deleteComment(commentToken)
               .addSuccessListener(new Promise.SuccessListener<Void>() {
                 @Override
                 public void onSuccess(Void data) {
                   postEvent(new CommentMessageTokens(messageToken, commentToken));
                   Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
                 }
               });
  }

  public Promise<Void> deleteMessage(final InboxMessageStory story) {
    // Removes the whole message through the feed API's hideComment, using the story's newest
    // comment token.
    return requestDeleteComment(story.getMessageToken(), story.getNewestCommentToken())
        .addSuccessListener(new Promise.SuccessListener<Void>() {
          @Override
          public void onSuccess(Void data) {
            // Observers are told by the story token's string form, not by the message token used
            // for the request.
            postEvent(new TextTokenHolder(story.getStoryToken().toString()));
          }
        })
        .addFailureListener(new Promise.FailureListener() {
          @Override
          public void onFailure(String response, Throwable error) {
            // Failure is only logged here; no event is posted and no reload is started.
            BCLog.DATA_LOG.warnException(error, "Could not delete message:", story.getMessageToken().toString(), ", response:", response);
          }
        });
  }

  @Override
  public boolean isDismissed(MessageToken id) {
    return dismissedMessages.containsKey(id);
  }

  /**
   * Defers notification to the platform dispatcher, so observers run there rather than on the
   * thread that finished the network call; eventData is captured as passed.
   */
  public final void postEvent(final Object eventData) {
    Platform.getDispatcher().post(new Runnable() {
      @Override
      public void run() {
        notifier.notifyObservers(eventData);
      }
    });
  }

  public final Promise<Void> requestDeleteComment(MessageToken messageToken, CommentToken commentToken) {
    return Apis.getMessageCommentsApi().hideComment(messageToken, commentToken);
  }

  /**
   * Each step runs only if the previous one succeeded. The message is recorded as dismissed after
   * hideComment resolves and before the feed reload starts, so the reload's filtering can already
   * exclude it.
   */
  public Promise<Void> deleteCommentAndDismiss(final MessageToken messageToken, CommentToken commentToken) {
    return Apis.getMessageCommentsApi().hideComment(messageToken, commentToken)
               .then(new Promise.Chainer<Void, Void>() {
                 @Override
                 public Promise<Void> chain(Void input) {
                   dismissedMessages.put(messageToken, messageToken);
                   return new Promise<Void>().resolve(null);
                 }
               })
               .then(new Promise.Chainer<Void, Void>() {
                 @Override
                 public Promise<Void> chain(Void input) {
                   return Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
                 }
               });
  }

  /**
   * Same chain as deleteCommentAndDismiss, but hideComment gets a null comment token.
   */
  public Promise<Void> dismissMessage(final MessageToken messageToken) {
    return Apis.getMessageCommentsApi().hideComment(messageToken, null)
               .then(new Promise.Chainer<Void, Void>() {
                 @Override
                 public Promise<Void> chain(Void input) {
                   dismissedMessages.put(messageToken, messageToken);
                   return new Promise<Void>().resolve(null);
                 }
               })
               .then(new Promise.Chainer<Void, Void>() {
                 @Override
                 public Promise<Void> chain(Void input) {
                   return Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
                 }
               });
  }

  /**
   * Both success listeners receive the details: the first records its token in storyTokens, the
   * second raises MessagesChangedEvent on the main thread. A failure instead sends a
   * MessageTokenHolder for the requested token and reloads the MESSAGES group.
   */
  public Promise<DeprecatedMessageDetails> fetchMessageDetails(final MessageToken token) {
    return Apis.getMessageCommentsApi()
               .getMessageDetails(token)
               .addSuccessListener(new Promise.SuccessListener<DeprecatedMessageDetails>() {
                 @Override
                 public void onSuccess(DeprecatedMessageDetails data) {
                   storyTokens.put(data.getToken(), data.getToken());
                 }
               })
               .addSuccessListener(new Promise.MainThreadSuccessListener<DeprecatedMessageDetails>() {
                 @Override
                 public void onSuccessOnMainThread(DeprecatedMessageDetails data) {
                   getEvents().notifyObservers(new MessagesChangedEvent());
                 }
               })
               .addFailureListener(new Promise.MainThreadFailureListener() {
                 @Override
                 public void onFailureOnMainThread(String response, Throwable error) {
                   getEvents().notifyObservers(new MessageTokenHolder(token));
                   Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
                 }
               });
  }

  public Promise<List<Story>> fetchMessageStories(final long bandId,
                                                           final MessageToken cursor,
                                                           final long olderThanDate,
                                                           final String pagingCookie) {
    // A null cursor marks a first-page request, so tokens recorded by earlier fetchMessageDetails
    // calls are dropped and isStoryDismissed returns false for them again.
    if (cursor == null) {
      storyTokens.clear();
    }
    return Apis.getMessageCommentsApi()
        .getMessageStories(bandId, cursor, olderThanDate, pagingCookie)
        .map(new Promise.Transformer<List<DeprecatedMessageStory>, List<Story>>() {
          @Override
          public List<Story> transform(List<DeprecatedMessageStory> input) {
            // The API list is copied into a List<Story> before filtering, so dismissed messages
            // are removed from what the caller receives.
            return StoryFilters.filterStories(new ArrayList<Story>(input), getDismissedStoriesFilter(MessageController.this));
          }
        })
        .addFailureListener(new Promise.MainThreadFailureListener() {
          @Override
          public void onFailureOnMainThread(String response, Throwable error) {
            // The band id and cursor of the failed page are sent to observers so they can tell
            // which request failed.
            getNotifier(MessageController.this).notifyObservers(new TokenWithBandId(bandId, cursor));
            Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
          }
        });
  }

  /**
   * Exposes the same WeakObservable that postEvent and update notify.
   */
  public Observable getEvents() {
    return notifier;
  }

  public Promise<Pair<Boolean, List<DeprecatedComment>>> fetchComments(MessageToken messageToken,
                                                                                              CommentToken newestCommentToken) {
    return Apis.getMessageCommentsApi().getCommentsAfter(messageToken, newestCommentToken);
  }

  public Promise<Integer> fetchCommentCount(MessageToken messageToken, CommentToken commentToken) {
    return Apis.getMessageCommentsApi().countComments(messageToken, commentToken);
  }

  public Promise<Pair<Boolean, List<DeprecatedComment>>> fetchCommentsPage(MessageToken messageToken,
                                                                                                  CommentToken commentToken) {
    return Apis.getMessageCommentsApi().getCommentsPage(messageToken, commentToken);
  }

  public Promise<Boolean> markMessageSeen(String messageId, boolean seen) {
    // Returns the seen store's isMarkedRead answer for this id and flag; nothing here changes read
    // state.
    return seenMessageStore.isMarkedRead(messageId, seen);
  }

  public boolean isStoryDismissed(Token storyToken) {
    // ConcurrentHashMap.contains tests values; since every entry maps a token to itself, this is
    // the same as checking for the token.
    return storyTokens.contains(storyToken);
  }

  public void markCommentSeen(CommentToken commentToken) {
    // The in-memory set makes repeat calls cheap no-ops that only log; only the first call for a
    // comment publishes it toward markAsRead.
    if (seenComments.contains(commentToken)) {
      LOG.debug("Already marked comment seen:", commentToken);
    } else {
      LOG.debug("Marking comment seen:", commentToken);
      seenComments.add(commentToken);
      commentSeenSubject.onNext(commentToken);
    }
  }

  public Promise<Void> markStorySeen(InboxMessageStory story, boolean seen) {
    return markSeenById(story.getMessageToken().toString(), seen);
  }

  @Override
  public void update(Observable observable, Object data) {
    // Only FanMessage pushes react; any other data or push type is ignored. The event goes through
    // the dispatcher like postEvent.
    if(data instanceof PushTypeHolder) {
      if(PushNotifications.PushType.FanMessage.equals(((PushTypeHolder) data).getPushType())) {
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {
            getNotifier(MessageController.this).notifyObservers(new MessagesChangedEvent());
          }
        });
      }
    }
  }

  /**
   * First searches the loaded MESSAGES stories for an InboxMessageStory whose message token string
   * equals messageId, stopping at the first match. Whether or not one is found, the seen store is
   * updated and a TextFlagPair is posted only after markRead succeeds.
   */
  public Promise<Void> markSeenById(final String messageId, final boolean seen) {
    Token token = null;
    for (Story story : Controllers.getHomeFeedController().getStories(StoryGroup.MESSAGES)) {
      if (story instanceof InboxMessageStory) {
        InboxMessageStory messageStory = (InboxMessageStory)story;
        if (messageStory.getMessageToken().toString().equals(messageId)) {
          token = messageStory.getStoryToken();
          break;
        }
      }
    }
    if (token == null) {
      return seenMessageStore
          .markRead(messageId, seen)
          .then(new Promise.Chainer<Void, Void>() {
            @Override
            public Promise<Void> chain(Void input) {
              postEvent(new TextFlagPair(messageId, seen));
              return new Promise<Void>().resolve(null);
            }
          });
    } else {
      // The feed story is changed right away, before the store write finishes, so the UI shows the
      // new state even if markRead later fails. Seen stores the current time, unseen stores 0.
      Controllers.getHomeFeedController().mutateStories(new StoryMutator() {
        @Override
        public Story mutate(Story original) {
          Story updated = original;
          if (original instanceof InboxMessageStory) {
            InboxMessageStory messageStory = (InboxMessageStory)original;
            if (messageStory.getMessageToken().toString().equals(messageId)) {
              updated = messageStory.setSeenDateMillis(seen ? System.currentTimeMillis() : 0L);
            }
          }
          // Stories that do not match are returned unchanged, so the mutator only rewrites the
          // matching message.
          return updated;
        }
      });

      return seenMessageStore
          .markRead(messageId, seen)
          .then(new Promise.Chainer<Void, Void>() {
            @Override
            public Promise<Void> chain(Void input) {
              postEvent(new TextFlagPair(messageId, seen));
              return new Promise<Void>().resolve(null);
            }
          });
    }
  }

  public void publishStoryToken(Token storyToken) {
    // Feeds the same deduplicated, batched stream as markCommentSeen, but without the seenComments
    // check.
    commentSeenSubject.onNext(storyToken);
  }

  public Promise<DeprecatedComment> postComment(final MessageToken messageToken, String text) {
    return Apis.getMessageCommentsApi().postComment(messageToken, text)
               .addSuccessListener(new Promise.SuccessListener<DeprecatedComment>() {
                 @Override
                 public void onSuccess(DeprecatedComment data) {
                   // The ReplyMessageTokens event pairs the message with the token of the comment
                   // the server returned.
                   postEvent(new ReplyMessageTokens(messageToken, data.getToken()));
                   Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
                 }
               });
  }

  public Promise<Void> refreshMessages(boolean ignoreCurrentPageCheck) {
    // While no feed is loaded this is a resolved no-op.
    if (Controllers.getHomeFeedController().hasFeed()) {
      // When the messages group is neither forced nor visible, no load happens; the sync is
      // restarted if it is idle and an already resolved promise is returned.
      if (ignoreCurrentPageCheck || StoryGroup.MESSAGES.isInCategory(Controllers.getHomeFeedController().getVisibleGroups())) {
        return Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
      } else {
        SyncController.getInstance().restartSyncIfIdle();
        return new Promise<Void>().resolve(null);
      }
    } else {
      return new Promise<Void>().resolve(null);
    }
  }

  /**
   * Opens the report form in a browser view. A DeprecatedComment is reported with type "c" and its
   * comment and fan ids, and a DeprecatedMessageDetails with type "m" and its message and band
   * ids. Any other item only logs a warning, and the URL is still opened with just the return-url
   * and hidden header and footer arguments.
   */
  public void reportItem(Context context, Object item) {
    PairList formArgs = new PairList();
    Resources r = TellaTo.getInstance().getResources();
    formArgs.addPair("return_url", r.getString(R.string.feedback_form_return_url));
    formArgs.addPair("header_hidden", "1");
    formArgs.addPair("footer_hidden", "1");

    if (item instanceof DeprecatedComment) {
      formArgs.addPair("i_type", "c");
      DeprecatedComment comment = (DeprecatedComment)item;
      formArgs.addPair("i_id", comment.getId());
      formArgs.addPair("a_id", comment.getFanId());
      
    } else if (item instanceof DeprecatedMessageDetails) {
      formArgs.addPair("i_type", "m");
      DeprecatedMessageDetails details = (DeprecatedMessageDetails)item;
      formArgs.addPair("i_id", details.getMessageId());
      formArgs.addPair("a_id", details.getBandId());
      
    } else {
      BCLog.UI_LOG.warn("unknown item type passed to reportItem:", item);
    }

    String url = Apis.getSessionApi().buildUrl(r.getString(R.string.report_violation_url), formArgs).toString();
    Controllers.getViewUtils().openUrl(context, url);
  }

  /**
   * Reads the field of the given controller; the anonymous classes above call it with
   * MessageController.this.
   */
  private DismissedStoriesFilter getDismissedStoriesFilter(MessageController controller) {
    return controller.dismissedStoriesFilter;
  }

  private WeakObservable getNotifier(MessageController controller) {
    return controller.notifier;
  }
}
