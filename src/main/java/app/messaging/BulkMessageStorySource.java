/*
 * Loads a band's bulk messages through MessageController in pages and removes stories matched by
 * DismissedStoriesFilter. loadHead fetches the newest page, and loadOlderStories fetches the page
 * before the last cached story and appends it. cachedStories, the two promise fields and
 * headFailed form the shared state: a non-null promise field marks a request in flight, and a
 * main-thread completion listener clears it. Changes are announced on eventNotifier, which the
 * feed fragment observes, while this source observes controller events to reload or drop stories.
 */
package app.messaging;

import app.filter.StoryFilters;
import app.token.MessageTokenHolder;
import app.token.MessagesChangedEvent;
import com.mivevex.android.messaging.event.BulkMessagesLoadedEvent;

import com.mivevex.android.home.model.StorySource;
import com.mivevex.android.messaging.model.DismissedStoriesFilter;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import story.StoryGroupCollection;
import story.StoryGroupList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BulkMessageStorySource implements
  StorySource,
  Observer
{
  public final WeakObservable eventNotifier;
  public final MessageController messageApi;

  /** Loaded stories, or null if nothing has been loaded yet. */
  public List<Story> cachedStories;
  /**
   * Non-null only while a head request is in flight; getStories and updateStories reuse it instead
   * of starting a second fetch.
   */
  public Promise<List<Story>> storiesPromise;
  public Promise<List<Story>> olderStoriesPromise;
  /**
   * Set after a failed head load, so getStories retries even though cachedStories is then an empty
   * list.
   */
  public boolean headFailed;

  /**
   * Registers on the controller's events so update receives MessagesChangedEvent and
   * MessageTokenHolder notices.
   */
  public BulkMessageStorySource(long bandId, long imageId, String bandName, MessageController messageController) {
    this.bandId = bandId;
    this.imageId = imageId;
    this.bandName = bandName;
    this.eventNotifier = new WeakObservable("bulk-messages-" + bandId);
    this.messageApi = messageController;
    this.dismissedFilter = new DismissedStoriesFilter(messageController);

    messageController.getEvents().addObserver(this);
  }

  public final long bandId;
  public final long imageId;
  public final String bandName;
  public final DismissedStoriesFilter dismissedFilter;

  @Override
  public StoryGroup getCategory() {
    return null;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public Promise<List<Story>> getStories() {
    if (cachedStories == null || headFailed) {
      if (storiesPromise == null) {
        loadHead();
      }

      return storiesPromise;
    }

    cachedStories = StoryFilters.filterStories(cachedStories, dismissedFilter);
    return new Promise<List<Story>>().resolve(cachedStories);
  }

  @Override
  public Promise<Integer> fetchOlderStories() {
    if (olderStoriesPromise != null) {
      return olderStoriesPromise.map(new Promise.Transformer<List<Story>, Integer>() {
        @Override public Integer transform(List<Story> stories) {
          return stories.size();
        }
      });
    }

    if (cachedStories == null) {
      throw new UnsupportedOperationException("hmm");
    }

    if (cachedStories.isEmpty()) {
      // We haven't got any stories, so there are no older stories to fetch yet.
      return new Promise<Integer>().resolve(0);
    }

    loadOlderStories();
    return olderStoriesPromise.map(new Promise.Transformer<List<Story>, Integer>() {
      @Override public Integer transform(List<Story> stories) {
        return stories.size();
      }
    });
  }

  @Override
  public Promise<List<Story>> removeStory(final Token token) {
    if (cachedStories == null) {
      // Nothing to remove if we haven't loaded anything yet.
      return new Promise<List<Story>>().resolve(Collections.<Story>emptyList());
    }

    ArrayList<Story> storiesWithoutToken = new ArrayList<>(cachedStories.size());
    for (Story story : cachedStories) {
      if (!story.getStoryToken().equals(token)) {
        storiesWithoutToken.add(story);
      }
    }
    cachedStories = storiesWithoutToken;

    return new Promise<List<Story>>().resolve(storiesWithoutToken);
  }

  @Override
  public Promise<Void> updateStories() {
    if (storiesPromise == null) {
      loadHead();
    }

    return storiesPromise.map(new Promise.Transformer<List<Story>, Void>() {
      @Override public Void transform(List<Story> stories) {
        return null;
      }
    }).addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
      @Override public void onSuccessOnMainThread(Void input) {
        eventNotifier.notifyObservers(new StoryGroupCollection());
      }
    });
  }

  @Override
  public Observable getEventTarget() {
    return eventNotifier;
  }

  @Override
  public void storyHasBeenSeen(Story story) {
    // Acknowledge message
    if (story.hasAckWhenSeenFlag()) {
      messageApi.publishStoryToken(story.getStoryToken());
      messageApi.markSeenById(story.getStoryToken().toString(), true);
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    if (arg instanceof MessagesChangedEvent) {
      updateStories();
    }

    // Holders with a null token are ignored. Otherwise the matching story is removed and observers
    // notified in a separately posted task.
    if (arg instanceof MessageTokenHolder) {
      final MessageTokenHolder holder = (MessageTokenHolder)arg;
      if (holder.getMessageToken() != null) {
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {
            removeStory(holder.getMessageToken());
            eventNotifier.notifyObservers(new StoryGroupCollection());
          }
        });
      }
    }
  }

  /**
   * A null before-token asks for the newest page. The first listener clears storiesPromise when
   * the request ends either way, and the map filters dismissed stories before success stores them.
   * The field keeps the end of the chain, so getStories callers receive filtered lists.
   */
  public final void loadHead() {
    storiesPromise = messageApi.fetchMessageStories(bandId, null, imageId, bandName)
      .addCompletionListener(new Promise.MainThreadCompletionListener() {
        @Override public void runOnMainThread() {
          storiesPromise = null;
        }
      })
      .map(new Promise.Transformer<List<Story>, List<Story>>() {
        @Override public List<Story> transform(List<Story> input) {
          return StoryFilters.filterStories(input, dismissedFilter);
        }
      })
      .addSuccessListener(new Promise.MainThreadSuccessListener<List<Story>>() {
        @Override
        public void onSuccessOnMainThread(List<Story> input) {
          cachedStories = input;
          headFailed = false;
          eventNotifier.notifyObservers(new BulkMessagesLoadedEvent());
        }
      }).addFailureListener(new Promise.MainThreadFailureListener() {
        @Override
        public void onFailureOnMainThread(String message, Throwable throwable) {
          BCLog.DATA_LOG.errorException(throwable, "Could not load the head of messages for band", bandId, ":", message);
          // After a failure, reads start a new head load and fetchOlderStories resolves to 0.
          cachedStories = Collections.emptyList();
          headFailed = true;
          // The null-token holder lets the fragment hide its progress overlay after a failure.
          eventNotifier.notifyObservers(new MessageTokenHolder(null));
        }
      });
  }

  /**
   * Needs a non-empty cache, since the last cached story's token, cast to MessageToken, becomes
   * the before-token. Example: cache [m5, m4, m3] requests messages before m3 and appends them
   * unfiltered; getStories filters them later.
   */
  public final void loadOlderStories() {
    if (cachedStories == null || cachedStories.isEmpty()) {
      throw new IllegalStateException("Story head has to have been fetched before we can load older " +
        "stories. Duh.");
    }

    // Use last token as before-token
    MessageToken lastToken = (MessageToken)cachedStories.get(cachedStories.size() - 1).getStoryToken();
    olderStoriesPromise = messageApi.fetchMessageStories(bandId, lastToken, imageId, bandName)
      .addSuccessListener(new Promise.MainThreadSuccessListener<List<Story>>() {
        @Override
        public void onSuccessOnMainThread(List<Story> input) {
          cachedStories.addAll(input);
          eventNotifier.notifyObservers(new StoryGroupList());
        }
      }).addFailureListener(new Promise.MainThreadFailureListener() {
        @Override
        public void onFailureOnMainThread(String message, Throwable throwable) {
          BCLog.DATA_LOG.errorException(throwable, "Could not load more messages for band", bandId, ":", message);
        }
      }).addCompletionListener(new Promise.MainThreadCompletionListener() {
        @Override public void runOnMainThread() {
          // Cleared on completion, so the next fetchOlderStories call starts a fresh request for
          // the page after the new last story.
          olderStoriesPromise = null;
        }
      });
  }

  /**
   * True only while a head request runs and no stories are cached; the fragment uses it to decide
   * whether a reused view shows the progress overlay.
   */
  public boolean isHeadPending() {
    return (cachedStories == null || cachedStories.isEmpty()) && storiesPromise != null;
  }
}
