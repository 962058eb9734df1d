/*
 * Shows one band's bulk message feed as a scrolling story list, opened through RootActivity with
 * band id, name and image id packed by putArguments. onCreateView reads those arguments, builds or
 * reuses a BulkMessageStorySource and a StoryListAdapter, and registers this fragment as an
 * observer of both the message controller's events and the story source. update reacts to those
 * events: it adjusts comment counts, hides the progress overlay, and reloads stories.
 * onDestroyView undoes the observer registration, and onResume/onPause attach and detach the
 * impression-tracking scroll listener.
 */
package app.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.Controllers;

import app.data.ContentTypeRegistry;
import app.feed.OfflineFeedAdapter;
import app.feed.StoryListAdapter;
import feedview.ImpressionTracker;
import feedview.StoryRefreshListener;
import com.mivevex.android.messaging.delegate.BulkMessageDelegate;
import com.mivevex.android.messaging.delegate.ReleaseDelegate;
import com.mivevex.android.messaging.delegate.SubscriptionThankYouDelegate;
import app.token.CommentMessageTokens;
import app.token.MessageTokenHolder;
import com.mivevex.android.messaging.event.BulkMessagesLoadedEvent;
import app.token.ReplyMessageTokens;
import app.ui.common.BaseFragment;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.platform.Platform;

import java.util.Observable;
import java.util.Observer;

public class BulkMessageFeedFragment extends BaseFragment implements Observer {

  /**
   * Optional argument key; when present, the list scrolls to that message once stories have
   * loaded. putArguments never sets it.
   */
  private static final String MESSAGE_TOKEN_KEY = "message_token";

  /**
   * Filled from the arguments in onCreateView and used by the menu, the unfollow action and the
   * toolbar click; it stays 0 until then.
   */
  public long bandId;
  public Toolbar toolbar;
  public RecyclerView recyclerView;
  public StoryListAdapter adapter;
  public BulkMessageStorySource storySource;
  public ImpressionTracker scrollListener;
  public DelayedProgressOverlay progressOverlay;

  /**
   * Writes the data type key plus the three band values, under the same keys that onCreateView
   * reads back.
   */
  public static void putArguments(Bundle args, long bandId, String bandName, long imageId) {
    args.putString(ContentTypeRegistry.dataTypeKey, "bulk_message_feed");
    args.putLong("band_id", bandId);
    args.putString("band_name", bandName);
    args.putLong("band_image_id", imageId);
  }

  /**
   * Packs the arguments as intent extras on an ACTION_VIEW intent for RootActivity, so the feed is
   * shown inside that activity.
   */
  public static void start(Context context, long bandId, String bandName, long bandImageId) {
    Intent intent = new Intent(context, RootActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    Bundle args = new Bundle();
    putArguments(args, bandId, bandName, bandImageId);
    intent.putExtras(args);
    context.startActivity(intent);
  }

  @Override public boolean hasOverflowMenu() {
    return true;
  }

  /**
   * A null id means no options menu for the user's own band, so the unfollow entry is offered only
   * for other bands.
   */
  @Override public Integer getOptionsMenuId() {
    if (Controllers.getSubscriptionsController().isOwnBand(bandId)) {
      return null;
    } else {
      return R.menu.bulk_message_options;
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    menuInflater.inflate(getOptionsMenuId(), menu);
    if (getArguments() != null) {
      // The unfollow title embeds the band name from the arguments, e.g. the name passed to
      // start().
      MenuItem unfollowItem = menu.findItem(R.id.unfollow);
      unfollowItem.setTitle(getString(R.string.unfollow_artist, getArguments().getString("band_name")));
    }
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    View root = inflater.inflate(R.layout.bulk_messages_feed_fragment, container, false);
    toolbar = root.findViewById(R.id.toolbar);
    View toolbarInnards = root.findViewById(R.id.toolbar_innards);
    // The clickable toolbar area is optional in the layout, so it is wired only if present.
    if (toolbarInnards != null) {
      toolbarInnards.setOnClickListener(toolbarClickListener);
    }

    Bundle args = getArguments();
    // Without arguments the bare layout is returned: no story source, adapter or observers are set
    // up.
    if (args == null) {
      LOG.error("Bulk message arguments missing");
      return root;
    }

    bandId = args.getLong("band_id");
    long imageId = args.getLong("band_image_id");
    String bandName = args.getString("band_name");

    final TextView bandNameTextView = root.findViewById(R.id.band_name);
    bandNameTextView.setText(bandName);

    ImageView bandImageView = root.findViewById(R.id.band_image);
    Image.loadBandImageIntoBubbleHeader(bandImageView, imageId);

    // Created once per fragment instance, so a recreated view keeps the stories already loaded.
    if (storySource == null) {
      storySource = new BulkMessageStorySource(bandId, imageId, bandName, Controllers.getMessageController());
    }

    SwipeRefreshLayout swipeToRefresh = root.findViewById(R.id.swipe_to_refresh);
    swipeToRefresh.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));
    swipeToRefresh.setOnRefreshListener(new StoryRefreshListener(swipeToRefresh, storySource));

    progressOverlay = root.findViewById(R.id.progress);
    // Overlay choice: a new adapter means a first load, so show it; a reused adapter shows it only
    // while a head load is running with nothing cached; otherwise it is hidden.
    if (adapter == null) {
      // The offline row's click retries the load and also shows the offline dialog.
      OfflineFeedAdapter offlineAdapter = new OfflineFeedAdapter(new View.OnClickListener() {
        @Override public void onClick(View view) {
          storySource.updateStories();
          OfflineMessageView.showOfflineDialog();
        }
      });
      adapter = new StoryListAdapter(storySource, offlineAdapter, null);
      // Each delegate adds rendering for one story kind the feed may contain.
      adapter.addStoryHandler(new BulkMessageDelegate());
      adapter.addStoryHandler(new ReleaseDelegate());
      adapter.addStoryHandler(new SubscriptionThankYouDelegate());
      progressOverlay.show();
    } else if (storySource.isHeadPending()) {
      progressOverlay.show();
    } else {
      progressOverlay.hide();
    }

    recyclerView = root.findViewById(R.id.recycler_view);
    RecyclerView.LayoutManager layoutManager = new MonkeyLinearLayoutManager(inflater.getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    final MessageToken messageToken = args.containsKey(MESSAGE_TOKEN_KEY) ?
      MessageToken.parse(args.getString(MESSAGE_TOKEN_KEY)) :
      null;
    // The listener scrolls to the requested message once items exist, then removes itself so the
    // jump happens once. With no items it pops back instead. If items exist but no token was
    // given, it stays registered and does nothing.
    adapter.setLoadingListener(new StoryListAdapter.LoadingListener() {
      private boolean handled = false;
      @Override
      public void onLoadingChanged(boolean isLoading) {
        if (adapter.getItemCount() > 0 && messageToken != null) {
          recyclerView.scrollToPosition(adapter.positionOfStory(messageToken));
          adapter.setLoadingListener(null);
        } else if (adapter.getItemCount() == 0 && getActivity() != null && !handled) {
            // If the story source returns nothing, pop back.
            Platform.getDispatcher().post(new Runnable() {
              // Posted rather than run inline, so the back press happens after this loading
              // callback returns; the activity is checked again because it may be gone by then.
              @Override
              public void run() {
                if (getActivity() != null) {
                  getActivity().onBackPressed();
                }
              }
            });
            // Stops repeated empty loading changes from queuing more than one back press.
            handled = true;
        }
      }
    });

    // The cast requires the layout manager to be a LinearLayoutManager. The tracker is only
    // attached in onResume.
    scrollListener = new ImpressionTracker(
      ((LinearLayoutManager) layoutManager),
      adapter
    );

    // Both registrations are undone in onDestroyView, so a destroyed view stops receiving updates.
    Controllers.getMessageController().getEvents().addObserver(this);
    storySource.getEventTarget().addObserver(this);

    return root;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();

    // Clearing the listener stops later loading callbacks from scrolling or popping back through a
    // dead view.
    adapter.setLoadingListener(null);
    Controllers.getMessageController().getEvents().deleteObserver(this);
    storySource.getEventTarget().deleteObserver(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Unfollow pops back on success and shows a toast on failure. Both callbacks bail out if the
    // fragment has lost its activity or context. Every item still falls through to super.
    if (item.getItemId() == R.id.unfollow) {
      Controllers.getMessageController()
        .unfollowBand(bandId)
        .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
          @Override public void onSuccessOnMainThread(Void aVoid) {
            if (getActivity() == null) {
              return;
            }
            getActivity().onBackPressed();
          }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
          @Override public void onFailureOnMainThread(String desc, Throwable throwable) {
            if (getContext() == null) {
              return;
            }
            Toast.makeText(
              getContext(),
              R.string.error_message_unfollow,
              Toast.LENGTH_LONG
            ).show();
          }
        });
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Reply tokens raise the matching story's comment count by one, and comment tokens lower it by
   * one; only DeprecatedMessageStory instances change. Stories of any other kind are returned
   * unchanged.
   */
  @Override public void update(Observable observable, Object data) {
    if (data instanceof ReplyMessageTokens) {
      adapter.replaceStory(((ReplyMessageTokens)data).getMessageToken(), new StoryListAdapter.StoryMapper() {
        @Override public Story mapStory(Story story) {
          if (story instanceof DeprecatedMessageStory) {
            return ((DeprecatedMessageStory)story).incrementNumComments();
          }
          return story;
        }
      });
    }
    if (data instanceof CommentMessageTokens) {
      adapter.replaceStory(((CommentMessageTokens)data).getMessageToken(), new StoryListAdapter.StoryMapper() {
        @Override public Story mapStory(Story story) {
          if (story instanceof DeprecatedMessageStory) {
            return ((DeprecatedMessageStory)story).decrementNumComments();
          }
          return story;
        }
      });
    }
    // The story source sends BulkMessagesLoadedEvent after a successful head load and
    // MessageTokenHolder(null) after a failed one, so either ends the overlay.
    if ((data instanceof MessageTokenHolder || data instanceof BulkMessagesLoadedEvent) && progressOverlay != null) {
      progressOverlay.hide();
    }
    // Only holders from the message controller reload. The source's own failure notice arrives
    // from its event target, so it does not start another load from here.
    if (data instanceof MessageTokenHolder && observable == Controllers.getMessageController().getEvents()) {
      storySource.updateStories();
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Paired with onResume, so impressions are tracked only while the fragment is in the
    // foreground.
    recyclerView.removeOnScrollListener(scrollListener);
  }

  @Override public void onResume() {
    super.onResume();

    AppCompatActivity toolbarActivity = (AppCompatActivity)getActivity();
    if (toolbarActivity != null) {
      // Re-installs this fragment's toolbar as the activity's action bar each time it resumes.
      toolbarActivity.setSupportActionBar(toolbar);
    }

    recyclerView.addOnScrollListener(scrollListener);
    // Refreshes the adapter on every resume.
    adapter.refresh();
  }

  /**
   * If the list is scrolled down, a tap smooth-scrolls back to the top. At the top, the same tap
   * opens the band instead.
   */
  public final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      if (recyclerView != null && recyclerView.canScrollVertically(-1)) {
        recyclerView.smoothScrollToPosition(0);
      } else {
        TellaTo.getInstance().openBand(bandId);
      }
    }
  };
}
