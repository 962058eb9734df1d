/*
 * Hosts a TalreviaFragment and mirrors the talrevia it shows in a custom action bar with its
 * title, artist, art and a share button. A VIEW intent, at creation or through onNewIntent, goes
 * through applyIntent. That path requires login, waits for the player, may swap in a stub and
 * re-sync the item, then pushes the result both to setTalrevia here and to the fragment. The
 * list's scroll listener, attached in onStart, fades the action-bar art in and out and hides the
 * soft keyboard, while a layout listener reports keyboard changes to the fragment. Touches and
 * random test actions go through MonkeyController while the activity is resumed.
 */
package com.mivevex.android.view;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.animation.Animator;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.CollectionController;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.DoneAnimatorListener;
import com.mivevex.android.widget.CachedImageView;

import java.util.Date;

/**
 * Shows one talrevia through TalreviaFragment and keeps the custom action bar's title, art and share
 * button in step with it. It also routes every touch and the random test actions through
 * MonkeyController.
 */
public class TalreviaActivity extends BCActivity
        implements MonkeyController.IMonkeyHandler, MonkeyController.IMonkeyTouchHandler {

    /**
     * Set in onCreate and used by nearly every method; controllers such as views, monkey, network
     * and collection are reached through it.
     */
    PlayerApplication app;
    /**
     * Captured in onAttachFragment and null until the fragment attaches, which is why several
     * callers check it before use.
     */
    TalreviaFragment talreviaFragment;
    /**
     * The fragment's list, fetched in onStart; it stays null if the fragment had no talrevia yet,
     * so the scroll-to-top click checks it.
     */
    ListView listView;
    CachedImageView actionBarIcon;
    /**
     * Art ID of the current talrevia, written by setTalrevia and read by the scroll listener; -1
     * means no art and keeps the icon hidden.
     */
    long actionBarArtID;
    /**
     * Non-null while a fade in or out runs; both scroll branches require it to be null, so a new
     * animation never starts over a running one, and each end listener clears it.
     */
    private ViewPropertyAnimator actionBarIconAnimator;

    private BroadcastReceiver networkStateReceiver = null;
    private MonkeyController.MonkeyTouchDetector monkeyTouchDetector;
    /**
     * Milliseconds added to the resume time before random test actions may run; at 0 they may
     * start at once.
     */
    private int monkeyStartDelay=0;
    /**
     * Set on each resume to now plus monkeyStartDelay; monkeyTestAction returns early until this
     * moment has passed.
     */
    private Date monkeyStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BCLog.on())
            BCLog.d("TalreviaActivity created");

        app = (PlayerApplication) getApplication();
        setContentView(R.layout.talrevia_activity);

        // strip the window background
        getWindow().setBackgroundDrawable(null);

        // set up the custom action bar
        View actionBarItem = app.views().setupActionBar(this, R.layout.talrevia_action_bar);
        // setupActionBar may return null, in which case no click handlers are wired and
        // actionBarIcon stays null, so setTalrevia skips the art.
        if (actionBarItem != null) {
            actionBarItem.setLayoutParams(
                    new ActionBar.LayoutParams(Gravity.LEFT));

            // tapping the art or title in the action bar scrolls the talrevia view to the top
            View.OnClickListener scrollToTop = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listView != null)
                        listView.setSelection(0);
                }
            };
            View v = actionBarItem.findViewById(R.id.talrevia_navbar_art);
            if (v instanceof CachedImageView) {
                // we never set this to null - it's the same view in every action bar we
                // set up (they're all set up in this Activity). If that ever changes this
                // reference must be reset when the action bar view is swapped out.
                actionBarIcon = (CachedImageView) v;
                // Points the view at the collection art cache and sizes thumbnails to the view's
                // layout width; the scroll listener repeats these calls on its own reference.
                actionBarIcon.setImageCache("collection_art");
                actionBarIcon.setThumbSize(actionBarIcon.getLayoutParams().width);
                actionBarIcon.setOnClickListener(scrollToTop);
            }
            v = actionBarItem.findViewById(R.id.talrevia_navbar_title_container);
            if (v != null)
                v.setOnClickListener(scrollToTop);
        }

        // Created before any touch can arrive, since dispatchTouchEvent hands every event to it
        // without a null check.
        monkeyTouchDetector = new MonkeyController.MonkeyTouchDetector(this);

        // add a listener to watch for the on-screen keyboard to show, we need to know
        final ViewTreeObserver observer = findViewById(R.id.talrevia_fragment).getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        findViewById(R.id.talrevia_fragment).getWindowVisibleDisplayFrame(r);
                        int screenHeight = findViewById(R.id.talrevia_fragment).getRootView().getHeight();
                        // The root height minus the visible frame height is the space the keyboard
                        // takes. For example, a root of 1920 and a visible frame of 0..1080 give
                        // 840, which is above 100, so the fragment hears keyboardShown. A gap of
                        // 100 pixels or less counts as hidden.
                        int heightDiff = screenHeight - (r.bottom - r.top);
                        if (talreviaFragment != null) {
                            if (heightDiff > 100) {
                                talreviaFragment.keyboardShown();
                            } else {
                                talreviaFragment.keyboardHidden();
                            }
                        }
                    }
                }
        );

        // Handles the launching intent here; the fragment applies the same intent itself from its
        // onActivityCreated.
        applyIntent(getIntent());
    }

    // need to catch this guy to get at the fragment reference
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof TalreviaFragment)
            talreviaFragment = (TalreviaFragment) fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // talreviaFragment must be attached by now
        if (talreviaFragment != null) {
            // The fragment creates its list only once it has been given a talrevia. If the list is
            // still null here, no scroll listener is attached.
            listView = talreviaFragment.getListView();
            if (listView != null)
                listView.setOnScrollListener(scrollListener);
        }
    }

    @Override
    public boolean shouldGoBackOnUp() {
        Intent i = getIntent();
        return !(i.getAction()==Intent.ACTION_VIEW && i.getData()!=null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hardware keyboard changes go straight to the fragment; HARDKEYBOARDHIDDEN_UNDEFINED
        // matches neither branch and leaves the state as it is.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            talreviaFragment.keyboardShown();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            talreviaFragment.keyboardHidden();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (talreviaFragment != null)
            talreviaFragment.onResume();
        // Recomputed on every resume, so random test actions wait monkeyStartDelay milliseconds
        // after each return to the foreground.
        monkeyStartTime = new Date();
        monkeyStartTime.setTime(monkeyStartTime.getTime() + monkeyStartDelay);
        // Paired with unregister in onPause, so the monkey drives this activity only between
        // resume and pause.
        app.monkey().register(this);
        // updates the UI when network / reachability changes
        if (networkStateReceiver == null)
            networkStateReceiver = app.network().getBroadcastReceiver();
        // The receiver is built once and reused; it is registered on every resume and unregistered
        // on every pause.
        registerReceiver(networkStateReceiver, app.network().getIntentFilter());
    }

    @Override
    protected void onPause() {

        app.monkey().unregister(this);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught so that onPause still reaches super.onPause.
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException e) {
            // suppresses "java.lang.IllegalArgumentException: Receiver not registered".
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that later getIntent calls, such as in shouldGoBackOnUp, see
        // the new intent before it is applied here and in the fragment.
        setIntent(intent);
        applyIntent(intent);
        if (talreviaFragment != null)
            talreviaFragment.applyIntent(intent);
    }

    protected void applyIntent(final Intent intent) {

        // Only VIEW intents are handled; any other intent leaves the current talrevia in place.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {

            // if this is a view intent, we sync the item if it's lacking a purchase date
            // or hasn't been synced recently

            // first make sure we're logged in, bouncing back to Landing if not
            if (!app.api().loggedIn()) {
                app.views().showLanding(this);
                finish();
                return;
            }

            // The rest runs once the player is available, so the action bar may update after this
            // method has returned.
            app.getPlayer(new PlayerApplication.OnPlayerReady() {
                @Override
                public void onReady(Player player) {

                    // The item and the discover spec are parsed from the same intent; a null item
                    // means nothing is shown or synced.
                    final OwnedTalreviaDeets intentTalrevia = app.model().intentTalrevia(intent);
                    final DiscoverSpec spec = app.discover().intentDiscoverSpec(intent);
                    if (intentTalrevia != null) {
                        // autoPlay is saved from the intent item because the synced item that
                        // replaces it must carry the same flag.
                        final boolean wasAutoPlay = intentTalrevia.autoPlay;

                        // if it doesn't have a purchase date, replace it with a stub

                        final OwnedTalreviaDeets talrevia =
                                intentTalrevia.purchaseDate==0L || intentTalrevia.purchaseDate==-1L ?
                                        new OwnedTalreviaDeets(intentTalrevia.talreviaType,
                                                intentTalrevia.talreviaID, false) :
                                        intentTalrevia;

                        // re-sync it if it wasn't synced in the last 60 seconds

                        final long notOlderThanSeconds = 60;
                        // syncDate is in seconds and is compared with a cutoff 60 seconds back.
                        // For example, at 1,000,000 s the cutoff is 999,940, so a syncDate of
                        // 999,900 triggers updateCollectionItem while 999,950 does not.
                        final long then = (System.currentTimeMillis() / 1000L) - notOlderThanSeconds;
                        if (talrevia.syncDate < then) {
                            // Final copy for the callback, which falls back to it when the sync
                            // returns no item.
                            final OwnedTalreviaDeets deets = talrevia;
                            app.collection().updateCollectionItem(
                                    talrevia.talreviaType,
                                    talrevia.talreviaID,
                                    new CollectionController.SyncCollectionCallback() {
                                        @Override
                                        public void onSync(CollectionController.SyncEvent e) {
                                            // A null requestItem means the sync found nothing. The
                                            // stub or intent item is reused and marked
                                            // notInCollection, so the action bar shows the short
                                            // "not found" label. This changes the same object that
                                            // was passed to setTalrevia below.
                                            OwnedTalreviaDeets requestItem = e.requestItem;
                                            if (requestItem == null) {
                                                // from the looks of it the user does not have
                                                // this item - put up the "not found" message
                                                BCLog.w("TalreviaActivity: failed to get talrevia " +
                                                        "details syncing stub talrevia", e.error);
                                                requestItem = deets;
                                                requestItem.notInCollection = true;
                                            }
                                            requestItem.autoPlay = wasAutoPlay;
                                            // The synced item goes to both the action bar and the
                                            // fragment, replacing the stub or intent item shown
                                            // earlier.
                                            setTalrevia(requestItem);
                                            if (talreviaFragment != null)
                                                talreviaFragment.setTalrevia(requestItem, spec);
                                        }
                                    }
                            );
                        }
                        // mark the intent as handled
                        intent.putExtra("alreadyPlayed", true);
                        // Shown right away, without waiting for any sync result, so the action bar
                        // reflects the intent item or stub while the sync runs.
                        setTalrevia(talrevia);
                    }
                }
            });
        }
    }

    /**
     * Fills the action bar from deets. Null deets, a missing action bar or a missing custom view
     * leave it unchanged. Stubs get a short loading or not-found title, with the credit, artist
     * and share cleared. Full items get title, artist, art and, when a page URL exists, a share
     * button.
     */
    protected void setTalrevia(OwnedTalreviaDeets deets) {
        if (deets != null) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                final View titles = actionBar.getCustomView();
                if (titles != null) {
                    if (deets.stub) {
                        if (deets.notInCollection) {
                            app.views().setText(titles, R.id.talrevia_navbar_title, getString(R.string.talrevia_label_not_found_short));
                        } else {
                            app.views().setText(titles, R.id.talrevia_navbar_title, getString(R.string.talrevia_label_loading_short));
                        }
                        app.views().setVisibility(titles, R.id.talrevia_navbar_credit_by, View.GONE);
                        app.views().setText(titles, R.id.talrevia_navbar_artist, "");
                        app.views().setVisibility(titles, R.id.talrevia_navbar_share, View.GONE);
                    } else {
                        app.views().setText(titles, R.id.talrevia_navbar_title, deets.title);
                        app.views().setVisibility(titles, R.id.talrevia_navbar_credit_by, View.VISIBLE);
                        app.views().setText(titles, R.id.talrevia_navbar_artist, deets.artist);
                        // Art is handled only when onCreate found the art view. An artID of -1
                        // hides the icon; any other ID is stored for the scroll listener and
                        // loaded.
                        if (actionBarIcon!=null) {
                            actionBarArtID = deets.artID;
                            if (actionBarArtID != -1)
                                actionBarIcon.setImageId(actionBarArtID);
                            else
                                actionBarIcon.setVisibility(View.GONE);
                        }

                        // set up sharing: a link that opens a chooser of share targets
                        final View.OnClickListener sharePage = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The share intent is built at click time from deets; a null
                                // intent makes the click do nothing and records no share event.
                                Intent intent = app.views().talreviaShareIntent(deets);
                                if (intent != null) {
                                    intent = Intent.createChooser(intent,
                                            getString(R.string.util_share_dialog_title));
                                    startActivity(intent);
                                    app.stats().recordEvent("share_talrevia");
                                }
                            }
                        };

                    // Share is shown only for items with a page URL and hidden otherwise, so a
                    // button from an earlier talrevia cannot stay visible.
                    if (deets.pageUrl!=null) {
                            app.views().setVisibility(titles, R.id.talrevia_navbar_share, View.VISIBLE);
                            app.views().setClickListener(titles, R.id.talrevia_navbar_share, sharePage);
                        } else {
                            app.views().setVisibility(titles, R.id.talrevia_navbar_share, View.GONE);
                        }
                    }
                }
            }
        }
    }

    // we need every event to dispatch through the touch detector for touch monkeying
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return monkeyTouchDetector.dispatchFilter(ev);
    }

    @Override
    public void monkeyTouch() {
        PlayerApplication app=(PlayerApplication)getApplication();
        MonkeyController monkey=app.monkey();
        // Flips the monkey between enabled and disabled on each call.
        monkey.enable(!monkey.enabled());
    }

    @Override
    public boolean dispatchNonMonkeyEvent(MotionEvent ev) {
        // The way back to the normal super dispatch; calling dispatchTouchEvent here instead would
        // send the event into the detector again.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        // n is uniform in [0,1) and picks one of ten 0.1-wide bands below, so each action has
        // about a 10% chance; for example, n = 0.43 lands in the seek band.
        double n = Math.random();
        Date now = new Date();
        Player player = app.player();

        // Nothing happens until the start time set in onResume has passed.
        if (monkeyStartTime!=null && monkeyStartTime.after(now))
            return;

        boolean ignorePlayer = false;

        // The ignore window is kept in the monkey's shared context, so it lasts across calls.
        // While it is open, the player buttons, seeking and track clicks are skipped.
        Date ignorePlayerUntil = monkey.context.getDate("ignorePlayerUntil");
        if (ignorePlayerUntil!=null && ignorePlayerUntil.after(now))
            ignorePlayer = true;

        if (n<0.1) {
            // 10%
            if (BCLog.on()) BCLog.d("monkey go back");
            onBackPressed();

        } else if (n<0.2) {
            // 10%
            if (!ignorePlayer) {
                // With half probability, and only when there is no player or it is not playing,
                // the window is set to 10000 ms from now before the click.
                if (Math.random() < 0.5 && (player == null || !player.isPlaying())) {
                    // we don't want the player thrashing about, if there's no player or its
                    // not playing we'll ignore clicking it (play button) for awhile
                    Date runUntil = new Date();
                    runUntil.setTime(now.getTime() + 10000);
                    monkey.context.setDate("ignorePlayerUntil", runUntil);
                }
                if (BCLog.on()) BCLog.d("monkey playpause");
                monkey.clickViewIfPossible(this, R.id.player_playpause);
            }
        } else if (n<0.3) {
            // 10%
            if (!ignorePlayer) {
                if (BCLog.on()) BCLog.d("monkey prev");
                monkey.clickViewIfPossible(this, R.id.player_prev);
            }

        } else if (n<0.4) {
            // 10%
            if (!ignorePlayer) {
                if (BCLog.on()) BCLog.d("monkey next");
                monkey.clickViewIfPossible(this, R.id.player_next);
            }

        } else if (n<0.5) {
            // 10%
            if (!ignorePlayer) {
                View sbv = findViewById(R.id.player_playhead);
                if (sbv instanceof SeekBar) {
                    SeekBar sb = (SeekBar) sbv;
                    int max = sb.getMax();
                    // Truncation gives a progress from 0 up to max - 1; for example, max 300 and a
                    // random value of 0.5 give 150.
                    int nu = (int) (Math.random() * max);
                    if (BCLog.on()) BCLog.d("monkey seek: " + nu + "/" + max);
                    sb.setProgress(nu);
                }
            }

        } else if (n<0.6) {
            // 10%
            if (monkey.isTimeFor("tralbumscroll", 2000))
                talreviaFragment.monkeyRandomScroll();

        } else if (n<0.7) {
            // 10%
            talreviaFragment.monkeyClickRandomLyrics();

        } else if (n<0.8) {
            // 10%
            if (!ignorePlayer)
                talreviaFragment.monkeyClickRandomTrack();

        } else if (n<0.9) {
            // 10%
            if (BCLog.on()) BCLog.i("monkey click band item");
            talreviaFragment.monkeyClickRandomBandItem();

        } else if (n<1.0) {
            // 10%
            if (BCLog.on()) BCLog.i("monkey click supporter");
            talreviaFragment.monkeyClickRandomSupporter(monkey);
        }
    }

    /**
     * Installed on the fragment's list in onStart. onScrollStateChanged fades the art in once the
     * first row scrolls off and fades it out when the first row returns. onScroll hides the soft
     * keyboard once the fan controls row leaves the screen.
     */
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // the art that's displayed in the action bar - fetching it here allows us to
        // fade it in / out by visibility based on the scroll, without continuously
        // requesting the view on scroll.

        CachedImageView actionBarIcon;
        Bitmap thumb;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // This listener's own icon reference, separate from the activity field, is looked up
            // from the action bar's custom view the first time the scroll state changes; without
            // an art view the method returns.
            if (actionBarIcon==null) {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    View titles = actionBar.getCustomView();
                    if (titles != null) {
                        View v = titles.findViewById(R.id.talrevia_navbar_art);
                        if (v instanceof CachedImageView)
                            actionBarIcon = (CachedImageView) v;
                    }
                }
                if (actionBarIcon==null)
                    return;
            }
            // Uses the outer actionBarArtID and listView. The art is reapplied on every state
            // change, and visibility then depends on whether row 0 is still the first visible row.
            if (actionBarArtID != -1 && listView.getCount()!=0) {
                actionBarIcon.setImageCache("collection_art");
                actionBarIcon.setThumbSize(actionBarIcon.getLayoutParams().width);
                actionBarIcon.setImageId(actionBarArtID);
                int firstVisible = view.getFirstVisiblePosition();
                // Fade in only when scrolled past the first row, with the icon hidden and no
                // animation running. The icon starts transparent and shifted left by its width,
                // then slides back to 0.
                if (firstVisible > 0 && actionBarIcon.getVisibility() == View.GONE && actionBarIconAnimator == null) {
                    actionBarIcon.setVisibility(View.VISIBLE);
                    actionBarIcon.setAlpha(0);
                    actionBarIcon.setTranslationX(-actionBarIcon.getLayoutParams().width);
                    actionBarIconAnimator = actionBarIcon.animate().alpha(1).translationX(0);
                    actionBarIconAnimator.setListener(new DoneAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            actionBarIconAnimator = null;
                        }
                    });
                } else if (firstVisible == 0 && actionBarIcon.getVisibility() == View.VISIBLE && actionBarIconAnimator == null) {
                    // Fade out when back at the top with the icon visible. The icon slides left by
                    // its width to transparent, and the end listener sets it GONE so the fade-in
                    // branch can fire again.
                    actionBarIconAnimator = actionBarIcon.animate().alpha(0).translationX(-actionBarIcon.getLayoutParams().width);
                    actionBarIconAnimator.setListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animation) {
                        }

                        public void onAnimationEnd(Animator animation) {
                            actionBarIcon.setVisibility(View.GONE);
                            actionBarIconAnimator = null;
                        }

                        public void onAnimationCancel(Animator animation) {
                        }

                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            } else {
                // force the art gone if there is no art or the list is empty
                actionBarIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // hide the soft input if the header with the fan buttons is not on screen
            int fanControlsRowIndex = talreviaFragment.adapter.getFanControlsRowIndex();
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int lastVisiblePosition = view.getLastVisiblePosition();
            // The fan controls row is off screen when it lies outside first..last; for example,
            // rows 4..10 visible with the row at 2 gives 4 > 2, so the soft input is hidden.
            if (firstVisiblePosition > fanControlsRowIndex || lastVisiblePosition < fanControlsRowIndex)
                talreviaFragment.adapter.tryHidingSoftInput();
        }
    };
}
