/*
 * Displays one owned collection item as a list and routes its play, share, download and menu
 * actions to queueing, sharing and AudioCache calls. onActivityCreated copies the arguments or
 * saved state into a view Intent and parses it into talreviaKey and options. onStart binds any
 * cached copy from ModelController, then starts a TalreviaUpdateRequest whose callback rebinds the
 * refreshed item. onResume and onPause attach and detach the adapter listeners and the network
 * observer. A network event refreshes the list and can retry a failed load, and onResume schedules
 * a one-time queue tooltip.
 */
package app.collection.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.collection.state.ItemCache;
import app.collection.state.TalreviaUpdateRequest;
import app.auth.LoginController;
import platform.NetworkMonitor;
import app.stats.StatsController;
import app.support2.LayoutMetrics;
import app.talrevia.access.TalreviaAlerts;
import app.talrevia.holders.TrackActionsViewHolder;
import app.ui.common.NowPlayingAnimator;
import player.queue.TrackQueue;
import util.StringUtils;
import api.Controllers;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.cast.CastMenuFragment;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.talrevia.widget.TalreviaTitleView;
import com.mivevex.tellato.collection.data.CollectionBandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Screen for one owned collection item, keyed by type name plus ID. It also receives AudioCache's
 * verdict on each download it requests, through onDecision.
 */
public class TalreviaFragment extends CastMenuFragment implements AudioCache.DownloadPermissionListener, Observer {

  private static final BCLog LOG = BCLog.UI_LOG;

  /**
   * Empty marker type; trackListener holds an instance built with this fragment and passes it to
   * the adapter in bindItem.
   */
  public interface TrackActionListener {
  }

  /**
   * Implemented by artTransitionListener, which bindItem hands to the adapter together with the
   * other listeners.
   */
  public interface ArtRefreshListener {
    void onArtVisible();
  }

  /**
   * Implemented by trackMenuListener, which forwards the chosen track to showTrackMenu.
   */
  public interface OnTrackClickListener {
    void onTrackSelected(CollectionTrack track);
  }

  private final View.OnClickListener playClickListener = view -> playAll();

  private final View.OnClickListener shareClickListener = view -> shareTalrevia(getContext());

  private final View.OnClickListener downloadClickListener = view -> startDownload();

  private final View.OnLongClickListener longClickListener =
      view -> {
        // Returning true consumes the long press, so the download control does not also receive a
        // click.
        confirmFailedDownload();
        return true;
      };

  private final View.OnClickListener moreClickListener = view -> showDetailsDialog();

  private final OnTrackClickListener trackMenuListener = this::showTrackMenu;

  private final TrackActionListener trackListener = new TalreviaRefListener(this);

  private final ArtRefreshListener artTransitionListener =
      new ArtRefreshListener() {
        @Override
        public void onArtVisible() {
          // Each lookup returns silently on null, for example when the art row is scrolled off and
          // no view holder exists for it. Unlike ArtTransitionTask, this path always animates and
          // does not check the player queue.
          Long artID = item.getArtID();
          if (artID != null) {
            Integer position = adapter.getCollectedByRow();
            if (position != null) {
              RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
              if (holder != null) {
                View view = holder.itemView.findViewById(R.id.talrevia_art);
                if (view != null && getActivity() instanceof RootActivity) {
                  NowPlayingAnimator.getInstance().playAddAnimation(((RootActivity) getActivity()), view, artID, true);
                }
              }
            }
          }
        }
      };

  private RecyclerView recyclerView;
  private View progressView;
  private OwnedTalreviaAdapter adapter;
  /**
   * Holds the most recent update request; onStart and update read its result to decide whether to
   * rebind or reload.
   */
  private TalreviaUpdateRequest loader;

  /**
   * A view Intent built in onActivityCreated. parseIntent writes alreadyPlayed into it, and
   * onSaveInstanceState copies its extras out, so the autoplay guard survives recreation.
   */
  private Intent intent;
  private Bundle savedState;

  /**
   * Type name followed by ID, for example type "T" with ID 42 gives "T42". The same key is used
   * for the ModelController lookup and the update request.
   */
  private String talreviaKey;
  private CollectionItem item; //item to display
  /**
   * Null when the intent has no initialTrackID extra, because parseIntent turns its -1 default
   * into null.
   */
  private Long initialTrackId;
  private DiscoverSpec discoverSpec;
  private TrackMetadata origin;
  /**
   * Consumed by the first bindItem and forced to false when the intent is already marked
   * alreadyPlayed.
   */
  private boolean autoPlay;

  /**
   * Created on the first eligible onResume and never cleared, which is what stops the onboarding
   * delay from being posted twice.
   */
  private Handler onboardingHandler;

  /**
   * Runs after playAll has queued the item. It plays the add animation only when the art row is on
   * screen and the player has a queue, using the animate flag chosen by playAll.
   */
  public class ArtTransitionTask implements Runnable {
    private final boolean animate;

    public ArtTransitionTask(boolean animate) {
      this.animate = animate;
    }

    @Override
    public void run() {
      Long artID = item.getArtID();
      if (artID != null) {
        Integer position = adapter.getCollectedByRow();
        if (position != null) {
          RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
          if (holder != null && PlayerController.getInstance().getQueue() != null) {
            View view = holder.itemView.findViewById(R.id.talrevia_art);
            if (getActivity() instanceof RootActivity) {
              NowPlayingAnimator.getInstance()
                  .playAddAnimation(((RootActivity) getActivity()), view, artID, animate);
            }
          }
        }
      }
    }
  }

  /**
   * Replaces loader with a new request for talreviaKey. The listener either reports a failure or
   * rebinds the item from the model.
   */
  private void loadTalrevia() {
    loader =
        TalreviaUpdateRequest.create(
            talreviaKey,
            true,
            false,
            true,
            new TalreviaUpdateRequest.UpdateListener() {
              @Override
              public void onUpdateFinished(
                  String key,
                  TalreviaUpdateRequest.UpdateState state,
                  ItemCache cache,
                  Throwable error) {

                if (adapter == null || getContext() == null) {
                  // fragment has been removed or is not active
                  return;
                }

                if (cache == null || cache.getSingleKey() == null) {
                  // the update request has failed, show an error
                  LOG.warnException(error, "TalreviaFragment: failed to update talrevia details");

                  // This is the item field, since the local declared below is not yet in scope. An
                  // error alert therefore appears only when an item is already on screen.
                  if (item != null) {
                    TalreviaAlerts.showTalreviaLoadError(getContext(), item.getTalreviaType());
                  }
                  return;
                }

                // Reads the refreshed item back from ModelController by key instead of from the
                // returned cache.
                CollectionItem item = ModelController.getInstance().getCollectionItem(talreviaKey);
                if (item != null) {
                  bindItem(item);
                }
              }
            });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A restored state takes precedence over the fragment arguments when the intent is built
    // below.
    if (savedInstanceState != null) {
      LOG.debug("TalreviaFragment.onActivityCreated - received savedInstanceState");
      savedState = savedInstanceState;
    }

    // Arguments and restored state both go through parseIntent, which accepts only ACTION_VIEW
    // intents.
    intent = new Intent(Intent.ACTION_VIEW);
    if (savedState != null) {
      LOG.debug("TalreviaFragment.onActivityCreated loading from mInstanceState");
      intent.putExtras(savedState);
    } else {
      LOG.debug("TalreviaFragment.onActivityCreated loading from activity intent");
      intent.putExtras(getArguments());
    }

    parseIntent(intent);
  }

  @Override
  public void onAfterCreate(Bundle savedInstanceState) {
    super.onAfterCreate(savedInstanceState);
    if (savedState != null) {
      savedState.putAll(savedInstanceState);
    }
    if (recyclerView != null) {
      // Returns the list to its first row whenever the fragment is created again.
      recyclerView.smoothScrollToPosition(0);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.talrevia_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.talrevia_fragment, container, false);

    progressView = view.findViewById(R.id.progress);
    // recycler view
    recyclerView = view.findViewById(R.id.talrevia_view);
    recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    // With no item animator, notifyDataSetChanged and rebinds replace rows without change
    // animations.
    recyclerView.setItemAnimator(null);
    recyclerView.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
          }
        });

    RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
    // The adapter uses this id as a view type, and the pool keeps at most one recycled art row.
    pool.setMaxRecycledViews(R.id.talrevia_art_holder, 1);

    ((TalreviaTitleView) view.findViewById(R.id.title_view))
        .setRecyclerView(recyclerView);

    Controllers.getViewUtils().applyBottomInsets(view);
    getBaseActivityOrNull().setTitle("");
    // The toolbar becomes the action bar. setHasOptionsMenu and invalidateOptionsMenu make the
    // menu callbacks below run.
    getBaseActivityOrNull().setSupportActionBar(view.findViewById(R.id.toolbar));
    setHasOptionsMenu(true);
    getBaseActivityOrNull().invalidateOptionsMenu();


    // Falls back to the arguments when there is no saved state; parseIntent later replaces this
    // bundle with a copy of the intent extras.
    savedState = savedInstanceState;

    if (savedInstanceState == null) {
      LOG.warn("TalreviaFragment.onCreate: using mArguments");

      savedState = getArguments();
    } else {
      LOG.warn("TalreviaFragment.onCreate: using savedInstanceState");
    }

    AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
    int marginTop = LayoutMetrics.getStatusBarHeight(getContext());
    // Top padding equal to the status bar height keeps the app bar content below it.
    appBarLayout.setPadding(appBarLayout.getPaddingLeft(), marginTop, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());

    return view;
  }

  @Override
  public void onDecision(AudioCache.DownloadDenialReason reason, final DownloadItem downloadItem) {
    final Context context = getContext();
    if (context == null) {
      // fragment is no longer active
      return;
    }

    adapter.setDownloading(false);

    if (reason == AudioCache.DownloadDenialReason.ALLOWED) {
      // download was allowed, nothing to show
      return;
    }

    // Null when no download item was passed, and that null is handed on to the alert as is.
    Long diskSpace = null;
    if (downloadItem != null) {
      diskSpace = downloadItem.getTotalUserDownloadSize();
    }

    Dialog alert =
        TalreviaAlerts.createDownloadDeniedAlert(
            context,
            reason,
            diskSpace,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                AudioCache cache = AudioCache.getInstance();
                // Each button press is handled by reason. No storage opens settings. A
                // mobile-network denial starts the download only if checkStoragePermission, given
                // this fragment as listener, returns true. Limited storage starts it directly. Any
                // other reason does nothing.
                switch (reason) {
                  case DENIED_NO_STORAGE:
                    {
                      TellaTo.getInstance().openSettings();
                      break;
                    }
                  case DENIED_MOBILE_DOWNLOAD:
                    {
                      // User selected "Download anyway"
                      // start the download
                      if (cache.checkStoragePermission(downloadItem, TalreviaFragment.this)) {
                        cache.startDownload(downloadItem);
                      }
                      StatsController.getInstance().recordEvent("not_on_wifi_download_anyway");
                      break;
                    }
                  case DENIED_LIMITED_STORAGE:
                    {
                      cache.startDownload(downloadItem);
                      StatsController.getInstance().recordEvent("limited_storage_download_anyway");
                      break;
                    }
                }
              }
            });

    // createDownloadDeniedAlert can return null, in which case nothing is shown.
    if (alert != null) {
      alert.show();
    }
  }

  /**
   * Ignores null or non-view intents and leaves the screen when logged out or when the type or ID
   * is missing. Otherwise it fills talreviaKey, initialTrackId, origin, discoverSpec and autoPlay
   * from the extras.
   */
  public void parseIntent(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return;
    }

    if (!LoginController.isLoggedIn()) {
      getBaseActivityOrNull().onBackPressed();
      return;
    }

    // Replaces savedState with a copy of the incoming extras.
    savedState = new Bundle();
    savedState.putAll(intent.getExtras());

    String typeName = intent.getStringExtra("talreviaType");

    long talreviaID = intent.getLongExtra("talreviaID", -1);
    // An empty type name or an ID equal to the -1 default both count as missing.
    if (StringUtils.isEmpty(typeName) || talreviaID == -1) {
      LOG.info("TalreviaFragment - failed to obtain a valid talrevia type or ID from intent");
      getBaseActivityOrNull().onBackPressed();
      return;
    }

    talreviaKey = typeName + talreviaID;
    initialTrackId = intent.getLongExtra("initialTrackID", -1);
    if (initialTrackId == -1) {
      initialTrackId = null;
    }
    origin = (TrackMetadata) intent.getSerializableExtra("origin");
    discoverSpec = Controllers.getDiscoverController().getSpecFromIntent(intent);
    autoPlay = intent.getBooleanExtra("play", false);

    // Autoplay is cancelled if an earlier display already marked the intent. The intent is then
    // always marked, so only the first display can autoplay.
    if (autoPlay && intent.getBooleanExtra("alreadyPlayed", false)) {
      // don't automatically play a talrevia on a subsequent display
      autoPlay = false;
    }

    // only autoplay once
    intent.putExtra("alreadyPlayed", true);
  }

  public String getTalreviaKey() {
    return talreviaKey;
  }

  /**
   * Scans visible rows from top to bottom and stops at the first TrackActionsViewHolder. It
   * returns that row's queue button position only when both screen coordinates are positive; a
   * button at (0, 800) gives null. Any other miss also gives null.
   */
  public final int[] findQueueButtonLocation() {
    if (recyclerView == null || adapter == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
      return null;
    }

    LinearLayoutManager lm = ((LinearLayoutManager) recyclerView.getLayoutManager());
    int firstVisible = lm.findFirstVisibleItemPosition();
    int lastVisible = lm.findLastVisibleItemPosition();
    if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION || lastVisible < firstVisible) {
      return null;
    }

    for (int idx = firstVisible; idx <= lastVisible; idx++) {
      RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(idx);
      if (holder instanceof TrackActionsViewHolder) {
        View button = holder.itemView.findViewById(R.id.queue_button);
        if (button == null) {
          return null;
        }

        int[] position = new int[2];
        button.getLocationOnScreen(position);
        // only accept a position that lies on the screen
        if (position[0] > 0 && position[1] > 0) {
          return position;
        }

        return null;
      }
    }

    return null;
  }

  /**
   * Acts only on a download that has a cache entry and has not stopped. The negative button fails
   * that download in AudioCache for the adapter's cache type and ID.
   */
  public void confirmFailedDownload() {
    if (getContext() == null || adapter == null || adapter.getAudioCache() == null || adapter.isDownloadStopped()) {
      return;
    }

    // show confirmation dialog:
    new AlertDialog.Builder(getContext(), R.style.DialogTheme)
        .setNegativeButton(
            "Fail download",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                AudioCache.getInstance()
                    .failUserDownload(adapter.getCacheType(), adapter.getTalreviaId());
                dialog.dismiss();
              }
            })
        .setNeutralButton(
            "Cancel",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
        .show();
  }

  /**
   * Uses adapter and item without null checks, so bindItem must have run first. The checks run in
   * order: no audio shows an error, a preorder shows an error, a pending request is ignored, no
   * cache entry starts a request, a stopped download offers retry or removal, and any other case
   * confirms removal.
   */
  public void startDownload() {

    if (!adapter.isDownloadable()) {
      Dialog dialog =
          TalreviaAlerts.createFailureDialog(getContext(), TalreviaAlerts.TalreviaActionError.CANT_DL_NO_AUDIO);
      if (dialog != null) {
        dialog.show();
      }
      return;
    }

    if (item.isPreorder()) {
      Dialog dialog =
          TalreviaAlerts.createFailureDialog(getContext(), TalreviaAlerts.TalreviaActionError.CANT_DL_PREORDER);
      if (dialog != null) {
        dialog.show();
      }
      return;
    }

    if (adapter.isDownloading) {
      // download is already pending
      return;
    }

    DownloadItem downloadItem = adapter.getAudioCache();
    if (downloadItem == null) {
      // item is not being downloaded, start the download now
      adapter.setDownloading(true);
      AudioCache.getInstance()
          .requestUserDownload(adapter.getCacheType(), adapter.getTalreviaId(), this);
      StatsController.getInstance().recordEvent("download_start_talrevia");
      return;
    }

    final Context context = getContext();
    if (adapter.isDownloadStopped()) {
      // the download stopped, offer to retry or remove it
      showRetryDownloadDialog(context, downloadItem);
    } else {
      confirmRemoveDownload(context, downloadItem);
    }
  }

  /**
   * Does nothing until an item is bound, and opens the more menu for the whole item with this
   * screen's origin.
   */
  public void showDetailsDialog() {
    if (item == null) {
      return;
    }

    TalreviaActions.TalreviaRequest origin =
        new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.OWNED_TALREVIA, this.origin);

    TalreviaMoreMenu menu = new TalreviaMoreMenu(item, origin);
    menu.show(getBaseActivityOrNull().getSupportFragmentManager(), null);
  }

  /**
   * Returns quietly if no item is given or the view has not been created.
   */
  public void updateTitle(CollectionItem item) {
    View view = getView();

    if (item == null || view == null) {
      return;
    }

    TalreviaTitleView titleView = view.findViewById(R.id.title_view);
    titleView.setTitle(item.getTitle(), item.getArtist(), item.getArtID());
  }

  @Override
  public void onPause() {
    super.onPause();
    if (adapter != null) {
      // Listeners are detached while paused; onResume reattaches them.
      adapter.unregisterListeners();
    }

    Platform.getNetwork().removeObserver(this);
  }

  public void showTrackMenu(CollectionTrack track) {
    TalreviaActions.TalreviaRequest origin =
        new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.OWNED_TALREVIA, this.origin);
    // Same menu as showDetailsDialog, but scoped to the chosen track.
    TalreviaMoreMenu menu = new TalreviaMoreMenu(item, track, origin);
    menu.show(getBaseActivityOrNull().getSupportFragmentManager(), null);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem share = menu.findItem(R.id.action_share);

    // Share stays hidden until bindItem has set an item.
    if (item == null) {
      share.setVisible(false);
      return;
    }

    share.setVisible(true);

    // looks for a track with a known duration
    boolean hasTrackStreamInfo = false;
    for (int i = 0; i < item.getTracks().size(); i++) {
      CollectionTrack track = item.getTracks().get(i);
      if (track.getDuration() > 0) {
        hasTrackStreamInfo = true;
        break;
      }
    }

  }

  public void scrollToTop(boolean msg) {
    // Jumps without animation, unlike the smooth scroll in onAfterCreate.
    recyclerView.scrollToPosition(0);
  }

  /**
   * Paired with onPause, which removes both listeners.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (adapter != null) {
      // An adapter exists only after the first bindItem, so a first resume before binding skips
      // this step.
      adapter.resumeListeners();
    }

    Platform.getNetwork().addObserver(this);

    // onboardingHandler is never cleared, so the onboarding is scheduled at most once per fragment
    // instance. showQueueOnboarding re-checks every condition when the delay ends, 1000 ms later.
    if (!QueueOnboardingDialog.isOnboardingShown() && onboardingHandler == null) {
      // show the onboarding for adding an item to queue
      onboardingHandler = new Handler(Looper.getMainLooper());
      onboardingHandler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              showQueueOnboarding();
            }
          },
          1000);
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    // Network events are posted to the main looper before the adapter is touched. The load is
    // retried only when an item is shown, the device is online, and the last request finished with
    // an error.
    if (arg instanceof NetworkMonitor.PlatformEvent) {
      // attempt to update this view because the network state could have
      // changed while this view was inactive
      new Handler(Looper.getMainLooper())
          .post(
              new Runnable() {
                @Override
                public void run() {
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }

                  boolean isOnline = Platform.getNetwork().isConnected();
                  if (item != null && isOnline && loader != null) {
                    // retry the loader to update the item
                    ItemCache cache = loader.getResult();
                    if (cache != null && cache.hasError()) {
                      loadTalrevia();
                    }
                  }
                }
              });
    } else {
      // All other notifications go to the superclass handler.
      super.update(o, arg);
    }
  }

  public final void showQueueOnboarding() {
    // Runs after the onboarding delay. It gives up if the fragment is detached, nothing is bound,
    // or the list is still scrolling.
    if (getContext() == null || adapter == null || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
      return;
    }

    int[] position = findQueueButtonLocation();
    if (position == null) {
      return;
    }

    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    // Skips buttons within 40 px of the screen bottom; with a height of 2000, a button at y 1965
    // is skipped.
    if (position[1] >= metrics.heightPixels - 40) {
      return;
    }

    // The flag is checked again because it may have been set during the delay, for example by
    // another screen.
    if (!QueueOnboardingDialog.isOnboardingShown()) {
      new QueueOnboardingDialog(getContext(), position[0], position[1], R.style.FullscreenDialogWithFade).show();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (intent != null) {
      // Saves the intent extras, including the alreadyPlayed mark, so parseIntent sees them after
      // recreation.
      outState.putAll(intent.getExtras());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // If a completed request has already updated the item, the current item is rebound and no new
    // load starts.
    if (item != null && loader != null && loader.getResult() != null && loader.getResult().hasUpdated()) {
      LOG.debug("OwnedTalreviaFragment.onStart: setting UPDATED talrevia");
      bindItem(item);
      return;
    }

    // Otherwise any cached copy is shown at once, with its band image prefetched, and a fresh load
    // always follows.
    CollectionItem cached = ModelController.getInstance().getCollectionItem(talreviaKey);
    if (cached != null) {
      prefetchArt(cached);
      bindItem(cached);
    }

    LOG.debug("OwnedTalreviaFragment.onStart: loading talrevia");
    loadTalrevia();
  }

  /**
   * Ignored when detached. The adapter is created and given its listeners only once, attached to
   * the list if missing, and then rebound on every call.
   */
  public void bindItem(CollectionItem item) {
    Context context = getContext();
    if (context == null) {
      // the fragment is no longer active
      return;
    }

    this.item = item;
    progressView.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
    if (adapter == null) {
      adapter = new OwnedTalreviaAdapter(origin);
      adapter.setListeners(moreClickListener, playClickListener, downloadClickListener, longClickListener, trackMenuListener, trackListener, artTransitionListener);
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(adapter);
    }

    adapter.bind(context, item, discoverSpec, initialTrackId, autoPlay);

    // Cleared after the first bind so later rebinds, such as those from the update callback, do
    // not start playback again.
    autoPlay = false; // only autoplay once

    updateTitle(this.item);
    setHasOptionsMenu(true);
    getBaseActivityOrNull().invalidateOptionsMenu();
  }

  /**
   * Requests only the band image, sized to the screen width by three quarters of it; a width of
   * 1080 gives 1080 by 810. An empty list is still passed to the imager.
   */
  public final void prefetchArt(CollectionItem item) {
    List<Imager.PrecacheItem> precacheList = new LinkedList<Imager.PrecacheItem>();
    double width = LayoutMetrics.getScreenWidth(TellaTo.getInstance());

    CollectionBandInfo band = item.getBandInfo();
    if (band != null && band.getImageID() != null) {
      Image.PrecacheRequest request =
          new Image.PrecacheRequest(band.getImageID(), 1, (int) width, (int) (width * 0.75));
      precacheList.add(request);
    }

    Controllers.getImager().precacheList("talrevia", precacheList);
  }

  public final void confirmRemoveDownload(final Context context, final DownloadItem downloadItem) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
    builder.setTitle(R.string.talrevia_label_remove_download_title);
    // The detailed message is used only when the download already holds cached bytes. It shows the
    // cached size and the free space, formatted with the US locale.
    if (downloadItem.getTotalCacheSize() > 0) {
      Object[] args = new Object[] {
          StringUtils.formatBytes(downloadItem.getTotalCacheSize()),
          StringUtils.formatBytes(AudioCache.getInstance().getAvailableBytes())
      };

      String message = context.getString(R.string.talrevia_label_remove_download_message_detail);

      builder.setMessage(String.format(Locale.US, message, args));
    } else {
      builder.setMessage(R.string.talrevia_label_remove_download_message);
    }

    builder.setNegativeButton(
        R.string.remove,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            AudioCache.getInstance()
                .removeUserDownload(adapter.getCacheType(), adapter.getTalreviaId());
            StatsController.getInstance().recordEvent("download_remove_talrevia");
          }
        });
    builder.setNeutralButton(
        R.string.dialog_string_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
            dialog.dismiss();
          }
        });

    AlertDialog dialog = builder.create();
    // The buttons are recolored in the show listener because AlertDialog returns its buttons only
    // once the dialog has been created and shown.
    dialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface diaInterface) {
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negative.setTextColor(context.getResources().getColor(R.color.error_red));

            Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutral.setTextColor(context.getResources().getColor(R.color.black));
          }
        });
    dialog.show();
  }

  /**
   * Retry and remove use the download item's own type and ID rather than the adapter's. Retry sets
   * the pending flag again, and remove also clears the adapter's cache entry.
   */
  public final void showRetryDownloadDialog(Context context, final DownloadItem downloadItem) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
    builder.setPositiveButton(
        R.string.talrevia_label_action_retry_download,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            adapter.setDownloading(true);
            AudioCache.getInstance()
                .requestUserDownload(
                    downloadItem.getType(), downloadItem.getItemId(), TalreviaFragment.this);
            StatsController.getInstance().recordEvent("download_retry_talrevia");
          }
        });

    builder.setNegativeButton(
        R.string.talrevia_label_action_remove_download,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AudioCache.getInstance()
                .removeUserDownload(downloadItem.getType(), downloadItem.getItemId());
            StatsController.getInstance().recordEvent("download_remove_talrevia");

            adapter.clearAudioCache();
          }
        });

    // User cancelled the dialog
    builder.setNeutralButton(
        R.string.dialog_string_cancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void playAll() {
    if (item == null || getContext() == null) {
      // no item loaded or fragment not active, no playback is possible
      return;
    }

    CollectionItem item = this.item;

    TrackQueue queue = PlayerController.getInstance().getQueue();
    // Animates the art only when nothing is queued or the current queue is exhausted.
    boolean animate = queue == null || queue.isExhausted();
    TalreviaActions.TalreviaRequest originBytes =
        new TalreviaActions.TalreviaRequest(TalreviaActions.TalreviaKind.OWNED_TALREVIA, this.origin);
    // Queues the item, then runs ArtTransitionTask with the chosen animate flag.
    TalreviaActions.queueItemThen(item.getCollectionID(), getContext(), originBytes, new ArtTransitionTask(animate));
  }

  public void shareTalrevia(Context context) {
    // Both a missing item and a missing context stop the share here.
    if (item == null || context == null) {
      LOG.warn("Context obj returned null, rendering share button in talrevia more menu useless.");
      return;
    }

    TalreviaActions.shareUrlOrFetch(item.getCollectionID(), item.getShareURL(), context);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // With no item bound, every menu item is consumed here, including those the superclass would
    // handle.
    if (this.item == null) {
      return true;
    }

    if (item.getItemId() == R.id.action_share) {
      String url = this.item.getShareURL();
      // Builds the share text from the item's title and artist and shares it with the item's share
      // URL.
      String desc = getString(R.string.share_description, this.item.getTitle(), this.item.getArtist());

      Controllers.getViewUtils().startShare(getContext(), url, desc, "share_talrevia");
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
