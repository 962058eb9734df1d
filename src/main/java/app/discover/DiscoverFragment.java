/*
 * Hosts the discover screen: a toolbar with format and location icons, a DiscoverSelectorGroup for
 * choosing what to show, and a two-column grid backed by DiscoverAdapter. Specs come from launch
 * arguments or saved state in onActivityCreated, from the selector group through onSpecChanged,
 * and from the spec saved in onPause and reapplied in onResume. Each of these reaches the adapter
 * through applySpecWithSync, which relies on ensureAdapter to create the adapter or reattach it to
 * the current view. The fragment is retained, so the adapter and saved spec outlive view
 * recreation. Scrolling near the end requests another page, and visibility events from the
 * selector group update the menu icons and record stats.
 */
package app.discover;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.discover.widget.DiscoverSelectorGroup;
import com.mivevex.android.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import activity.BaseActivity;
import api.Controllers;
import app.auth.LoginController;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.ReferrerSources;
import app.stats.StatsController;
import app.text2.AnimationEndListener;
import app.ui.base.InsetsPaddingListener;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

public class DiscoverFragment extends BaseFragment implements Observer, DiscoverSelectorGroup.SpecListener, DiscoverSelectorGroup.ActivityResultListener, MonkeyHandler, AppBarLayout.OnOffsetChangedListener {
    /**
     * Set in onResume from the activity's application and passed to new adapters. onPause removes
     * the monkey handler only once this is set.
     */
    public TellaTo app;
    public static BCLog log = BCLog.UI_LOG;

    public DiscoverAdapter adapter;
    /**
     * Spec captured in onPause and reapplied, then cleared, in onResume. Activity results also
     * clear it so that a selection made in another screen is not overwritten.
     */
    public DiscoverSpec savedSpec;
    /**
     * Login state at pause time. onResume compares it with the current state to decide whether the
     * saved spec still applies.
     */
    public boolean pausedSignedIn;

    public RecyclerView.LayoutManager layoutManager;
    public DiscoverSelectorGroup selectorGroup;
    public ImageView formatIcon;
    public ImageView locationIcon;
    public AppBarLayout appBarLayout;
    /**
     * Launch arguments held until onActivityCreated consumes them, so they are applied once.
     */
    public Bundle pendingArguments;

    /**
     * Whether the follow-presented event has been recorded through the app bar for the current
     * spec. Every spec apply resets it.
     */
    public boolean followShown;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        log.debug("DiscoverFragment.onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the fields, including the adapter and its loaded results, across activity
        // recreation. ensureAdapter attaches the surviving adapter to the new RecyclerView.
        setRetainInstance(true);
        pendingArguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        log.debug("DiscoverFragment.onCreateView");
        View view = inflater.inflate(R.layout.discover_fragment, parent, false);

        view.findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                scrollToTop();
            }
        });

        selectorGroup = (DiscoverSelectorGroup) view.findViewById(R.id.discover_controls);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.discover_view);
        // Two spans per row, which matches the span size of 2 that DiscoverSpanSizeLookup gives
        // full-width rows.
        layoutManager = new MonkeyGridLayoutManager(inflater.getContext(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The listener drives paging; see DiscoverScrollListener.
        recyclerView.addOnScrollListener(new DiscoverScrollListener(this));
        selectorGroup.findFollowViews();
        selectorGroup.setOnStartActivityCallback(this);

        // Don't reapply the arguments in onActivityCreated when restoring from saved state.
        if (savedInstanceState != null) {
            pendingArguments = null;
        }

        InsetsPaddingListener insetsPaddingListener = new InsetsPaddingListener((ViewGroup) getView());
        insetsPaddingListener.disableBottomInset();
        ViewCompat.setOnApplyWindowInsetsListener(view, insetsPaddingListener);
        view.requestLayout();

        return view;
    }

    /**
     * Stores the current spec as JSON under "spec". On a JSONException the key is left out.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.debug("DiscoverFragment.onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            DiscoverSpec spec = adapter.getSpec();
            try {
                outState.putString("spec", spec.buildFeedJSON().toString());
                log.debug("saving instance state for spec", spec.buildFeedJSON().toString());
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        log.debug("DiscoverFragment.onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        BaseActivity baseActivity = getBaseActivity();
        baseActivity.setupToolbar((Toolbar) getView().findViewById(R.id.toolbar), true);

        // On a first creation the launch arguments are used once. Otherwise the saved bundle is
        // used: with a retained adapter that already has a spec, nothing reloads unless the bundle
        // carries one of the keys applyIntentExtras reads.
        Bundle arguments;
        if (savedInstanceState == null && pendingArguments != null) {
            arguments = pendingArguments;
            pendingArguments = null;
        } else {
            arguments = savedInstanceState;
        }

        if (arguments == null || !applyIntentExtras(arguments)) {
            // Trigger an initial data load
            DiscoverAdapter optAdapter = ensureAdapter();
            // When no usable extras exist and no spec has been loaded (for example, a first launch
            // without arguments), a default spec is loaded and any saved spec is dropped.
            if (optAdapter == null || optAdapter.getSpec() == null) {
                applySpec(new DiscoverSpec());
                log.debug("DiscoverFragment.onPause clearing saved spec", savedSpec);
                savedSpec = null;
                return;
            }
        }
        log.debug("DiscoverFragment.onActivityCreated did nothing");
    }

    public final void clearFollowShown() {
        followShown = false;
    }

    /**
     * Keys are checked in a fixed order: genre, tagNormName, geonameNormName, specKey. The first
     * non-empty one alone is applied. For example, a bundle with both genre and tagNormName
     * applies only the genre. Returns whether any spec was applied.
     */
    public boolean applyIntentExtras(Bundle arguments) {
        String genre = arguments.getString("genre");
        String tagNormName = arguments.getString("tagNormName");
        String tagDisplayName = arguments.getString("tagDisplayName");
        String geonameNormName = arguments.getString("geonameNormName");
        String geonameName = arguments.getString("geonameName");
        long geonameId = arguments.getLong("geonameId", 0);
        String specKey = arguments.getString("specKey");
        if (!TextUtils.isEmpty(genre)) {
            log.debug("DiscoverFragmnt applying genre intent for", genre);
            DiscoverSpec spec = new DiscoverSpec();
            spec.setValue("g", genre);
            applySpec(spec);
            return true;
        } else if (!TextUtils.isEmpty(tagNormName)) {
            log.debug("DiscoverFragmnt applying tag intent for", tagNormName);
            if (tagDisplayName != null) {
                // Registers the tag's display name with the controller before the tag spec is
                // applied.
                Controllers.getDiscoverController().putTagDisplay(tagNormName, tagDisplayName);
            }
            DiscoverSpec spec = new DiscoverSpec(tagNormName);
            applySpec(spec);
            return true;
        } else if (!TextUtils.isEmpty(geonameNormName)) {
            log.debug("DiscoverFragment applying geoname intent for", geonameNormName);
            if (geonameName != null) {
                // The label is keyed by "gn" and the id as a string. geonameId is 0 when the
                // bundle lacks it.
                DiscoverController.putLabel("gn", "" + geonameId, geonameName);
            }
            DiscoverSpec spec = new DiscoverSpec();
            // Selects by geoname id only, with the location field cleared.
            spec.mGeonameId = "" + geonameId;
            spec.mLocation = null;
            applySpec(spec);
            return true;
        } else if (!TextUtils.isEmpty(specKey)) {
            log.debug("DiscoverFragmnt applying specKey intent for", specKey);
            DiscoverSpec spec = DiscoverSpec.fromKey(specKey);
            applySpec(spec);
            return true;
        }

        return false;
    }

    public void applySpec(DiscoverSpec spec) {
        applySpecWithSync(spec, true);
    }

    /**
     * syncSelectors is false when the selector group is the source of the spec, so it is not
     * pushed back into the selectors. If the view is gone, the adapter is not updated, but the
     * selectors still are.
     */
    public void applySpecWithSync(DiscoverSpec spec, boolean syncSelectors) {
        DiscoverAdapter optionalAdapter = ensureAdapter();
        if (optionalAdapter != null) {
            optionalAdapter.applySpec(spec);
        }
        if (syncSelectors) {
            selectorGroup.setSpec(spec);
        }
        clearFollowShown();
    }

    /**
     * Returns null while there is no view. Otherwise it makes sure the adapter, created on the
     * first call, is the one attached to the current RecyclerView, and installs its span lookup
     * before attaching it.
     */
    public DiscoverAdapter ensureAdapter() {
        final View view = getView();
        if (view == null) {
            return null;
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.discover_view);
        if (adapter != null) {
            RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
            // Already attached; setting it again would rebind the list.
            if (currentAdapter != null && currentAdapter == adapter) {
                // do nothing
            } else {
                if (layoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) layoutManager).setSpanSizeLookup(adapter.createSpanSizeLookup());
                }
                recyclerView.setAdapter(adapter);
            }
            return adapter;
        } else {
            if (recyclerView != null) {
                adapter = new DiscoverAdapter(app);
                if (layoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) layoutManager).setSpanSizeLookup(adapter.createSpanSizeLookup());
                }
                recyclerView.setAdapter(adapter);
                return adapter;
            } else {
                return null;
            }
        }
    }

    /**
     * The icons start filled or outlined according to the adapter's spec.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Don't call super on this one.
        log.debug("DiscoverFragment.onCreateOptionsMenu");
        inflater.inflate(R.menu.discover_options, menu);

        // Hook the icons for the animation and initial setting.
        final MenuItem formatMenuItem = menu.findItem(R.id.action_format);
        final MenuItem locationMenuItem = menu.findItem(R.id.action_location);
        formatIcon = (ImageView) formatMenuItem.getActionView();
        locationIcon = (ImageView) locationMenuItem.getActionView();
        DiscoverSpec spec = adapter.getSpec();
        if (spec != null) {
            formatIcon.setImageResource(spec.shouldShowFormats()
                    ? R.drawable.ic_format_filled : R.drawable.ic_format);
            locationIcon.setImageResource(spec.shouldShowLocations()
                    ? R.drawable.ic_location_filled : R.drawable.ic_location);
        }

        // Slide them in.
        formatIcon.setTranslationX(Controllers.getViewUtils().dpToPx(50));
        locationIcon.setTranslationX(Controllers.getViewUtils().dpToPx(50));
        formatIcon.setAlpha(0f);
        locationIcon.setAlpha(0f);
        formatIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewPropertyAnimator formatAnimator = getFormatIcon(DiscoverFragment.this).animate().translationX(0).alpha(1).setDuration(250);
                formatAnimator.setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        getLocationIcon(DiscoverFragment.this).animate().translationX(0).alpha(1).setDuration(250).start();
                    }
                });
                formatAnimator.start();
            }
        }, 800);

        // Set the onclicks that trigger the selectorGroup actions.
        formatIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSelectorGroup(DiscoverFragment.this).toggleFormatsVisible();
            }
        });
        locationIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSelectorGroup(DiscoverFragment.this).toggleLocationsVisible();
            }
        });
    }

    /**
     * Refreshes the fill state of both icons from the spec on each menu preparation, using local
     * lookups rather than the fields.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        log.debug("DiscoverFragment.onPrepareOptionsMenu");
        final MenuItem formatMenuItem = menu.findItem(R.id.action_format);
        final MenuItem locationMenuItem = menu.findItem(R.id.action_location);
        log.debug("location menu item", locationMenuItem.toString());
        ImageView formatIcon = (ImageView) formatMenuItem.getActionView();
        ImageView locationIcon = (ImageView) locationMenuItem.getActionView();
        DiscoverSpec spec = adapter.getSpec();
        if (spec != null) {
            formatIcon.setImageResource(spec.shouldShowFormats()
                    ? R.drawable.ic_format_filled : R.drawable.ic_format);
            locationIcon.setImageResource(spec.shouldShowLocations()
                    ? R.drawable.ic_location_filled : R.drawable.ic_location);
        }
    }

    public void scrollToTop() {
        final View view = getView();
        if (view == null) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.discover_view);
        if (recyclerView == null) {
            return;
        }
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Registers this fragment with the selector group's observers, the referrer tracking, the
     * monkey mode and the options menu. It refreshes the adapter and then reapplies the paused
     * spec.
     */
    @Override
    public void onResume() {
        log.debug("DiscoverFragment.onResume");
        super.onResume();
        selectorGroup.observers.addObserver(this);

        BaseActivity baseActivity = getBaseActivity();
        TrackingActivity trackingActivity = (TrackingActivity) baseActivity;
        trackingActivity.startTrackingReferrer(ReferrerSources.getDiscoverSource());

        app = (TellaTo) baseActivity.getApplication();
        MonkeyMode.getInstance().addHandler(this);
        setHasOptionsMenu(true);
        baseActivity.invalidateOptionsMenu();
        if (adapter != null) {
            adapter.refreshViews();
            if (savedSpec != null) {
                log.debug("DiscoverFragment.onResume setting pause spec into adapter", savedSpec);
                // Only reapply the saved spec if the login status hasn't changed since pausing.
                if (pausedSignedIn == LoginController.isLoggedIn()) {
                    applySpec(savedSpec);
                } else if (pausedSignedIn != LoginController.isLoggedIn()) {
                    DiscoverSpec spec = new DiscoverSpec();
                    applySpec(spec);
                }
                savedSpec = null;
            }
        }

        // Wire the follow pane
        selectorGroup.findFollowViews();
        selectorGroup.setHandler(this);
        selectorGroup.unregisterListener();

        baseActivity.setupToolbar((Toolbar) getView().findViewById(R.id.toolbar), true);

        InsetsPaddingListener insetsPaddingListener = new InsetsPaddingListener((ViewGroup) getView());
        insetsPaddingListener.disableBottomInset();
        ViewCompat.setOnApplyWindowInsetsListener(getView(), insetsPaddingListener);
        getView().requestLayout();

        appBarLayout = (AppBarLayout) getView().findViewById(R.id.discover_appbar);
        if (appBarLayout != null) {
            // Removed again in onPause.
            appBarLayout.addOnOffsetChangedListener(this);
        }
    }

    /**
     * Undoes the onResume registrations. It cancels any page load in flight, and records the spec
     * and login state for onResume.
     */
    @Override
    public void onPause() {
        if (app != null) {
            MonkeyMode.getInstance().removeHandler(this);
        }

        selectorGroup.setHandler(this);
        selectorGroup.observers.deleteObserver(this);
        selectorGroup.registerListener();

        // Cancel the pending load.
        if (adapter != null) {
            adapter.cancelPendingLoad();
        }
        savedSpec = adapter.getSpec();
        pausedSignedIn = LoginController.isLoggedIn();

        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }

        log.debug("DiscoverFragment.onPause saved spec", savedSpec);

        super.onPause();
    }

    /**
     * Each event type is checked with instanceof and then read through the shared VisibilityEvent
     * type. A tap event is recorded only when the pane becomes visible with animation.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof DiscoverSelectorGroup.LocationsVisibilityEvent) {
            DiscoverSelectorGroup.VisibilityEvent event = (DiscoverSelectorGroup.VisibilityEvent) data;
            boolean visible = event.isVisible();
            boolean animated = event.isAnimated();
            if (locationIcon != null) {
                locationIcon.setImageResource(visible
                        ? R.drawable.ic_location_filled : R.drawable.ic_location);
            }

            if (visible && animated) {
                StatsController.getInstance().recordEvent("discover_location_icon_tap");
            }
        }
        if (data instanceof DiscoverSelectorGroup.FormatsVisibilityEvent) {
            DiscoverSelectorGroup.VisibilityEvent event = (DiscoverSelectorGroup.VisibilityEvent) data;
            boolean visible = event.isVisible();
            boolean animated = event.isAnimated();
            if (formatIcon != null) {
                formatIcon.setImageResource(visible
                        ? R.drawable.ic_format_filled : R.drawable.ic_format);
            }
            if (visible && animated) {
                StatsController.getInstance().recordEvent("discover_format_icon_tap");
            }
        }
    }

    /**
     * The selector group already shows this spec, so it is applied without syncing back, and the
     * list jumps to the top without animation.
     */
    @Override
    public void onSpecChanged(String key, String value, DiscoverSpec spec) {
        final View view = getView();
        if (view == null) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.discover_view);
        applySpecWithSync(spec, false);
        recyclerView.scrollToPosition(0);
    }

    /**
     * Request codes 1 to 4 route the returned data to the selector group. This result arrives
     * while paused, after onPause saved a spec, so clearing savedSpec stops onResume from
     * reapplying the older spec over the new selection.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        log.debug("discover fragment result:", requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    selectorGroup.onGenreAdded(data);
                    savedSpec = null; // Make sure saved spec does not mess with genre selection
                    break;
                case 2:
                    selectorGroup.onLocationAdded(data);
                    savedSpec = null;
                    break;
                case 3:
                    selectorGroup.onGenresEdited(data);
                    savedSpec = null;
                    break;
                case 4:
                    selectorGroup.onLocationsEdited(data);
                    savedSpec = null;
                    break;
            }
        }
    }

    /**
     * Counts the follow pane as presented when the app bar is fully collapsed. For example, with a
     * total scroll range of 300, an offset of -300 matches. It is recorded once per spec, because
     * applySpecWithSync clears followShown.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (!followShown) {
            if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                if (selectorGroup != null && !selectorGroup.isFollowHidden()) {
                    followShown = true;
                    StatsController.getInstance().recordEvent("discover_follow_presented");
                }
            }
        }
    }

    /**
     * When shouldRun allows it, a random 0 clicks the format icon and a 1 clicks the location
     * icon.
     */
    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
        int randomInt = monkeyMode.nextRandomInt(2);
        if (monkeyMode.shouldRun("discover_options_toggle", 1000)) {
            if (randomInt == 0) {
                formatIcon.performClick();
            } else if (randomInt == 1) {
                locationIcon.performClick();
            }
        }
    }

    /**
     * Static accessors used by the anonymous listeners in onCreateOptionsMenu.
     */
    public static DiscoverSelectorGroup getSelectorGroup(DiscoverFragment discoverFragment) {
        return discoverFragment.selectorGroup;
    }

    public static ImageView getLocationIcon(DiscoverFragment discoverFragment) {
        return discoverFragment.locationIcon;
    }

    public static ImageView getFormatIcon(DiscoverFragment discoverFragment) {
        return discoverFragment.formatIcon;
    }

    /**
     * Uses the field directly, without attaching it to the view first.
     */
    private void loadMore() {
        DiscoverAdapter optionalAdapter = adapter;
        if (optionalAdapter == null) {
            return;
        }
        optionalAdapter.loadNextPage();
    }

    /**
     * Holds the fragment weakly, so the RecyclerView's listener does not keep it alive. Once
     * scrolling stops, a page is requested if one of the last two positions is visible. For
     * example, with 21 rows, a last visible position of 20 passes the test (20 > 19). Repeated
     * requests while one is pending are ignored by loadNextPage.
     */
    public static class DiscoverScrollListener extends RecyclerView.OnScrollListener {
        public final WeakReference<DiscoverFragment> fragmentRef;

        public DiscoverScrollListener(DiscoverFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            DiscoverFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.ensureAdapter() == null) {
                return;
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastVisibleItem > fragment.ensureAdapter().getItemCount() - 2) {
                    requestMoreResults(fragment);
                }
            }
        }
    }

    public static void requestMoreResults(DiscoverFragment fragment) {
        fragment.loadMore();
    }

    /**
     * The key of the spec on show, which DiscoverActivity saves to bring the same page back; null
     * before any spec loads.
     */
    public String getSpecKey() {
        return adapter == null || adapter.getSpec() == null ? null : adapter.getSpec().toKey();
    }

    /**
     * Clicks that DiscoverActivity hands on; the toolbar's scrolls to the top, as its own listener does.
     */
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.toolbar) {
            scrollToTop();
        }
    }
}
