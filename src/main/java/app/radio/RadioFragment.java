/*
 * Shows one radio show as a player view in a collapsing app bar above a paged list of its
 * episodes. Episode pages and show details come back through RadioController callbacks, and
 * player, network and radio events arrive as observer notifications; each handler reposts to the
 * main thread before it touches views or the shared flags. onStart shows the progress overlay,
 * applies any cached list and asks for the latest one, onResume registers the observers and
 * onPause removes them. The fields loading, refreshing, empty, connected, currentShow and showId
 * are shared by the listeners and callbacks to decide whether a result is appended, replaces the
 * list or is dropped, and when the overlay can go.
 */
package app.radio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.radio2.RadioController;
import app.stats.ReferrerSources;
import app.support2.LayoutMetrics;
import app.talrevia.access.TalreviaAlerts;
import app.ui.common.ItemActionListener;
import app.ui.common.TrackingActivity;

import com.mivevex.android.R;
import com.mivevex.android.cast.CastController;
import com.mivevex.android.cast.CastMenuFragment;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.radio.view.RadioPlayerView;
import com.mivevex.android.shared.ui.ButtonGroup;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.radio.data.RadioEpisode;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.radio.data.RadioEpisodeList;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.appbar.AppBarLayout;

import app.collection.model.TimedEntry;
import platform.NetworkMonitor;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import player.queue.TrackQueue;

/**
 * Callbacks from RadioController, observer events and list item actions all land here, so the
 * fields below are read and written from several entry points, always on the main thread.
 */
public class RadioFragment extends CastMenuFragment
        implements RadioController.EpisodeDetailsCallback, RadioController.EpisodeListCallback,
        Observer, ItemActionListener {

    public RadioPlayerView playerView;
    public RecyclerView recyclerView;
    public RadioEpisodeAdapter episodeAdapter;
    public Toolbar toolbar;
    public DelayedProgressOverlay progressOverlay;
    public AppBarLayout appBarLayout;

    /**
     * Null until onEpisodeDetails delivers details through showDetails; while null, play/pause
     * does nothing and the share action falls through to the superclass.
     */
    public RadioEpisodeDetails currentShow;
    /**
     * Boxed so null can mean "no show chosen yet"; it is then taken from the first episode of the
     * first non-empty list, or set from a saved instance state or a show tap.
     */
    public Long showId;
    /**
     * True only while a next-page request sent by loadMoreListener is in flight; onEpisodeList
     * uses it to append rather than replace, and clears it on every outcome.
     */
    public boolean loading;
    /**
     * Set once a list result holds no episodes, which stops further page requests; only that
     * branch assigns it, so it stays true for the rest of this instance.
     */
    public boolean empty;
    /** The latest list is on its way: no page is asked for until it is in. */
    public boolean refreshing;
    /**
     * Mirrors the network state; every click listener checks it first and shows the offline alert
     * instead of acting.
     */
    public boolean connected;

    /**
     * Toggles playback of the shown show, or, if another track is playing, asks for confirmation
     * before replacing it with this show.
     */
    public final View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!connected) {
                Controllers.getViewUtils().showOfflineAlert(v.getContext());
                return;
            }
            if (currentShow == null) {
                return;
            }
            final boolean isShowAlreadyPlaying = isShowPlaying();
            final PlayerController controller = PlayerController.getInstance();

            // Pause is chosen while buffering too, so a tap during buffering stops the stream
            // instead of asking it to resume.
            if (isShowAlreadyPlaying) {
                if (controller.isPlaying() || controller.isBuffering()) {
                    controller.pause();
                }
                else {
                    controller.resume();
                }
            }
            else {
                // Starting this show replaces the player's queue, so nothing plays until the
                // dialog reports confirmed.
                TalreviaAlerts.showClearQueueUnownedDialog(getActivity(),
                        new TalreviaAlerts.ConfirmCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            // The resume point is looked up under "w" followed by the show id;
                            // with no stored entry playback starts at 0.0, otherwise at the
                            // entry's count.
                            TimedEntry entry = ModelController.getInstance()
                                    .getContextResume("w" + currentShow.getShowId());
                            float position = entry == null ? 0.0f : entry.getCount();
                            controller.playRadioEpisode(currentShow, position);
                            // The player view is pinned and the list scrolled to the playing
                            // episode right after playback starts.
                            updateAppBarLayout(true);
                            scrollToCurrentEpisode();
                        }
                    }
                });
            }
        }
    };

    /**
     * Plays from the tapped track's timecode: a fresh start of currentShow when another show (or
     * nothing) is active, or a plain seek within the show already playing.
     */
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!connected) {
                Controllers.getViewUtils().showOfflineAlert(view.getContext());
                return;
            }
            // Both tags must be set by the adapter on each item view; the casts unbox them and
            // would fail on a missing tag.
            long showId = (long) view.getTag(R.id.item_tag_show_id);
            float timecode = (float) view.getTag(R.id.item_tag_track_timecode);

            final PlayerController controller = PlayerController.getInstance();
            TrackInfo currentTrack = controller.getCurrentTrack();

            // Check if show is already active.
            if (Objects.equals(currentTrack, null) || !currentTrack.isRadio() ||
                    currentTrack.getChapterMetadata().getShowID() != showId) {
                // currentShow is passed, not the show id read from the tag, so the tag only
                // decides between starting and seeking.
                controller.playRadioEpisode(currentShow, timecode);
            }
            else {
                controller.seek(timecode);
            }
        }
    };

    /**
     * Switches the screen to another show: the id is stored first so isShowPlaying compares
     * against it, and the details arrive later in onEpisodeDetails.
     */
    public final View.OnClickListener showSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!connected) {
                Controllers.getViewUtils().showOfflineAlert(v.getContext());
                return;
            }
            long clickedShowId = (Long) v.getTag(R.id.radio_show_id);
            RadioFragment.this.showId = clickedShowId;
            RadioController.getInstance().fetchEpisodeDetails(RadioFragment.this.showId,
                    RadioFragment.this);
        }
    };

    /**
     * Called by the adapter when the list end is reached; sends at most one page request at a
     * time.
     */
    public final RadioEpisodeAdapter.Listener loadMoreListener = new RadioEpisodeAdapter.Listener() {
        @Override
        public void onEndReached() {
            // No request while the list is empty, a page is already pending, the show has no more
            // episodes, or the latest list is still being refreshed.
            if (episodeAdapter == null || episodeAdapter.hasNoEpisodes() || loading || empty || refreshing) {
                return;
            }

            // Set before the request so that the answer is appended by onEpisodeList, and so that
            // repeated end-reached calls do nothing meanwhile.
            loading = true;

            // The offset is the number of episodes already shown, e.g. with 20 episodes listed the
            // next page starts at index 20.
            RadioController.getInstance()
                    .fetchEpisodeListFrom(episodeAdapter.getEpisodeCount(), RadioFragment.this);
        }
    };

    @Override
    public void onAfterCreate(Bundle savedInstanceState) {
        super.onAfterCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // -1 marks that no show id was saved; a saved id that differs from the current one
            // triggers a fresh details fetch.
            long showId = savedInstanceState.getLong("show_id", -1L);
            if (showId != -1 && !Objects.equals(this.showId, showId)) {
                this.showId = showId;
                RadioController.getInstance().fetchEpisodeDetails(showId, this);
            }
            else if (isShowPlaying()) {
                scrollToCurrentEpisode();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hosted by BCWeeklyActivity, the share action is the activity's, which shares the show it is told of.
        if (bcWeeklyActivity != null) menu.removeItem(R.id.action_share);
        // removeItem runs before this inflate, so it only drops a share item already in the menu,
        // not one that radio_menu adds.
        inflater.inflate(R.menu.radio_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection.
        switch (item.getItemId()) {
            // Shares the stream URL of the current show; with no show loaded the case falls into
            // default and the superclass handles the item.
            case R.id.action_share:
                if (currentShow != null) {
                    URL url = RadioController.getInstance().getStreamUrl(currentShow.getShowId());
                    Controllers.getViewUtils().startShare(
                            getActivity(), url.toString(), url.toString(), "share_bcweekly");
                    return true;
                }
                // break intentionally missing.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with the radio theme wrapped around the container's context, so
        // its views take that style whatever the host's theme.
        View view = LayoutInflater.from(new ContextThemeWrapper(inflater.getContext(), R.style.AppTheme_Radio))
                .inflate(R.layout.radio_fragment, container, false);

        appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        // Both the app bar and the toolbar get the status bar height as top padding, keeping their
        // content clear of the status bar when drawn beneath it.
        int statusBarHeight = LayoutMetrics.getStatusBarHeight(getActivity());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), statusBarHeight,
                appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setPadding(toolbar.getPaddingLeft(), statusBarHeight, toolbar.getPaddingRight(),
            toolbar.getPaddingBottom());

        // playPauseListener is attached here, so play/pause taps go through the connectivity and
        // confirmation checks above.
        playerView = (RadioPlayerView) view.findViewById(R.id.player);
        playerView.setOnPlayPauseTap(playPauseListener);

        // The adapter gets all three listeners: item taps, show selection and the end-of-list
        // signal that drives paging.
        episodeAdapter = new RadioEpisodeAdapter(itemClickListener, showSelectListener,
                loadMoreListener);
        recyclerView = (RecyclerView) view.findViewById(R.id.display);

        RecyclerView.LayoutManager layoutManager = new MonkeyLinearLayoutManager(
                inflater.getContext(), MonkeyLinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(episodeAdapter);

        progressOverlay = (DelayedProgressOverlay) view.findViewById(R.id.progress);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) progressOverlay.getLayoutParams();
        // Pushes the overlay down by the toolbar height so the toolbar stays visible and usable
        // while loading.
        layoutParams.topMargin = LayoutMetrics.getToolbarHeight(inflater.getContext());
        progressOverlay.setLayoutParams(layoutParams);

        // The initial network state is applied now; later changes come through update once
        // onResume has registered the observer.
        setConnected(Platform.getNetwork().isConnected());

        RadioController.getInstance().refreshPolling();

        return view;
    }

    /**
     * Acts as "back to top": scrolls the list to the first row and expands the app bar, once a
     * view exists.
     */
    @Override
    public void onItemAction(ButtonGroup items, View view) {
        if (getView() == null) {
            return;
        }
        recyclerView.scrollToPosition(0);
        appBarLayout.setExpanded(true, true);
    }

    /**
     * May be called off the main thread, and also from update with cached data, so all work is
     * posted to the main looper.
     */
    @Override
    public void onEpisodeList(final RadioEpisodeList episodes, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // The refreshing flag is captured and cleared first, so a stale latest-list answer
                // can still replace the list below while page requests are allowed again.
                boolean wasRefreshing = refreshing;
                refreshing = false;
                // An IOException marks the screen offline instead of showing a toast; either way
                // loading is cleared so paging can be retried.
                if (error != null) {
                    if (error instanceof IOException) {
                        setConnected(false);
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.radio_load_error, Toast.LENGTH_LONG)
                             .show();
                    }
                    loading = false;
                    return;
                }
                if (episodes != null && episodes.getEpisodes() != null) {
                    // An empty result ends paging for good through the empty flag, and leaves the
                    // current list untouched.
                    if (episodes.getEpisodes().isEmpty()) {
                        empty = true;
                        loading = false;
                        return;
                    }
                    List<RadioEpisode> result = episodes.getEpisodes();
                    // With no show chosen yet, the first episode's show becomes the current one
                    // and its details are requested.
                    if (showId == null) {
                        showId = result.get(0).getShowId();
                        RadioController.getInstance().fetchEpisodeDetails(showId,
                                RadioFragment.this);
                    }
                    // loading is only set by loadMoreListener, and never while the latest list is
                    // on its way, so a result arriving while it is true is the next page and is
                    // appended; otherwise the list is filled if it was being refreshed or nothing
                    // is shown yet.
                    if (loading) {
                        episodeAdapter.appendEpisodes(result);
                    }
                    else if (wasRefreshing || episodeAdapter.hasNoEpisodes()) {
                        episodeAdapter.setEpisodes(result);
                    }
                }
                // Cleared on every path that reaches here, including when episodes or its list is
                // null.
                loading = false;

                // The overlay stays until both the episode list and the show details are present;
                // onEpisodeDetails applies the same rule from the other side.
                if (currentShow != null) {
                    progressOverlay.hide();
                }
            }
        });
    }

    /**
     * Posted to the main thread like onEpisodeList; errors are handled the same way, but loading
     * is left as it is.
     */
    @Override
    public void onEpisodeDetails(final RadioEpisodeDetails episodeDetails, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (error != null) {
                    if (error instanceof IOException) {
                        setConnected(false);
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.radio_load_error, Toast.LENGTH_LONG)
                             .show();
                    }
                    return;
                }

                // A null result without an error changes nothing shown, but can still hide the
                // overlay below.
                if (episodeDetails != null) {
                    showDetails(episodeDetails);
                }

                // Hidden only once the episode list is present too, mirroring onEpisodeList.
                if (!episodeAdapter.hasNoEpisodes()) {
                    progressOverlay.hide();
                }

            }
        });
    }

    /**
     * True when the player's queued track is a radio track whose show id equals showId; if both
     * ids are null, Objects.equals also returns true.
     */
    public final boolean isShowPlaying() {
        TrackInfo trackInfo = PlayerController.getInstance().getQueueTrack();
        if (trackInfo != null && trackInfo.isRadio()) {
            Long playingShowId = trackInfo.getRadioMetadata().getShowID();
            if (Objects.equals(showId, playingShowId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies loaded details to the player view, the adapter and the host, then resets the scroll
     * position.
     */
    public final void showDetails(RadioEpisodeDetails episodeDetails) {
        if (getView() == null) {
            return;
        }
        currentShow = episodeDetails;
        if (bcWeeklyActivity != null) bcWeeklyActivity.showChanged(currentShow);
        playerView.setCurrentShow(currentShow);
        episodeAdapter.setShowDetails(currentShow);
        appBarLayout.setExpanded(true);
        // Scrolls to the top first; scrollToCurrentEpisode posts its own scroll, so when this show
        // is playing that later scroll wins.
        recyclerView.scrollToPosition(0);
        final boolean showPlaying = isShowPlaying();
        updateAppBarLayout(showPlaying);
        if (showPlaying) {
            scrollToCurrentEpisode();
        }
    }

    /**
     * Removes the three observers that onResume registers, so no updates reach this fragment while
     * it is paused.
     */
    @Override
    public void onPause() {
        RadioController.getInstance().getObservable().deleteObserver(this);
        Platform.getNetwork().getObservable().deleteObserver(this);
        PlayerStateNotifier.getInstance().getObservable().deleteObserver(this);
        super.onPause();
    }

    /**
     * playerView is null before onCreateView, so the state is stored and pushed to it later in
     * onResume.
     */
    private void setConnected(boolean connected) {
        this.connected = connected;
        if (playerView != null) {
            playerView.setConnected(connected);
        }
    }

    /**
     * Syncs the list selection and expansion with the player; run on each player state
     * notification.
     */
    private void refreshPlayState() {
        PlayerController player = PlayerController.getInstance();
        // A player that is not ready has nothing selected, and the list keeps its current
        // expansion.
        if (!player.isReady()) {
            episodeAdapter.clearSelection();
            playerView.refreshPlaybackUi();
            return;
        }
        if (isShowPlaying()) {
            episodeAdapter.setExpanded(true);
            TrackQueue queue = player.getQueue();
            // The queue may be missing or have no chapter index, in which case no row stays
            // selected.
            Integer chapterIndex = (queue == null ? null : queue.getChapterIndex());
            if (chapterIndex == null) {
                episodeAdapter.clearSelection();
            }
            else {
                episodeAdapter.setSelectedPosition(chapterIndex);
            }
        }
        else {
            episodeAdapter.clearSelection();
            episodeAdapter.setExpanded(false);
        }
        playerView.refreshPlaybackUi();
    }

    /**
     * Selects the row of the playing chapter and scrolls it to the top of the list.
     */
    public final void scrollToCurrentEpisode() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Posted to the view so it runs after pending layout, e.g. after showDetails has scrolled
        // to the top and the adapter has updated.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }

                TrackInfo trackInfo = PlayerController.getInstance().getCurrentTrack();
                if (trackInfo == null) {
                    episodeAdapter.clearSelection();
                    return;
                }

                TrackQueue queue = PlayerController.getInstance().getQueue();
                if (queue == null) {
                    return;
                }
                Integer chapterIndex = queue.getChapterIndex();
                if (chapterIndex == null) {
                    return;
                }
                // The chapter index is the selection key; toTrackIndex below maps it to the
                // adapter position used for scrolling.
                episodeAdapter.setSelectedPosition(chapterIndex);

                LinearLayoutManager layoutManager =
                                (LinearLayoutManager) recyclerView.getLayoutManager();

                // An offset of 0 puts the episode's row flush with the top of the visible list.
                if (layoutManager != null) {
                    // Now scroll to current episode.
                    layoutManager.scrollToPositionWithOffset(
                            episodeAdapter.toTrackIndex(chapterIndex), 0);
                }
            }
        });
    }

    /**
     * Pins the player view while playing and lets it scroll away with the list otherwise, keeping
     * the adapter's expansion in step.
     */
    public final void updateAppBarLayout(boolean playing) {
        if (getView() == null) {
            return;
        }
        AppBarLayout.LayoutParams layoutParams =
                (AppBarLayout.LayoutParams) playerView.getLayoutParams();
        if (playing) {
            // Scroll flags of 0 keep the player view fixed in the app bar; SCROLL lets it collapse
            // as the list scrolls.
            layoutParams.setScrollFlags(0);
            episodeAdapter.setExpanded(true);
        }
        else {
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            episodeAdapter.setExpanded(false);
        }
        // The layout params are set again so the changed scroll flags take effect.
        playerView.setLayoutParams(layoutParams);
        playerView.refreshPlaybackUi();
    }

    /**
     * The event type chooses the work, run on the main thread; events of any other type are
     * dropped.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (arg instanceof PlayerStateNotifier.NotificationType) {
                    refreshPlayState();
                }
                else if (arg instanceof NetworkMonitor.PlatformEvent) {
                    setConnected(Platform.getNetwork().isConnected());
                }
                else if (arg instanceof RadioController.RadioPlayingEvent) {
                    // Only when no page is pending and this show is not playing is the cached list
                    // replayed, through the same path as a fetched one.
                    if (!loading && !isShowPlaying()) {
                        RadioEpisodeList episodeList =
                                RadioController.getInstance().getCachedEpisodes();
                        if (episodeList != null && episodeList.getEpisodes() != null &&
                                !episodeList.getEpisodes().isEmpty()) {
                            // With refreshing already false and loading false, the replayed list
                            // only fills an empty adapter and never replaces shown episodes.
                            onEpisodeList(episodeList, null);
                        }
                    }
                    // Called for every radio playing event, whether or not the cache was replayed.
                    RadioController.getInstance().markPaused();
                }
                else if (arg instanceof CastController.CastState) {
                    // Cast state events go to the superclass's update.
                    RadioFragment.super.update(observable, arg);
                }
            }
        });
    }

    /**
     * Registers for radio, network and player events; onPause removes each of them.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioController.getInstance().getObservable().register(this);
        Platform.getNetwork().getObservable().addObserver(this);
        PlayerStateNotifier.getInstance().getObservable().register(this);
        playerView.setConnected(connected);
        // Everything after this needs the inflated view and the toolbar.
        if (getView() == null) {
            return;
        }
        // The toolbar becomes the action bar before options are enabled, so this fragment's menu
        // lands on it.
        getBaseActivityOrNull().setSupportActionBar(toolbar);

        setHasOptionsMenu(true);

        ((TrackingActivity) getBaseActivityOrNull())
                .startTrackingReferrer(ReferrerSources.getBcWeeklySource());
    }

    /**
     * Shows the overlay, restores what is already known, then asks for the latest list.
     */
    @Override
    public void onStart() {
        super.onStart();

        RadioController radioController = RadioController.getInstance();

        // The cache is only used if it holds at least one episode.
        RadioEpisodeList episodeList = radioController.getCachedEpisodes();
        boolean hasEpisodes = episodeList != null && episodeList.getEpisodes() != null &&
                !episodeList.getEpisodes().isEmpty();
        boolean hasShow = currentShow != null;


        // Shown every time, then hidden at once below if both the show and episodes are already
        // present.
        progressOverlay.show();

        if (hasShow) {
            showDetails(currentShow);
        }

        // Cached episodes only fill an empty adapter, so a list built up by paging is kept.
        if (hasEpisodes && episodeAdapter.hasNoEpisodes()) {
            episodeAdapter.setEpisodes(episodeList.getEpisodes());
        }
        if (hasShow && hasEpisodes) {
            // We have enough data so hide the overlay for now.
            progressOverlay.hide();
        }

        // Set before the fetch, so no page request can go out until the latest list has been
        // applied in onEpisodeList.
        refreshing = true;
        radioController.fetchLatestEpisodeList(this);
        radioController.markPaused();
    }

    /** The radio screen's own host (bcweekly.BCWeeklyActivity), told of each show that loads. */
    public com.mivevex.android.bcweekly.BCWeeklyActivity bcWeeklyActivity;

    /**
     * Can be left unset; every use of bcWeeklyActivity checks for null first.
     */
    public void setBCWeeklyActivity(com.mivevex.android.bcweekly.BCWeeklyActivity activity) {
        bcWeeklyActivity = activity;
    }
}
