/*
 * Hosts four tab stacks (feed, browse, collection, radio) behind a bottom button bar and routes
 * incoming intents to them. A RootStackNavigator built in onCreate owns the fragment stacks, and
 * tab taps, intents, back presses and the up button all act through it. showStack also records the
 * chosen tab in FanSession and a resume-version string in preferences, so a later cold start can
 * reopen that tab. Intents go first to the link handlers, then to the ContentTypeRegistry's
 * fragment class and action group for the intent's data type. onResume and onPause add and remove
 * the follow observer, MonkeyMode handler, sync, radio polling and cast monitoring in matching
 * pairs, and a "discover" follow event sends a dot flying from the followed item to the feed tab.
 */
package com.mivevex.android.root;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.cast.CastController;
import com.mivevex.android.collection.view.SwitcherButton;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.discover.DiscoverFragment;
import com.mivevex.android.nowplaying.widget.NowPlayingView;
import com.mivevex.android.player.MediaSessionCallback;
import com.mivevex.android.shared.ui.ButtonGroup;
import com.mivevex.android.shared.ui.SelectableButton;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import activity.BaseFragment;
import activity.NavigatorHost;

import api.Controllers;
import app.collection.CollectionContainerFragment;
import app.data.ContentTypeRegistry;
import device.TabletDetector;
import dialog.UpdateDialogFragment;
import app.feed.FeedContainerFragment;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.navigation.LinkNavigator;
import app.navigation.RootStackNavigator;
import app.navigation.TextCallback;
import app.playlist2.PlaylistEditFragment;
import app.radio.RadioFragment;
import app.radio2.RadioController;
import app.sync.SyncController;
import app.ui.common.ItemActionListener;
import app.ui.common.TrackingActivity;
import app.user.FanSession;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

public class RootActivity extends TrackingActivity implements NavigatorHost, MonkeyHandler {

    public static final BCLog LOG5 = BCLog.UI_LOG;

    /**
     * Cached by getSupportFragmentManager; getCurrentFragment and getFragmentAt read this field
     * directly instead of calling the getter.
     */
    public FragmentManager fragmentManager;
    /**
     * Private "RootActivity" preferences, loaded in onCreate before any stack is shown because
     * showStack writes "stack_resume_app_version" here.
     */
    public SharedPreferences preferences;

    public ViewGroup windowContainer;
    public ButtonGroup homeSwitcher;
    public SwitcherButton collectionSwitcherButton;

    /**
     * Maps an intent's data type to a fragment class (fragmentByType) and to an action group such
     * as "push" or "base" (groupByType); handleIntent needs both to route.
     */
    public ContentTypeRegistry routeRegistry;
    /**
     * Root fragment class per switcher id, built by createFragmentClassMap and handed to the stack
     * navigator.
     */
    public Map<Integer, Class<? extends BaseFragment>> fragmentClasses;

    public RootStackNavigator stackManager;

    public View lookAtMeDot;
    public ImageView lookAtMeDotInner;
    public View feedSwitcherButton;
    /**
     * Non-null from the start of a dot animation until its move phase ends, so a new animation can
     * cancel one still in flight.
     */
    public ViewPropertyAnimator lookAtMeAnimator;

    public ButtonGroup.ButtonGroupListener switcherListener = new ButtonGroup.ButtonGroupListener() {

        @Override
        public boolean isSelectable(View view) {
            // Every button may be selected; what a tap does is decided in onClick.
            return true;
        }

        @Override
        public void onClick(View view) {
            // Views that are not SelectableButtons are ignored. The now-playing switcher handles
            // its own click. A tap on another tab switches stacks, and a tap on the current tab
            // goes to the front fragment if it is an ItemActionListener, otherwise the stack pops
            // back to its root.
            if (view instanceof SelectableButton) {
                if (view instanceof com.mivevex.android.nowplaying.SwitcherButton) {
                    ((com.mivevex.android.nowplaying.SwitcherButton) view).handleClick();
                } else if (getCurrentStackId() != view.getId()) {
                    switchStack(view.getId());
                } else {
                    app.ui.common.BaseFragment baseFragment = getCurrentFragment();
                    if(baseFragment instanceof ItemActionListener) {
                        ((ItemActionListener) baseFragment).onItemAction(homeSwitcher, view);

                    } else {
                        popToStack(view.getId());
                    }
                }
            }
        }
    };

    /**
     * The top of the fragment manager's back stack; with an empty back stack the index is -1, so
     * this returns null.
     */
    public app.ui.common.BaseFragment getCurrentFragment() {
        return getFragmentAt(fragmentManager.getBackStackEntryCount()-1);
    }

    // id of the current stack
    public int getCurrentStackId() {
        return stackManager.getCurrentStackId();
    }

    public int getCurrentTabIndex() {
        // Converts the navigator's current stack id to a 0–3 tab index through getTabIndex.
        return getTabIndex(stackManager.getCurrentStackId());
    }

    // returns null for positions outside the back stack
    public final app.ui.common.BaseFragment getFragmentAt(int position) {
        // Valid positions run from 0 to count-1. The fragment is found by a tag equal to the back
        // stack entry's name, so it must have been added under that tag.
        if(position >= 0 && position <= fragmentManager.getBackStackEntryCount()-1) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(position);
            return (app.ui.common.BaseFragment) getSupportFragmentManager().findFragmentByTag(entry.getName());
        } else {
            return null;
        }
    }

    public int getSwitcherId(int tabIndex) {
        // Inverse of getTabIndex for indices 0–3: 0 feed, 1 browse, 2 collection, 3 radio.
        switch (tabIndex) {
            case 0:
                return R.id.switcher_feed;
            case 1:
                return R.id.switcher_browse;
            case 2:
                return R.id.switcher_collection;
            case 3:
                return R.id.switcher_radio;
        }

        // Any other index gives -1, which sanitizeStackId passes through unchanged.
        return -1;
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        // Lazily caches the superclass manager so later calls return the same instance stored in
        // the field.
        if(fragmentManager == null) {
            fragmentManager = super.getSupportFragmentManager();
        }

        return fragmentManager;
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            // A null intent (possible from onNewIntent callers) is ignored.
            return;
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            app.ui.common.BaseFragment fragment = getCurrentFragment();
            // A front fragment that accepts text gets the query itself. Otherwise an online search
            // runs, or a collection-only search when offline but logged in, or an offline snackbar
            // when neither applies.
            if (fragment instanceof TextCallback) {
                ((TextCallback) fragment).accept(query);
            } else {
                if (Platform.getNetwork().isConnected()) {
                    TellaTo.getInstance().openSearchResults(null, query);

                } else if (Login.getInstance().isLoggedIn()) {
                    // network not available: can search collection
                    TellaTo.getInstance().openCollectionSearchResults(null, query);

                } else {
                    // no network, not logged in
                    Controllers.getViewUtils().showOfflineSnackbar(this);
                }
            }
        }

        else if(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction())) {
            // play from search action
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query and all extras are passed on to a fresh MediaSessionCallback, which runs
            // the playback search.
            Bundle extras = intent.getExtras();
            new MediaSessionCallback().onPlayFromSearch(query, extras);
        }

        else if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            // bandcamp.com deep link?
            if(!LinkNavigator.handlePlaylistLink(this, intent)) {

                // x-bandcamp deep link?
                if(!LinkNavigator.handleAppLink(this, intent)) {


                    // push intent left to be handled?
                    if(!LinkNavigator.handlePushIntent(this, intent)) {

                        // Reached only when none of the three link handlers claimed the intent;
                        // the first handler that returns true ends processing.
                        if(intent.hasExtra("referrer_from")) {
                            startTrackingReferrer(intent.getStringExtra("referrer_from"));
                        }

                        String dataType = intent.getStringExtra(ContentTypeRegistry.dataTypeKey);
                        // -1 means no target stack; the clear-stack flag asks for the target stack
                        // to be popped to its root first.
                        int switcherId = intent.getIntExtra("RootActivityStackID", -1);
                        boolean navigateToParent = intent.getBooleanExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", false);

                        Class<? extends BaseFragment> fragmentClass = routeRegistry.fragmentByType.get(dataType);

                        // Check to see if this intent has specific registered or specific routes.
                        // if so we can handle this intent otherwise, pass it on.
                        String actionType = routeRegistry.groupByType.get(dataType);
                        // Routing through the registry needs both a fragment class and an action
                        // group for the data type; otherwise only the stack id extra is used.
                        if (fragmentClass != null && actionType != null) {
                            try {
                                switch (actionType) {
                                    case "push":
                                        // "push" with a target stack and the clear flag switches
                                        // to that stack and pops it to its root, then pushes the
                                        // new fragment on top. Without the flag, pushFragment
                                        // still switches stacks itself when the id is not -1.
                                        if (switcherId != -1 && navigateToParent) {
                                            if (getCurrentStackId() != switcherId) {
                                                switchStack(switcherId);
                                            }
                                            popToStackWithExtras(switcherId, intent.getExtras());
                                        }
                                        pushFragment(fragmentClass, switcherId, intent.getExtras());
                                        break;
                                    case "base":
                                        // "base" shows the target stack and pops it to its root,
                                        // handing the extras to the root fragment. When switching
                                        // with the clear flag set, the pop runs twice.
                                        if (switcherId != -1) {
                                            if (getCurrentStackId() != switcherId) {
                                                switchStack(switcherId);
                                                if (navigateToParent) {
                                                    popToStackWithExtras(switcherId, intent.getExtras());
                                                }
                                            }
                                            popToStackWithExtras(switcherId, intent.getExtras());
                                        }
                                        // falls through
                                    default:
                                        LOG5.warn("Unhandled ActionType:", actionType, "for BCFragment Class:", fragmentClass.getName());
                                        break;
                                }
                            } catch (Exception e) {
                                // All the checked exceptions from pushFragment's reflective
                                // construction are ReflectiveOperationExceptions, so a failed
                                // fragment creation is logged and the intent dropped; any other
                                // exception is rethrown wrapped.
                                if (e instanceof ReflectiveOperationException) {
                                    LOG5.errorException(e, "RootActivity.onNewIntent couldn't make fragment ", dataType);
                                } else {
                                    throw new RuntimeException(e);
                                }
                            }
                        } else if (switcherId != -1) {
                            // No registered route: showStack delivers the extras to the shown
                            // stack's front fragment, and the optional pop then delivers them
                            // again to the root.
                            if (getCurrentStackId() != switcherId) {
                                showStack(switcherId, intent.getExtras());
                                if (navigateToParent) {
                                    popToStackWithExtras(switcherId, intent.getExtras());
                                }
                            } else {
                                // Already on the target stack, so it is popped to its root with
                                // the extras.
                                popToStackWithExtras(switcherId, intent.getExtras());
                            }
                        }
                    }
                }
            }
        }
    }

    public void hideSwitcher() {
        homeSwitcher.setVisibility(View.GONE);
    }

    public final int getTabIndex(int switcherId) {
        // Unknown ids, including -1 and the feed id, map to tab 0.
        switch (switcherId) {
            case R.id.switcher_browse:
                return 1;
            case R.id.switcher_collection:
                return 2;
            case R.id.switcher_radio:
                return 3;
            default:
                return 0;
        }
    }

    public final void pushFragment(Class<? extends BaseFragment> fragmentClass, int switcherId, Bundle additionalArguments) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Needs a public no-argument constructor. additionalArguments may be null and becomes the
        // fragment's arguments as is.
        BaseFragment fragment = fragmentClass.getConstructor().newInstance();
        fragment.setArguments(additionalArguments);

        if (switcherId != -1 && getCurrentStackId() != switcherId) {
            switchStack(switcherId);
            // Runs the stack switch's transactions now, so getFrontFragment below sees the
            // switched stack.
            getSupportFragmentManager().executePendingTransactions();
        }

        // When the target stack's front fragment already has the same arguments, the new arguments
        // go to it through onAfterCreate instead of pushing a duplicate. With switcherId -1 this
        // check is skipped and the fragment goes onto the current stack.
        if (switcherId != -1) {
            BaseFragment currentFragment = stackManager.getFrontFragment(switcherId);
            if (fragment.hasSameArguments(currentFragment)) {
                if(currentFragment instanceof app.ui.common.BaseFragment) {
                    ((app.ui.common.BaseFragment)currentFragment).onAfterCreate(additionalArguments);
                }
                LOG5.debug("Front fragment for stack", switcherId, ":", currentFragment, "is the same as what we'd be pushing, no need to push.");
                return;
            }
        }
        try {
            stackManager.push(fragment);
        } catch (Exception e) {

            // log the arguments before rethrowing
            LOG5.error("Crashing due to null fragment.");
            // Every extra is logged before rethrowing so the crash report shows which intent
            // produced the failure.
            if(additionalArguments != null) {
                LOG5.error("intent extras were:");
                for (String key : additionalArguments.keySet()) {
                    LOG5.error("    key: ", key, ", value: ",  additionalArguments.get(key));
                }
            }
            throw e;
        }
    }

    public void switchStack(int switcherId) {
        showStack(switcherId, null);
    }

    @Override
    public void onFrontChanged(BaseFragment fragment) {
        // Only app.ui.common fragments affect the bar; for others the switcher keeps its current
        // visibility.
        if (!(fragment instanceof app.ui.common.BaseFragment)) {
            return;
        }
        app.ui.common.BaseFragment contentFragment = (app.ui.common.BaseFragment) fragment;
        // Fragments with an overflow menu hide the tab bar; all others show it.
        homeSwitcher.setVisibility(contentFragment.hasOverflowMenu() ? View.GONE : View.VISIBLE);
    }

    public void showStack(int switcherId, Bundle additionalArguments) {
        // Unknown ids become the feed stack (for example, 12345 becomes switcher_feed), while -1
        // passes through unchanged.
        switcherId = sanitizeStackId(switcherId);
        // Written on every stack change; onCreate only resumes the saved tab when this string
        // matches its constant or is absent.
        preferences.edit().putString("stack_resume_app_version", "3.3.6").apply();
        // Stores the tab index that onCreate later turns back into a stack id through
        // getSwitcherId.
        FanSession.setAppTabContext(getTabIndex(switcherId));
        BaseFragment fragment = stackManager.showStack(switcherId);
        // Extras reach the fragment the navigator brings to the front, and only when they are
        // non-null.
        if (additionalArguments != null && fragment instanceof app.ui.common.BaseFragment) {
            ((app.ui.common.BaseFragment) fragment).onAfterCreate(additionalArguments);
        }
    }

    public void setCollectionNewness(int switcherId, boolean newness) {
        // Only the collection button shows newness; calls for other ids do nothing.
        if(switcherId == R.id.switcher_collection && collectionSwitcherButton != null) {
            collectionSwitcherButton.setNewness(newness);
        }
    }

    public void showSwitcher() {
        homeSwitcher.setVisibility(View.VISIBLE);
    }

    public final int sanitizeStackId(int switcherId) {
        // Accepts -1 and the four tab ids.
        switch (switcherId) {
            case -1:
            case R.id.switcher_radio:
            case R.id.switcher_feed:
            case R.id.switcher_browse:
            case R.id.switcher_collection:
                return switcherId;
            default:
                return R.id.switcher_feed;
        }
    }

    /**
     * Showing needs no bookkeeping; only hiding and removal are forwarded to the navigator.
     */
    @Override public void onFragmentShown(BaseFragment fragment) {  }

    @Override public void onFragmentHidden(BaseFragment fragment) {
        stackManager.onFragmentHidden(fragment);
    }

    /**
     * The superclass is not called, so the default back handling never runs; back steps through
     * the checks below in order.
     */
    @Override @SuppressLint("MissingSuperCall")
    public void onBackPressed() {
        LOG5.warn();

        // give the now playing view a chance to hide
        NowPlayingView nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();
        // An open now-playing view takes the back press first and nothing else happens.
        if (nowPlayingView != null && nowPlayingView.isShown()) {
            nowPlayingView.close(false);
            return;
        }

        // if user in the midst of editing a playlist, cancel the edit
        // cut-out for playlist edit mode
        app.ui.common.BaseFragment fragment = getCurrentFragment();
        // Next, a playlist in edit mode cancels its edit instead of being popped.
        if (fragment instanceof PlaylistEditFragment) {
            PlaylistEditFragment playlist = (PlaylistEditFragment) fragment;
            if (playlist.isEditMode()) {
                playlist.onCancelClick();
                return;
            }
        }

        // try to pop fragment from stack
        if(!stackManager.pop()) {

            // nothing could be popped, so leave
            finish();
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {

        // Order matters below: preferences must exist before any stack is shown, and the registry
        // and navigator before handleIntent or switchStack run.
        LOG5.warn();

        // do the activity thing
        super.onCreate(savedInstanceState);

        // lock to portrait and load preferences
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = getSharedPreferences("RootActivity", Context.MODE_PRIVATE);

        // set up the view itself
        setContentView(R.layout.root_activity);

        // get ready for LookAtMe
        lookAtMeDot = findViewById(R.id.look_at_me_dot);
        lookAtMeDotInner = (ImageView) findViewById(R.id.look_at_me_dot_inner);


        feedSwitcherButton = findViewById(R.id.switcher_feed);
        collectionSwitcherButton = (SwitcherButton) findViewById(R.id.switcher_collection);

        // set up switcher
        homeSwitcher = (ButtonGroup) findViewById(R.id.home_switcher);

        homeSwitcher.setListener(switcherListener);

        homeSwitcher.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Only the bottom padding changes, set to the system window's bottom inset so the
                // buttons clear the navigation bar; the other sides keep their padding.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.getSystemWindowInsetBottom());
                return insets;
            }
        });

        windowContainer = (ViewGroup) findViewById(R.id.window_container);
        LayoutTransition transition = windowContainer.getLayoutTransition();
        // Only size changes inside the container animate; views appearing or disappearing show up
        // at once.
        if (transition != null) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
            transition.disableTransitionType(LayoutTransition.APPEARING);
            windowContainer.setLayoutTransition(transition);
        }

        // Fragment navigation
        routeRegistry = Controllers.getContentTypeRegistry();
        fragmentClasses = createFragmentClassMap();
        stackManager = new RootStackNavigator(getApplication(), this, fragmentClasses);

        // do work with intent(s)
        Intent intent = getIntent();

        // now navigate to the appropriate fragment stack
        if(intent.hasExtra(ContentTypeRegistry.dataTypeKey)) {
            // A data type extra takes priority over a bare stack id, which takes priority over the
            // saved stack id; the link handlers below run only when none of these is present.
            handleIntent(intent);
        } else if(intent.hasExtra("RootActivityStackID")) {
            switchStack(sanitizeStackId(intent.getIntExtra("RootActivityStackID", R.id.switcher_feed)));
        } else if (savedInstanceState != null && savedInstanceState.containsKey("RootActivityStackID")) {
            switchStack(sanitizeStackId(savedInstanceState.getInt("RootActivityStackID")));
        } else {
            // resume at the last fragment stack, or at feed if the stored version differs
            int stackId = sanitizeStackId(getSwitcherId(FanSession.getAppTabContext()));
            switchStack("3.3.6".equals(preferences.getString("stack_resume_app_version", "3.3.6")) ?
                    stackId : R.id.switcher_feed);

            if(LinkNavigator.handlePlaylistLink(this, intent)) {
                LOG5.debug("Handled via bandcamp.com deep link.");

            } else if(LinkNavigator.handleAppLink(this, intent)) {
                LOG5.debug("Handled via x-bandcamp deep link.");

            } else if(LinkNavigator.handlePushIntent(this, intent)) {
                LOG5.debug("Handled via push notification.");
            }
        }

        // On tablets, the update dialog is shown on a fresh create; a recreated activity keeps
        // the restored one.
        if (TabletDetector.isTablet() && savedInstanceState == null) {
            // Shown through getSupportFragmentManager, which also fills the fragmentManager field.
            new UpdateDialogFragment().show(getSupportFragmentManager(), null);
        }

        // Sync and radio polling are started in onResume and stopped in onPause.
        CastController.getInstance().initialize(this);
    }

    @Override
    public boolean onNavigateUp() {
        LOG5.debug();
        return super.onNavigateUp();
    }

    @Override
    public void onNewIntent(Intent intent) {
        long start = System.nanoTime();
        super.onNewIntent(intent);
        handleIntent(intent);
        // The elapsed nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000 ns logs
        // 2.5.
        LOG5.debug("Processing intent:", intent, " took ", (System.nanoTime() - start) / 1000000d, "ms");
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button walks up through the navigator rather than finishing the
        // activity.
        if(item.getItemId() == android.R.id.home) {
            stackManager.navigateUp();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Undoes each registration made in onResume, so no listener outlives the visible activity.
     */
    @Override public void onPause() {
        FollowController.FOLLOW_EVENTS.deleteObserver(this);
        MonkeyMode.getInstance().removeHandler(this);
        SyncController.getInstance().cancelScheduledSync();
        RadioController.getInstance().pausePolling();
        CastController.getInstance().stopMonitoring();
        super.onPause();
    }

    /**
     * Sync and radio polling restart in onResume, so they also resume after a pause without a
     * stop.
     */
    @Override public void onRestart() {
        super.onRestart();
    }

    @Override public void onResume() {
        super.onResume();
        SyncController.getInstance().scheduleBootstrap();
        RadioController.getInstance().startPolling();
        // Registers this activity as an observer of follow events; deliveries arrive in update.
        FollowController.FOLLOW_EVENTS.addObserver(this);
        // Keeps the soft keyboard hidden whenever the activity resumes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        MonkeyMode.getInstance().addHandler(this);
        CastController.getInstance().startMonitoring(this);

    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate checks in the restored bundle.
        outState.putInt("RootActivityStackID", stackManager.getCurrentStackId());
    }

    @Override
    public void onStop() {
        super.onStop();
        // getInstalled is null when no response cache was installed; otherwise pending cache
        // entries are flushed to storage.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    @Override public void onMonkeyEvent(MonkeyMode monkey) {
        // When MonkeyMode lets the "back_button" action run, one fragment is popped; unlike
        // onBackPressed, an empty stack does not finish the activity.
        if (monkey.shouldRun("back_button", 5000)) {
            stackManager.pop();
        }
    }

    @Override
    public void onFragmentRemoved(BaseFragment fragment) {
        stackManager.onFragmentRemoved(fragment);
    }

    @Override
    public void onStackSelected(int id) {
        homeSwitcher.selectButton(id);
    }

    @Override
    public void update(Observable followControllero, Object followTarget) {
        // The superclass sees every update first; only follow targets are handled here.
        super.update(followControllero, followTarget);
        if(followTarget instanceof FollowController.FollowTarget) {
            FollowController.FollowTarget target = (FollowController.FollowTarget) followTarget;
            // Only a "discover" follow target that has a view triggers the dot animation.
            if(target.getName().equals("discover") && target.isFollowing() && target.hasView()) {
                final int color = target.getColor();
                final int x = target.getX();
                final int y = target.getY();
                final int w = target.getWidth();
                final int h = target.getHeight();
                // Views may only be animated on the main thread, so updates from other threads are
                // posted to a main-looper Handler.
                if(Looper.getMainLooper().equals(Looper.myLooper())) {
                    // we're on the main thread already!
                    animateLookAtMe(color, x + w/3, y + h/2);
                } else {
                    // make a handler and run it there
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            animateLookAtMe(color, x + w/3, y + h/2);
                        }
                    });
                }
            }
        }
    }

    public void animateLookAtMe(int color, int itemX, int itemY) {

        // A color of 0 leaves the dot's existing tint in place.
        if(color != 0) {
            lookAtMeDotInner.setColorFilter(color);
        }

        // cancel previous animation, if any
        if(lookAtMeAnimator != null) {
            lookAtMeAnimator.cancel();
            lookAtMeAnimator = null;
        }

        // figure out translation
        final int dotStartSize = getResources().getDimensionPixelSize(R.dimen.switcher_look_at_me_start);
        // Subtracting half the dot size centers the dot on the item: with a 40 px dot, point (130,
        // 230) gives translation (110, 210).
        final float dotStartInset = (float) dotStartSize / 2f;
        final float startX = itemX - dotStartInset;
        final float startY = itemY - dotStartInset;
        lookAtMeDot.setTranslationX(startX);
        lookAtMeDot.setTranslationY(startY);

        // start invisible and at half size
        lookAtMeDot.setAlpha(0f);
        lookAtMeDot.setScaleX(.5f);
        lookAtMeDot.setScaleY(.5f);

        // stop being gone
        lookAtMeDot.setVisibility(View.VISIBLE);

        // compute the center of the switcher button, with the Y value set slightly higher
        int[] loc = new int[2];
        // Uses the feed button's window position and its size without padding. For loc (0, 1800),
        // width 120 with 10 px padding each side, height 100 with 8 px each side: w=100, h=84,
        // endX=0+50+10=60, endY=1800+33+8=1841.
        feedSwitcherButton.getLocationInWindow(loc);
        int w = feedSwitcherButton.getMeasuredWidth() - feedSwitcherButton.getPaddingLeft() - feedSwitcherButton.getPaddingRight();
        int h = feedSwitcherButton.getMeasuredHeight() - feedSwitcherButton.getPaddingTop() - feedSwitcherButton.getPaddingBottom();
        final float endX = loc[0] + w / 2 + feedSwitcherButton.getPaddingLeft(),
                endY = loc[1] + (int) (h * 0.4) + feedSwitcherButton.getPaddingTop();
        // animate in, move, animate out
        final float finalEndX = endX;
        final float finalEndY = endY;
        // Three phases: a 200 ms fade-in that grows the dot to full size, a 500 ms move to the
        // feed button that shrinks it to 0.2 (Y with an anticipate curve), then a 300 ms fade-out
        // after a 1000 ms delay.
        lookAtMeAnimator = lookAtMeDot
                .animate().setStartDelay(0).setDuration(200)
                .alpha(1f)
                .scaleX(1)
                .scaleY(1)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        lookAtMeDot.animate().translationX(finalEndX - dotStartInset).setDuration(500).start();
                        lookAtMeDot.animate().translationY(finalEndY - dotStartInset).scaleX(.2f).scaleY(.2f).setDuration(500)
                                .setInterpolator(new AnticipateInterpolator())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        lookAtMeDot.animate().setInterpolator(new DecelerateInterpolator()).setDuration(300).alpha(0f).setStartDelay(1000).start();
                                        // Cleared when the move ends, so a later call only cancels
                                        // an animation still in its first or second phase.
                                        lookAtMeAnimator = null;
                                    }
                                })
                                .start();
                    }
                });
        lookAtMeAnimator.start();
    }

    public Map<Integer, Class<? extends BaseFragment>> createFragmentClassMap() {
        // One root fragment class for each of the four tabs.
        Map<Integer, Class<? extends BaseFragment>> map = new HashMap<>(5);
        map.put(R.id.switcher_feed, FeedContainerFragment.class);
        map.put(R.id.switcher_collection, CollectionContainerFragment.class);
        map.put(R.id.switcher_browse, DiscoverFragment.class);
        map.put(R.id.switcher_radio, RadioFragment.class);
        return map;
    }

    public void popToStack(int stackId) {
        // Pops to the stack's root and ignores the fragment that is returned.
        stackManager.popToRoot(stackId);
    }

    // Pop to a stack, and ask a fragment to take an extra
    public void popToStackWithExtras(int switcherId, Bundle extras) {
        // Extras go only to the fragment the pop leaves in front, and only when they are non-null.
        BaseFragment fragment = stackManager.popToRoot(switcherId);
        if (extras != null && fragment instanceof app.ui.common.BaseFragment) {
            ((app.ui.common.BaseFragment) fragment).onAfterCreate(extras);
        }
    }
}
