/*
 * Shows the signed-in user's collection as a three-column RecyclerView grid, with sort tabs above
 * it, pull-to-refresh syncing and per-item download, share and details actions. onCreate builds
 * the adapter from computeGridSize. onCreateView binds the views, restores sort and filter,
 * creates the grid layout manager and calls updateGridLayout, which chooses between a placeholder
 * list and the real grid. setupSortTabs then calls applySortAndFilter, which asks the collection
 * cache for a sorted cursor and hands it to the adapter asynchronously. sortOrder and filterMode
 * are shared state, mirrored into ModelController and the saved-state bundle. Observers attached
 * between onStart and onStop feed update(), which posts most UI work to the main thread.
 */
package com.mivevex.android.collection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthManager;
import com.mivevex.android.collection.model.CollectionGridItem;
import com.mivevex.android.collection.model.CollectionGridItemFactory;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.shared.ScreenPolicy;
import com.mivevex.android.talrevia.ItemActionMenu;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.widget.TalreviaDialogs;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.DisplayUtils;
import com.mivevex.android.util.Throttle;
import com.mivevex.android.util.UiHelper;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.ItemClickable;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.exception.CollectionSyncError;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.CacheItem;
import com.mivevex.tellato.player.cache.DownloadEvent;
import com.mivevex.tellato.sync.data.CollectionHead;
import com.mivevex.shared.platform.NetworkMonitor;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.StringUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;
import decoration.GridSpacingDecoration;
import events.CollectionChangedEvent;
import fan.FanDataEvent;
import fan.FanLoadedEvent;
import fan.FanStateEvent;
import navigation.TabEvent;
import services.AppServices;
import sync.CollectionSyncer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance acts as the listener for adapter clicks and scrolling, onboarding overlay buttons,
 * grid item building, download permission results, sort tab selection, sync completion and
 * java.util.Observable notifications, so all of these callbacks share the fields below.
 */
public class CollectionFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        CollectionAdapter.ItemListener,
        CollectionAdapter.ScrollHandler,
        OnboardingOverlay.Listener,
        CollectionGridItemFactory,
        ItemClickable,
        AudioCache.PermissionListener,
        TabLayout.OnTabSelectedListener,
        CollectionSyncer.Listener, Observer {

    /**
     * Filled by ButterKnife.bind in onCreateView and cleared by unbind in onDestroyView, so these
     * views exist only while the fragment has a view.
     */
    @BindView(R.id.collection_tabs_container)
    AppBarLayout collectionTabsContainer;
    @BindView(R.id.sort_tabs)
    TabLayout sortTabs;
    @BindView(R.id.grid_view)
    RecyclerView gridView;
    /**
     * Created only by setupSortTabs while logged in, so they stay null for a logged-out user;
     * selectFilterTab checks sortDownloadedTab for null before using it.
     */
    TabLayout.Tab sortAtoZTab;
    TabLayout.Tab sortDateAddedTab;
    TabLayout.Tab sortMostPlayedTab;
    TabLayout.Tab sortDownloadedTab;
    /**
     * Looked up with findViewById rather than bound, so a layout without this id leaves it null;
     * every use below checks for null first.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * A single instance lets updateGridLayout add and remove the same decoration object when it
     * switches between the grid and the placeholder list.
     */
    protected final GridSpacingDecoration gridSpacingDecoration =
            new GridSpacingDecoration(1);

    /**
     * Created in onCreateView with the computed column count and set to null in onDestroyView;
     * showOnboardingOverlay and the posted download runnable test for null to detect a torn-down
     * view.
     */
    protected MonkeyGridLayoutManager layoutManager;

    /**
     * Starts expanded, is written by setTabsExpanded and is saved in onSaveInstanceState under
     * "tabs_expanded".
     */
    protected boolean tabsExpanded = true;

    protected CollectionAdapter adapter;

    /**
     * Drops download PROGRESS events that arrive while the throttle reports itself throttled;
     * every other event type passes through handleDownloadEvent unthrottled.
     */
    private final Throttle progressThrottle = new Throttle(250L);

    /**
     * pendingShareId holds the key of the item whose page URL is being fetched for sharing. A
     * share callback acts only if its key still matches, so tapping another item replaces the key
     * and the older result is ignored; sharePending records whether the share sheet should still
     * open.
     */
    String pendingShareId = null;
    boolean sharePending = false;

    /**
     * Holds the request currently in flight; applySortAndFilter cancels it before issuing a new
     * one, and the request's always-callback resets it to null.
     */
    private Promise<Cursor> cursorPromise = null;

    /**
     * Current sort and filter. They are copied to ModelController whenever they change and are
     * written to the bundle on save.
     */
    private ModelController.SortOrder sortOrder;
    private ModelController.Filter filterMode;

    /**
     * The grid item the onboarding overlay is anchored to; each overlay callback uses it once and
     * then clears it.
     */
    private View onboardingView;
    private boolean online;
    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        GridSize gridSize = computeGridSize(PlayerApplication.getInstance());
        online = Platform.getNetworkMonitor().isOnline();
        adapter = new CollectionAdapter(this, gridSize.columnWidth, online);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        // Order matters here. Views are bound before restoreState because setTabsExpanded touches
        // collectionTabsContainer. layoutManager exists before updateGridLayout may attach it.
        // setupSortTabs runs last because it calls applySortAndFilter on the configured grid.
        View view = inflater.inflate(getLayoutResId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        swipeRefresh = view.findViewById(R.id.swipe_to_refresh);
        restoreState(icicle);
        GridSize gridSize = computeGridSize(container.getContext());
        layoutManager = new MonkeyGridLayoutManager(inflater.getContext(), gridSize.columnCount);
        updateGridLayout();
        setupSortTabs();
        // Auth events are observed for the lifetime of the view and removed in onDestroyView.
        AuthManager.events.addObserver(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The auth observer is removed before unbinding, so auth notifications stop before the
        // bound views are cleared. Nulling layoutManager lets the async paths notice that the view
        // is gone.
        AuthManager.events.deleteObserver(this);
        unbinder.unbind();
        layoutManager = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter's lifetime matches the fragment's, so this is the only place it is released.
        adapter.release();
    }

    /**
     * load this fragment's previous state from icicle if provided, otherwise
     * apply the default view state.
     *
     * @param icicle the previous state saved in {@link #onSaveInstanceState(Bundle)}, if any.
     */
    protected void restoreState(Bundle icicle) {
        // Reads the keys written by onSaveInstanceState; the saved tab expansion is applied
        // immediately, without animation.
        if (icicle != null) {
            sortOrder = ModelController.SortOrder.fromString(icicle.getString("sort_by"));
            filterMode = ModelController.Filter.fromString(icicle.getString("filter_by"));
            setTabsExpanded(icicle.getBoolean("tabs_expanded", true), false);
        } else {
            // With no saved state, sort and filter come from ModelController, which is where
            // saveSortOrder and saveFilter store them, so the user's choice carries over to new
            // fragment instances.
            sortOrder = getDefaultSortOrder();
            filterMode = getDefaultFilter();
            setTabsExpanded(tabsExpanded, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to the ModelController values when a field is still null, because calling
        // toString on a null enum would throw.
        ModelController.SortOrder saveSort =
                sortOrder == null ? getDefaultSortOrder() : sortOrder;
        outState.putString("sort_by", saveSort.toString());
        ModelController.Filter saveFilter =
                filterMode == null ? getDefaultFilter() : filterMode;
        outState.putString("filter_by", saveFilter.toString());
        outState.putBoolean("tabs_expanded", tabsExpanded);
    }

    /**
     * Keeps the field and the AppBarLayout in step so the saved state matches what is shown.
     */
    protected void setTabsExpanded(boolean expand, boolean animate) {
        tabsExpanded = expand;
        collectionTabsContainer.setExpanded(tabsExpanded, animate);
    }

    /**
     * Rebuilds the sort strip when logged in and hides it otherwise. It runs from onCreateView and
     * again, posted to the main thread, on each FanDataEvent. Each tab's tag is a resource id that
     * onTabSelected maps to a sort order or filter.
     */
    protected void setupSortTabs() {
        if (isLoggedIn()) {
            collectionTabsContainer.setVisibility(View.VISIBLE);
            sortAtoZTab = sortTabs.newTab()
                    .setTag(R.id.collection_sort_atoz)
                    .setCustomView(R.layout.sub_tab_layout)
                    .setText(R.string.collection_sort_label_az);
            sortDateAddedTab = sortTabs.newTab()
                    .setTag(R.id.collection_sort_date_added)
                    .setCustomView(R.layout.sub_tab_layout)
                    .setText(R.string.collection_sort_label_date_added);
            sortMostPlayedTab = sortTabs.newTab()
                    .setTag(R.id.collection_sort_most_played)
                    .setCustomView(R.layout.sub_tab_layout)
                    .setText(R.string.collection_sort_label_most_played);
            sortDownloadedTab = sortTabs.newTab()
                    .setTag(R.id.collection_sort_downloaded)
                    .setCustomView(R.layout.sub_tab_layout)
                    .setText(R.string.collection_sort_label_downloaded);

            // A rebuild starts from an empty strip. The first tab goes in unselected, so the tab
            // listener does not switch to A to Z; selectSortTab below selects the stored sort.
            sortTabs.removeAllTabs();
            sortTabs.addTab(sortAtoZTab, false);
            sortTabs.addTab(sortDateAddedTab);
            sortTabs.addTab(sortMostPlayedTab);
            sortTabs.addTab(sortDownloadedTab);
            sortTabs.setTabTextColors(
                    ContextCompat.getColorStateList(sortTabs.getContext(),
                            R.color.feed_tab_textcolor));
            // Loads the cursor for the sort and filter stored in ModelController, replacing
            // sortOrder and filterMode with those values; the two select calls then highlight the
            // matching tab. During onCreateView the tab listener is not yet attached (onResume
            // adds it), so these selections do not reach onTabSelected.
            applySortAndFilter(getDefaultSortOrder(), getDefaultFilter(), false);
            selectSortTab(sortOrder);
            selectFilterTab(filterMode);
        } else {
            // Logged out, the tab bar is hidden and also collapsed, and the collapsed state is
            // what gets saved.
            collectionTabsContainer.setVisibility(View.GONE);
            setTabsExpanded(false, false);
        }
    }

    /**
     * Switches on the field this.sortOrder; both callers pass that same field. Any order other
     * than ALPHABETICAL or PLAY_COUNT selects the Date Added tab, and no sort order selects the
     * Downloaded tab.
     */
    private void selectSortTab(ModelController.SortOrder sortOrder) {
        switch (this.sortOrder) {
            case ALPHABETICAL:
                sortAtoZTab.select();
                break;
            case PLAY_COUNT:
                sortMostPlayedTab.select();
                break;
            case PURCHASE_DATE:
            default:
                sortDateAddedTab.select();
                break;
        }
    }

    /**
     * Persists the Downloaded filter, selects its tab and then calls onTabSelected directly. The
     * direct call makes the list reload even when select() does not reach onTabSelected, for
     * example before onResume attaches the listener, or when the tab is already selected and only
     * the empty onTabReselected runs.
     */
    public void showDownloadedOnly() {
        filterMode = ModelController.Filter.DOWNLOADED;
        saveFilter(filterMode);
        selectFilterTab(filterMode);
        onTabSelected(sortDownloadedTab);
    }

    private void selectFilterTab(ModelController.Filter filterMode) {
        // Only the Downloaded filter has a tab of its own; every other filter leaves the selection
        // to selectSortTab.
        switch (this.filterMode) {
            case DOWNLOADED:
                if (sortDownloadedTab != null) {
                    sortDownloadedTab.select();
                }
                break;
            default:
                break;
        }
    }

    /**
     * ModelController is the persistent store for the sort order; saveSortOrder below writes back
     * to the same place.
     */
    private ModelController.SortOrder getDefaultSortOrder() {
        return ModelController.getInstance().getSortOrder();
    }

    private void saveSortOrder() {
        ModelController.getInstance().setSortOrder(sortOrder);
    }

    /**
     * Filter counterpart of the sort helpers; saveFilter also writes to ModelController.
     */
    protected ModelController.Filter getDefaultFilter() {
        return ModelController.getInstance().getFilter();
    }

    protected void saveFilter(ModelController.Filter filterMode) {
        ModelController.getInstance().setFilter(filterMode);
    }

    /**
     * The grid is usable only when logged in and the collection cache reports ready;
     * updateGridLayout shows the placeholder otherwise.
     */
    boolean isCollectionReady() {
        return AuthManager.isLoggedIn() &&
                AppServices.getCollectionCache().isReady();
    }

    /**
     * applySortAndFilter uses the second factory, instead of the general placeholder, when the
     * Downloaded filter has nothing to show.
     */
    RecyclerView.Adapter createPlaceholderAdapter() {
        return new PlaceholderAdapter(0);
    }

    RecyclerView.Adapter createDownloadedEmptyAdapter() {
        return new PlaceholderAdapter(2);
    }

    @Override
    public void onItemClick(View view) {
        showItemMenu(getContext(), view);
    }

    public void showItemMenu(Context context, View view) {
        AppServices.getUiHelper().showItemMenu(context, view);
    }

    @Override
    public void onItemOptionsClick(View view) {
        showItemOptions(view);
    }

    /**
     * Builds the action menu for a grid item. Its three listeners are share, download and details,
     * in the order setListeners receives them.
     */
    public void showItemOptions(final View itemView) {
        final UiHelper.ItemTag collectionItemTag = AppServices.getUiHelper().getItemTag(itemView);
        boolean isCached = false;
        // A type of 'a' maps to ALBUM; any other character maps to TRACK.
        CacheItem.Flavor itemType = collectionItemTag.type == 'a'
                ? CacheItem.Flavor.ALBUM
                : CacheItem.Flavor.TRACK;
        CacheItem cacheItem = AudioCache.getInstance().getItem(itemType, collectionItemTag.id);
        // Any cache entry counts as cached, whatever its state; downloadItem later decides between
        // retry and remove based on that state.
        if (cacheItem != null) {
            isCached = true;
        }
        ItemActionMenu menu = new ItemActionMenu(collectionItemTag, isCached);
        // Copied because isCached is reassigned above, and the anonymous listener may only capture
        // an effectively final local.
        final boolean finalIsCached = isCached;
        menu.setListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollectionItem(itemView);
            }
        },
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadItem(collectionItemTag, finalIsCached);
            }
        },
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppServices.getUiHelper()
                        .showItemDetails(itemView.getContext(), itemView);
            }
        });
        menu.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Handles the menu's download action. The result depends on four cases: missing entry or
     * unrecognised type; already cached; no playable tracks or a preorder; otherwise a new
     * download.
     */
    private void downloadItem(UiHelper.ItemTag collectionItemTag, boolean isCached) {
        CollectionEntry collectionEntry =
                ModelController.getInstance().getCollectionEntry(collectionItemTag.getKey());
        // Unlike showItemOptions, this uses Flavor.fromString, so an unrecognised type character
        // can yield null, which the next check logs.
        CacheItem.Flavor itemType = CacheItem.Flavor.fromString(String.valueOf(collectionItemTag.type));
        CacheItem cacheItem =
                AudioCache.getInstance().getItem(itemType, collectionItemTag.id);
        if (collectionEntry == null
                || itemType == null) {
            log.warn("bad or missing data handling download menu tap in collection grid");
        } else if (isCached
                && cacheItem != null) {
            Context context = getContext();
            // A STOPPED download offers retry or removal; any other state offers removal only.
            if (cacheItem.getState() == CacheItem.State.STOPPED) {
                showRetryDialog(context, cacheItem);
            } else {
                showRemoveDownloadDialog(context, cacheItem);
            }
        } else {
            // This CacheItem is built only to read the item's track ids; the download itself goes
            // through AudioCache.
            CacheItem item = new CacheItem(itemType, collectionItemTag.id);
            List<Long> trackIDs = item.getTrackIds();
            if (trackIDs == null || trackIDs.isEmpty()) {
                TalreviaDialogs.create(
                        getContext(),
                        TalreviaDialogs.Reason.CANT_DL_NO_AUDIO).show();
            } else if (collectionEntry.isPreorder()) {
                // can't cache preorders.
                TalreviaDialogs.create(
                        getContext(),
                        TalreviaDialogs.Reason.CANT_DL_PREORDER).show();
            } else {
                // Passing this as the PermissionListener routes the cache's permission decision to
                // onDownloadPermission.
                AudioCache.getInstance().download(itemType, collectionItemTag.id, this);
                Analytics.getInstance().track("download_start_collection");
            }
        }
    }

    @Override
    public void onDownloadPermission(final AudioCache.Permission permission, final CacheItem cacheItem) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // An allowed download needs no dialog.
        if (permission == AudioCache.Permission.ALLOWED) {
            return;
        }
        // The dialog receives a size only when a cache item exists; otherwise it gets null.
        Long itemSize = cacheItem != null ? cacheItem.getDownloadSize() : null;
        TalreviaDialogs.create(context, permission, itemSize,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AudioCache cache = AudioCache.getInstance();
                        switch (permission) {
                            case DENIED_NO_STORAGE:
                                AppServices.getUiHelper().showStorageSettings(getActivity());
                                break;
                            // The mobile-data case first asks AudioCache to allow mobile download
                            // for this item and starts the download only if that call returns
                            // true.
                            case DENIED_MOBILE_DOWNLOAD:
                                if (cache.allowMobileDownload(cacheItem, CollectionFragment.this)) {
                                    cache.download(cacheItem);
                                }
                                Analytics.getInstance().track("not_on_wifi_download_anyway");
                                break;
                            // Limited storage is only a warning, so the download goes ahead.
                            case DENIED_LIMITED_STORAGE:
                                cache.download(cacheItem);
                                Analytics.getInstance().track("limited_storage_download_anyway");
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Shown for STOPPED downloads. Retry restarts through download(flavor, id, this), so
     * permission checks run again; remove deletes the cached item; cancel only dismisses.
     */
    private void showRetryDialog(Context context,
                                 final CacheItem item) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setPositiveButton(
                R.string.talrevia_label_action_retry_download,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        CacheItem.Flavor flavor = item.getFlavor();
                        long id = item.getId();
                        AudioCache.getInstance().download(flavor, id, CollectionFragment.this);
                        Analytics.getInstance().track("download_retry_collection");
                    }
                });
        builder.setNegativeButton(
                R.string.talrevia_label_action_remove_download,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        CacheItem.Flavor flavor = item.getFlavor();
                        long id = item.getId();
                        AudioCache.getInstance().remove(flavor, id);
                        Analytics.getInstance().track("download_remove_collection");
                    }
                });
        builder.setNeutralButton(R.string.dialog_string_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirms removal of a cached item. The message includes the space used and the cache limit
     * when a positive size is known, and falls back to a generic message when the size is zero or
     * negative.
     */
    private void showRemoveDownloadDialog(final Context context, final CacheItem item) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.talrevia_label_remove_download_title);
        // display dialog with download item's space
        long size = item.getSize();
        if (size > 0) {
            String diskSpaceUsed = StringUtil.formatSize(size);
            String limit = StringUtil.formatSize(AudioCache.getInstance().getSizeLimit());
            // The detail string takes two format arguments, used size then limit, formatted with
            // Locale.US.
            builder.setMessage(String
                    .format(Locale.US,
                            context.getString(R.string.talrevia_label_remove_download_message_detail),
                            diskSpaceUsed, limit));
        } else {
            builder.setMessage(R.string.talrevia_label_remove_download_message);
        }

        builder.setNegativeButton(R.string.remove,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        CacheItem.Flavor flavor = item.getFlavor();
                        long id = item.getId();
                        AudioCache.getInstance().remove(flavor, id);
                        Analytics.getInstance().track("download_remove_collection");

                        // redraw list to remove item.
                        applySortAndFilter(getDefaultSortOrder(), getDefaultFilter(), false);
                    }
                });
        builder.setNeutralButton(R.string.dialog_string_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        // Button colours are set in the show listener because AlertDialog creates its buttons only
        // once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // remove button is the negative one
                Button button =
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextColor(context.getResources().getColor(R.color.error_red));

                Button cancel = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                cancel.setTextColor(context.getResources().getColor(R.color.black));
            }
        });
        dialog.show();
    }

    /**
     * Shares an item's page URL. If the owned details already hold a URL, the share opens at once.
     * Otherwise it is fetched from the collection cache when online, and an offline user gets a
     * dialog instead.
     */
    private void shareCollectionItem(final View view) {
        final UiHelper.ItemTag itemTag =
                AppServices.getUiHelper().getItemTag(view);
        final Context context = view.getContext();
        if (context == null || itemTag == null) {
            log.warn("pending share action missing context or item tag on share action");
            return;
        }
        OwnedTalreviaDeets deets = AppServices.getOwnedTralbums().findDeets(itemTag.type, itemTag.id);
        if (deets == null) {
            log.warn("pending share action did not find collection item ", itemTag.type, itemTag.id, "on share action");
            return;
        }
        if (StringUtil.isEmpty(deets.pageUrl)) {
            // need to load the page URL from the network.
            if (!Platform.getNetworkMonitor().isOnline()) {
                // can't do that offline, of course.
                TalreviaDialogs.create(context, TalreviaDialogs.Reason.CANT_SHARE_OFFLINE).show();
            } else {
                // A repeat tap on the item already being fetched starts no second fetch. A tap on
                // a different item replaces the key, so the older fetch is ignored when it
                // returns.
                if (pendingShareId == null || !pendingShareId.equals(itemTag.getKey())) {
                    pendingShareId = itemTag.getKey();
                    sharePending = true;
                    CollectionCache.DetailsCallback gotShareURL = new CollectionCache.DetailsCallback() {
                        @Override
                        public void onResult(OwnedTalreviaDeets collectionDeets, Throwable error) {
                            // Example: share album key A, then track key T before A's details
                            // arrive. pendingShareId is now T, so A's callback logs and returns,
                            // and only T's result is shared.
                            if (pendingShareId == null || !pendingShareId.equals(itemTag.getKey())) {
                                // out of date behaviors, never mind this
                                log.warn("pending share action overridden, ignoring update");
                                return;
                            }
                            pendingShareId = null;
                            if (collectionDeets == null) {
                                log.debug(error, "pending share action failed to get talrevia details");
                                // The error toast uses the application context because the
                                // fragment may be gone by the time the fetch fails.
                                PlayerApplication application = PlayerApplication.getInstance();
                                if (application != null) {
                                    String toastString = itemTag.type == 'a'
                                            ? application.getString(R.string.talrevia_label_load_error_album)
                                            : application.getString(R.string.talrevia_label_load_error_track);
                                    Toast errorToast = Toast.makeText(application, toastString, Toast.LENGTH_SHORT);
                                    errorToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, (int) AppServices.getUiHelper().dpToPx(100f));
                                    errorToast.show();
                                }
                            } else if (sharePending) {
                                // we're still interested in sharing!
                                if  (StringUtil.isEmpty(collectionDeets.pageUrl)) {
                                    // can't do anything without a page URL.
                                    TalreviaDialogs.create(context, TalreviaDialogs.Reason.CANT_SHARE).show();
                                } else {
                                    AppServices.getUiHelper().share(context, collectionDeets.pageUrl,
                                            getString(R.string.share_description,
                                                    collectionDeets.title, collectionDeets.bandName),
                                            "share_talrevia");
                                }
                            }
                            // Cleared after every current result, so a later tap starts a new
                            // fetch rather than reusing this one.
                            sharePending = false;
                        }
                    };
                    AppServices.getCollectionCache().fetchDetails(itemTag.type, itemTag.id, gotShareURL);
                }
            }
        } else {
            // already have it, so no network is needed
            sharePending = false;
            pendingShareId = null;
            AppServices.getUiHelper().share(
                    context, deets.pageUrl,
                    getString(R.string.share_description,
                            deets.title, deets.bandName),
                    "share_talrevia");
        }
    }

    public boolean isLoggedIn() {
        return AuthManager.isLoggedIn();
    }

    /**
     * check to see if the grid view is appropriately configured, and
     * set new configuration if necessary.
     *
     * @return true if the placeholder list was shown instead of the collection grid.
     */
    protected boolean updateGridLayout() {
        // Chooses what the RecyclerView shows and returns true when it shows the placeholder. The
        // placeholder is used when logged out, or when the cache is not ready and either the grid
        // or download-only mode is enabled (isGridEnabled always returns true here).
        if (gridView == null) { return false; }
        boolean ready = isCollectionReady();
        boolean gridEnabled = isGridEnabled();
        boolean downloadedMode = isDownloadOnlyMode();
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(
                    ContextCompat.getColor(gridView.getContext(), R.color.shared_bc_aqua));
        }
        // Example: logged in but cache not ready, so the placeholder is shown, refresh is disabled
        // and true is returned. A later FanLoadedEvent reruns this once the cache is ready,
        // attaches the adapter and returns false.
        if (!AuthManager.isLoggedIn() || (!ready && (gridEnabled || downloadedMode))) {
            gridView.setLayoutManager(new MonkeyLinearLayoutManager(
                    gridView.getContext(),
                    LinearLayoutManager.VERTICAL,
                    false));
            gridView.setAdapter(createPlaceholderAdapter());
            gridView.removeItemDecoration(gridSpacingDecoration);
            // Pull-to-refresh is disabled on the placeholder, and its listener is removed so a
            // stray pull cannot start a sync.
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
                swipeRefresh.setOnRefreshListener(null);
            }
            return true;
        } else if (gridView.getAdapter() != adapter) {
            gridView.setLayoutManager(layoutManager);
            gridView.setAdapter(adapter);
            gridView.addItemDecoration(gridSpacingDecoration);
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(true);
                swipeRefresh.setOnRefreshListener(this);
            }
        }
        return false;
    }

    /**
     * If the sort order has changed, save the new order and get a new cursor to reflect that.
     * @param newOrder the newly requested sort order
     */
    void applySortAndFilter(ModelController.SortOrder newOrder,
                            final ModelController.Filter filterMode,
                            final boolean scrollToTop) {
        // Configures the grid, records the requested sort and filter, and loads a matching cursor
        // unless the placeholder is showing. When the placeholder is showing under the Downloaded
        // filter, the downloaded-empty placeholder replaces it.
        boolean gridUpdated = updateGridLayout();
        if (gridUpdated
                && filterMode == ModelController.Filter.DOWNLOADED) {
            // show the empty downloads placeholder
            gridView.setLayoutManager(new MonkeyLinearLayoutManager(
                    gridView.getContext(),
                    LinearLayoutManager.VERTICAL,
                    false));
            gridView.setAdapter(createDownloadedEmptyAdapter());
        }
        // Fields and ModelController are updated even when the placeholder is showing, so the
        // choice survives until the cache becomes ready.
        if (sortOrder != newOrder) {
            sortOrder = newOrder;
            saveSortOrder();
        }
        if (this.filterMode != filterMode) {
            this.filterMode = filterMode;
            saveFilter(filterMode);
        }
        if (gridUpdated) {
            return;
        }
        // Cancels the previous request before starting a new one, so rapid tab taps do not leave
        // several requests running.
        if (cursorPromise != null) {
            cursorPromise.cancel();
        }
        final long startTime = System.currentTimeMillis();
        BCLog.data.debug(getClass().getSimpleName(), "getting sorted cursor for sort: " + newOrder + ", filter: " + filterMode);
        cursorPromise = fetchCursor(newOrder, filterMode).then(new Promise.PromiseCallback<Cursor>() {
            @Override
            public void onSuccess(Cursor sortedCursor) {
                BCLog.data.debug("Took", System.currentTimeMillis() - startTime, "ms to get a sorted cursor for",
                        CollectionFragment.this.getClass().getName());
                // If the view is gone, nothing will use the cursor, so it is closed here.
                if (CollectionFragment.this.getView() == null) {
                    sortedCursor.close();
                    return;
                }
                BCLog.collection.debug("CollectionFragment sort(): the cursor contains " + sortedCursor.getCount() + " rows");
                // An empty Downloaded result closes the cursor and shows the downloaded-empty
                // placeholder. This detaches the adapter, so the next updateGridLayout call
                // reattaches the grid.
                if (filterMode == ModelController.Filter.DOWNLOADED
                        && sortedCursor.getCount() == 0) {
                    sortedCursor.close();
                    // show shroud
                    gridView.setLayoutManager(new MonkeyLinearLayoutManager(
                            gridView.getContext(),
                            LinearLayoutManager.VERTICAL,
                            false));
                    gridView.setAdapter(createDownloadedEmptyAdapter());
                } else {
                    adapter.setCursor(sortedCursor);
                    if (scrollToTop) {
                        // scroll to top
                        gridView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (gridView.getWindowToken() != null) {
                                    gridView.smoothScrollToPosition(0);
                                }
                            }
                        });
                    }
                }
            }
        }).fail(new Promise.ErrorCallback() {
            @Override
            public void onError(String message, Throwable t) {
                BCLog.data.error(t, "Trouble getting sorted cursor:", message);
            }
        }).always(new Promise.FinallyCallback() {
            @Override
            public void onFinally() {
                // Runs after success or failure, so a finished request is never cancelled later.
                cursorPromise = null;
            }
        });
    }

    /**
     * The collection cache does the sorting and filtering; this fragment only consumes the
     * resulting cursor.
     */
    private Promise<Cursor> fetchCursor(ModelController.SortOrder sortOrder, ModelController.Filter filterMode) {
        return AppServices.getCollectionCache().getSortedCursor(sortOrder, filterMode);
    }

    @Override
    public void onStart() {
        super.onStart();
        // resume listening to model updates
        registerObservers();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop listening to model updates
        unregisterObservers();
    }

    /**
     * Subscribes to four sources: collection cache events, ModelController, the network monitor
     * and AudioCache download events.
     */
    protected void registerObservers() {
        AppServices.getCollectionCache().events.addObserver(this);
        ModelController.getInstance().getObservable().addObserver(this);
        Platform.getNetworkMonitor().register(this);
        AudioCache.getInstance().getEvents().register(this);
    }

    protected void unregisterObservers() {
        AppServices.getCollectionCache().events.deleteObserver(this);
        ModelController.getInstance().getObservable().deleteObserver(this);
        Platform.getNetworkMonitor().unregister(this);
        AudioCache.getInstance().getEvents().deleteObserver(this);
    }

    /**
     * Shows the downloads onboarding overlay over the first grid item. Several conditions must all
     * hold: position 0 is the first completely visible item, its image view exists, its screen
     * position is positive, and its bottom lies more than 40 pixels above the display height.
     */
    public void showOnboardingOverlay() {
        if (layoutManager == null) {
            return;
        }
        int childPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (childPosition != 0) {
            return; // first item only
        }
        View itemView = null;
        RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(childPosition);
        if (holder != null) {
            // anchor the overlay on the item image
            itemView = holder.itemView.findViewById(R.id.item_image);
        }
        if (itemView == null) {
            return;
        }
        int[] windowLoc = new int[2], screenLoc = new int[2];
        itemView.getLocationOnScreen(screenLoc);
        itemView.getLocationInWindow(windowLoc);
        if (screenLoc[0] <= 0 || screenLoc[1] <= 0) {
            return;
        }
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Example: display height 1920, item top at 1700 and height 200. 1700 + 200 = 1900, which
        // is at least 1880, so no overlay appears.
        if (screenLoc[1] + itemView.getHeight() >= metrics.heightPixels - 40) {
            return; // item is too close to the bottom of the screen
        }

        SharedPreferences prefs = PlayerApplication.getInstance()
                .getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
        // The flag is written before the overlay is shown, so it appears at most once for this
        // preference store even if showing fails.
        if (!prefs.getBoolean("downloads_introduced", false)) {
            // show the downloads onboarding only once
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("downloads_introduced", true);
            editor.apply();

            // remember the item for the overlay callbacks
            this.onboardingView = holder.itemView;

            // place the overlay window in this position over the grid view
            new OnboardingOverlay(getContext(),
                    screenLoc[0],
                    screenLoc[1],
                    itemView.getHeight(),
                    this,
                    R.style.OnboardingOverlay).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Network state may have changed while paused, so it is re-read and every visible item is
        // rebound with it.
        online = Platform.getNetworkMonitor().isOnline();
        if (adapter != null) {
            adapter.setOnline(online);
            adapter.notifyDataSetChanged();
        }
        if (isLoggedIn()) {
            // The tab listener is attached only while resumed and logged in; onPause removes it
            // under the same condition.
            sortTabs.addOnTabSelectedListener(this);
        }
    }

    @Override
    protected ScreenPolicy.Mode getScreenMode() {
        return ScreenPolicy.Mode.DEFER_TO_PARENT;
    }

    @Override
    public void onPause() {
        if (isLoggedIn()) {
            sortTabs.removeOnTabSelectedListener(this);
        }
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object update) {
        if (update instanceof ModelController.ModelUpdate
                || update instanceof ModelController.ListUpdate) {
            handleModelUpdate(update);
        } else if (update instanceof DownloadEvent) {
            handleDownloadEvent((DownloadEvent) update);
        } else if (update instanceof NetworkMonitor.ChangeEvent) {
            final boolean online = Platform.getNetworkMonitor().isOnline();
            // The field is compared here but assigned inside the posted runnable, so the adapter
            // and the field change together on the main thread.
            if (this.online != online) {
                Platform.getMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        CollectionFragment.this.online = online;
                        adapter.setOnline(online);
                    }
                });
            }
        } else if (update instanceof FanDataEvent) {
            // rebuild the tabs
            Platform.getMainThread().post(new Runnable() {
                @Override
                public void run() {
                    setupSortTabs();
                }
            });
        } else if (update instanceof TabEvent) {
            TabEvent evt = (TabEvent) update;
            // Only a tap on this fragment's own navigation tab scrolls to the top. In Downloaded
            // mode it also reselects the sort tab, which, with the listener attached, reloads with
            // Filter.ALL. Example: PLAY_COUNT with DOWNLOADED selects Most Played, which applies
            // PLAY_COUNT with ALL.
            if (evt.getTab().getId() == getCollectionTabId()) {
                if (gridView.canScrollVertically(-1)) {
                    gridView.smoothScrollToPosition(0);
                }
                if (filterMode == ModelController.Filter.DOWNLOADED) {
                    selectSortTab(sortOrder);
                }
            }
        } else if (update instanceof CollectionChangedEvent) {
            // canScrollVertically(-1) is true only when the list is not already at the top.
            if (gridView.canScrollVertically(-1)) {
                gridView.smoothScrollToPosition(0);
            }
        } else if (update instanceof FanStateEvent
                || update instanceof FanLoadedEvent) {
            // Fan state changes can change login or cache readiness, so only the grid
            // configuration is re-evaluated.
            Platform.getMainThread().post(new Runnable() {
                @Override
                public void run() {
                    updateGridLayout();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        if (swipeRefresh != null && swipeRefresh.isEnabled()) {
            swipeRefresh.setRefreshing(true);
        }
        // sync from remote
        CollectionSyncer.getInstance().sync(this);
    }

    @Override
    public void onSyncFinished(Throwable error) {
        // The offline snackbar appears only for a CollectionSyncError caused by an IOException;
        // any other error just stops the spinner.
        if (error instanceof CollectionSyncError
                && error.getCause() instanceof IOException) {
            try {
                // getActivity() returns null once the fragment is detached, and the catch turns
                // that case into no snackbar.
                AppServices.getUiHelper().showOfflineSnackbar(getActivity()
                        .findViewById(R.id.snackbar_hook));
            } catch (NullPointerException e) {
                // no snackbar hook available
            }
        }
        if (swipeRefresh != null && swipeRefresh.isEnabled()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void scrollToTop(boolean down) {
        gridView.scrollToPosition(0);
    }

    /**
     * Only these two ModelController update types require a new cursor; handleModelUpdate ignores
     * every other ModelUpdate or ListUpdate.
     */
    protected boolean isRefreshEvent(Object update) {
        return update instanceof ModelController.InitializedUpdate
                || update instanceof ModelController.ItemsChangedUpdate;
    }

    protected void handleModelUpdate(Object update) {
        // Reloads with the current sort and filter, without scrolling, on the main thread.
        if (isRefreshEvent(update)) {
            // get a new cursor to see the sorted items.
            Platform.getMainThread().post(new Runnable() {
                @Override
                public void run() {
                    applySortAndFilter(sortOrder, filterMode, false);
                }
            });
        }
    }

    private void handleDownloadEvent(final DownloadEvent event) {
        // PROGRESS events may be dropped by the throttle; every other event type is always
        // handled.
        boolean throttled = event.getType() == DownloadEvent.Type.PROGRESS
                && progressThrottle.isThrottled();
        if (throttled) {
            return;
        }
        Platform.getMainThread().post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread. By then the view may be torn down: onDestroyView() sets
                // layoutManager to null and unbinds gridView.
                if (gridView == null
                        || layoutManager == null
                        || adapter == null) {
                    return;
                }
                DownloadEvent.Type state = event.getType();
                // Under the Downloaded filter, a started or removed download changes which rows
                // match, so the whole list is reloaded instead of a single item.
                boolean checkShroud =
                        state == DownloadEvent.Type.REMOVED
                                || state == DownloadEvent.Type.STARTED;
                if (filterMode == ModelController.Filter.DOWNLOADED
                        && checkShroud) {
                    CollectionFragment.this.applySortAndFilter(getDefaultSortOrder(), getDefaultFilter(), false);
                    return;
                }
                // update the download state of the visible item
                final int first = layoutManager.findFirstVisibleItemPosition();
                final int last = layoutManager.findLastVisibleItemPosition();
                // A position of -1 means no visible item, and last below first means an empty
                // range; either case leaves nothing to rebind.
                if (first <= -1
                        || last <= -1
                        || last < first) {
                    return;
                }
                for (int i = first; i <= last; i++) {
                    RecyclerView.ViewHolder child =
                            gridView.findViewHolderForAdapterPosition(i);
                    if (!(child instanceof CollectionAdapter.ItemViewHolder)) {
                        continue;
                    }
                    CollectionAdapter.ItemViewHolder holder = (CollectionAdapter.ItemViewHolder) child;
                    if (event.getKey().equals(holder.getItemKey())) {
                        // this holder shows the changed item.
                        CacheItem item =
                                state == DownloadEvent.Type.REMOVED
                                        ? null
                                        : AudioCache.getInstance().getItem(event.getKey());
                        holder.bindDownload(item);
                        return;
                    }
                }
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (AuthManager.isLoggedIn()
                && tab.getTag() != null) {
            int tabId = (Integer) tab.getTag();
            if (tabId == R.id.collection_sort_atoz) {
                applySortAndFilter(ModelController.SortOrder.ALPHABETICAL, ModelController.Filter.ALL, true);
            } else if (tabId == R.id.collection_sort_date_added) {
                applySortAndFilter(ModelController.SortOrder.PURCHASE_DATE, ModelController.Filter.ALL, true);
            } else if (tabId == R.id.collection_sort_most_played) {
                applySortAndFilter(ModelController.SortOrder.PLAY_COUNT, ModelController.Filter.ALL, true);
            } else if (tabId == R.id.collection_sort_downloaded) {
                applySortAndFilter(sortOrder, ModelController.Filter.DOWNLOADED, true);
            }
            // Tracked for every tagged tab while logged in, including a tag that matches none of
            // the ids above.
            Analytics.getInstance().track("sort_collection");
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    /**
     * Static so it can warm the image cache before any fragment exists. A null head resolves true
     * at once. Otherwise it requests art for the first columnCount times four items, which is
     * twelve with three columns, at the grid's column width.
     */
    public static Promise<Boolean> precacheArtwork(CollectionHead collectionHead) {
        if (collectionHead == null) {
            BCLog.collection.info("no collectionHead for precaching art");
            return new Promise<Boolean>()
                    .resolve(true);
        }
        GridSize gridSize = computeGridSize(PlayerApplication.getInstance());
        List<CollectionHead.Item> collectionItems = collectionHead.getCollectionItems();
        List<Imager.Request> objects = new ArrayList<>(collectionItems.size());
        BCLog.collection.info("precaching art for " + gridSize.columnCount * 4
                + " or " + collectionItems.size() + " collection items");
        // Example: thirty items with two lacking art ids gives indices 0 to 11 and ten requests;
        // five items gives at most five requests.
        for (int i = 0, count = collectionItems.size();
             i < gridSize.columnCount * 4 && i < count;
             i++) {
            CollectionHead.Item item = collectionItems.get(i);
            Long artId = item.getArtID();
            if (artId != null) {
                objects.add(new Artwork.PrecacheRequest(artId, gridSize.columnWidth));
            }
        }
        return AppServices.getImager().precache("collection", objects);
    }

    @Override
    public CollectionGridItem buildCollectionGridItem(Cursor cursor) {
        return CollectionGridItem.fromCollectionCursor(cursor);
    }

    @Override
    public void onOverlayOptions() {
        showItemOptions(onboardingView);
        onboardingView = null;
    }

    @Override
    public void onOverlayShare() {
        showItemMenu(getContext(), onboardingView);
        onboardingView = null;
    }

    protected static GridSize computeGridSize(Context context) {
        // Subtracts the left and right grid padding from the screen width and divides the rest
        // into three columns. Example: a 1080 px screen with 32 px of padding gives 1048 / 3 =
        // 349.33, truncated to 349.
        int gridPadding = context.getResources().getDimensionPixelSize(
                R.dimen.collection_grid_view_padding_left) +
                context.getResources().getDimensionPixelSize(
                        R.dimen.collection_grid_view_padding_right);
        int availableGridHorizontalSpace = (int)
                ((int) DisplayUtils.getScreenWidth(context) * 1.0f - gridPadding);
        int columnWidth = (int) (availableGridHorizontalSpace / 3.0f);
        return new GridSize(columnWidth, 3);
    }

    /**
     * Holds the column width in pixels and the column count. The adapter, the layout manager and
     * precacheArtwork all take their values from computeGridSize.
     */
    protected static class GridSize {
        int columnWidth;
        int columnCount;

        GridSize(int columnWidth, int columnCount) {
            this.columnWidth = columnWidth;
            this.columnCount = columnCount;
        }
    }

    /**
     * The layout inflated by onCreateView; it must contain the bound ids and, optionally,
     * swipe_to_refresh.
     */
    public int getLayoutResId() {
        return R.layout.collection_fragment;
    }

    /**
     * updateGridLayout reads this and isDownloadOnlyMode below when deciding whether an unready
     * cache shows the placeholder.
     */
    protected boolean isGridEnabled() {
        return true;
    }

    protected boolean isDownloadOnlyMode() {
        return false;
    }

    /**
     * update() compares TabEvent tab ids against this to decide whether a navigation tap targets
     * this fragment.
     */
    protected int getCollectionTabId() {
        return R.id.collection_collection_tab;
    }

    @Override
    protected boolean isStandalone() {
        return false;
    }
}
