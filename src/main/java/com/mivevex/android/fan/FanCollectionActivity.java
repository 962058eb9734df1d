/*
 * Shows one fan's collection in a list hosted by a FanCollectionFragment, with a custom action bar
 * that reacts to scrolling. onCreate builds the action bar views. applyIntent reads the fan id
 * from a view intent and loads the fan asynchronously. On the main thread it then passes the fan
 * to the fragment and to setFan, which fills in the action bar and attaches scrollListener to the
 * fragment's list. That listener swaps between a simple and a detailed bar, fades the follow
 * button in and out as the header scrolls away, and requests the next collection page when the
 * idle list nears its end. The monkey callbacks run randomized actions against the fragment while
 * the activity is registered between onResume and onPause.
 */
package com.mivevex.android.fan;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.fan.Fan;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.DoneAnimatorListener;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.FanCollectionHeaderView;
import com.mivevex.android.widget.FollowButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Implements both monkey interfaces: monkeyTestAction performs one random step per call,
 * monkeyTouch toggles the controller, and dispatchNonMonkeyEvent sends touches back through normal
 * dispatch.
 */
public class FanCollectionActivity extends BCActivity implements MonkeyController.IMonkeyHandler, MonkeyController.IMonkeyTouchHandler {

    //! Bleurgh visibility
    ListView mListView;
    /**
     * Earliest time at which monkeyTestAction may act; each onResume sets it to now plus
     * monkeyStartDelay milliseconds.
     */
    private Date monkeyStartTime;
    /**
     * Delay in milliseconds added to the resume time; with 0, the monkey may act as soon as the
     * activity resumes.
     */
    private int monkeyStartDelay = 0;
    PlayerApplication mApp;

    /**
     * Parts of the custom action bar: the simple bar shown while the header is on screen, the
     * detailed bar shown once the header scrolls away, and the follow button.
     */
    private View mActionBarSimple, mActionBarDetailed, mActionBarFollow;
    CachedImageView mActionBarIcon;
    /**
     * Each animator field is non-null only while its animation runs. onScroll checks these fields
     * so that a new transition never starts over a running one, and each end listener sets its
     * field back to null.
     */
    private ViewPropertyAnimator actionBarSimpleAnimator;
    private ViewPropertyAnimator actionBarDetailedAnimator;
    private ViewPropertyAnimator actionBarFollowAnimator;
    /**
     * Image id of the shown fan; null when the fan has none, which hides the icon.
     */
    Long mActionBarImageID;
    /**
     * Fan last passed to setFan; scrollListener reads its id and total item count to decide
     * whether to page.
     */
    private Fan mFan;
    private MonkeyController.MonkeyTouchDetector mMonkeyTouchDetector;
    /**
     * True when the fan's id equals the identity id from the app settings; onScroll then keeps the
     * follow button hidden.
     */
    private boolean mHideFollowButton;
    /**
     * Set in onAttachFragment; the intent handling, paging and monkey code reach the list and its
     * spinner through this fragment.
     */
    FanCollectionFragment mFanCollectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BCLog.on()) {
            BCLog.d("TalreviaActivity created");
        }

        // BandCamp app container
        mApp = (PlayerApplication) getApplication();

        setContentView(R.layout.fan_collection_activity);

        // With a null drawable, the window paints no background beneath the content view.
        getWindow().setBackgroundDrawable(null);

        // figure out the action bar
        View actionBarItem = mApp.views().setupActionBar(this, R.layout.fan_collection_action_bar);

        // setupActionBar may return null. In that case the bar views stay null and onScroll
        // returns early because mActionBarSimple is null.
        if (actionBarItem != null) {
            // Gravity.LEFT places the custom view at the left side of the action bar.
            actionBarItem.setLayoutParams(new ActionBar.LayoutParams(Gravity.LEFT));
            // wire up the scroll to top button
            actionBarItem.findViewById(R.id.fan_collection_action_bar_scroll_to_top)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (mListView != null) {
                            // Any running fling is ended first, so that it cannot carry the list
                            // away from row 0 after setSelection.
                            stopScroll(mListView);
                            mListView.setSelection(0);
                        }
                    }
                });

            mActionBarSimple = actionBarItem.findViewById(R.id.fan_collection_action_bar_simple);
            mActionBarDetailed = actionBarItem.findViewById(R.id.fan_collection_action_bar_detailed);
            mActionBarFollow = actionBarItem.findViewById(R.id.fan_follow);
            // The detailed bar starts hidden; onScroll shows it only once the header image has
            // scrolled under the bar or the header is off screen.
            mActionBarDetailed.setVisibility(View.GONE);

            View fanImage = actionBarItem.findViewById(R.id.fan_image);
            // The icon is set up only when the layout really uses a CachedImageView. Otherwise
            // mActionBarIcon stays null and setFan skips the image.
            if (fanImage instanceof CachedImageView) {
                mActionBarIcon = (CachedImageView)fanImage;
                mActionBarIcon.setImageCache("collection_art");
                // The collection_art cache set here is replaced by fan_photos when setFan shows a
                // fan image.
                mActionBarIcon.setThumbSize(mActionBarIcon.getLayoutParams().width);
            }


            // scroll to top button
            View scrollToTop = actionBarItem.findViewById(R.id.fan_collection_action_bar_scroll_to_top);
            if (scrollToTop != null ) {
                scrollToTop.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mListView != null) {
                            stopScroll(mListView);
                            mListView.setSelection(0);
                        }
                    }
                });
            }
        }

        // Built with this activity, which implements IMonkeyTouchHandler.
        mMonkeyTouchDetector = new MonkeyController.MonkeyTouchDetector(this);

        // The launching intent goes through the same path as intents that arrive later through
        // onNewIntent.
        applyIntent(getIntent());
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Only the collection fragment is kept and any other fragment is ignored. Its list is read
        // now, but the scroll listener is attached later, in onStart or setFan.
        if(fragment instanceof FanCollectionFragment) {
            mFanCollectionFragment = (FanCollectionFragment)fragment;
            mListView = mFanCollectionFragment.getListView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // if the activity is created after the fragment it will not call onAttachFragment again so we need to set the scroll listener here:
        if(mFanCollectionFragment != null) {
            mListView = mFanCollectionFragment.getListView();
            if(mListView != null) {
                mListView.setOnScrollListener(scrollListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFanCollectionFragment != null) {
            mFanCollectionFragment.onResume();
            mListView = mFanCollectionFragment.getListView();
        }
        monkeyStartTime = new Date();
        // Example: with monkeyStartDelay 0 the start time is now; with 2000, monkeyTestAction
        // returns early for two seconds after the resume.
        monkeyStartTime.setTime(monkeyStartTime.getTime() + monkeyStartDelay);
        // Paired with unregister in onPause, so the monkey drives this activity only while it is
        // resumed.
        mApp.monkey().register(this);
    }

    @Override
    protected void onPause() {
        // Undoes the registration made in onResume.
        mApp.monkey().unregister(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, so later reads see this one
        // rather than the launching intent.
        setIntent(intent);
        applyIntent(intent);
    }

    /**
     * Only ACTION_VIEW intents load anything. -1 marks a missing id and 'x' a missing talrevia
     * type. A missing fan id shows a toast and loads nothing.
     */
    protected void applyIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            final long fanId = intent.getLongExtra("fan_id", -1);
            final long talreviaId = intent.getLongExtra("talrevia_id", -1l);
            final char talreviaType = intent.getCharExtra("talrevia_type", 'x');
            final long trackId = intent.getLongExtra("track_id", -1);
            // Only the fan id is mandatory; the talrevia and track extras are optional.
            if (fanId == -1) {
                Toast.makeText(
                                getApplicationContext(),
                                "Invalid fan id.",
                                Toast.LENGTH_LONG
                ).show();
            } else {
                // getFan is asynchronous, and the listener runs on the main thread, so the UI
                // changes inside it happen there.
                mApp.fans().getFan(fanId).addSuccessListener(new Promise.MainThreadSuccessListener<Fan>() {
                    @Override
                    public void onSuccessOnMainThread(Fan fan) {
                        // The fragment receives the fan before setFan runs; setFan then attaches
                        // scrollListener to the fragment's list.
                        if (mFanCollectionFragment != null) {
                            if (BCLog.on()) {
                                BCLog.i("FanCollectionActivity.applyIntent() calling setFan on fragment.");
                            }
                            mFanCollectionFragment.setFan(fan);
                            mListView = mFanCollectionFragment.getListView();

                        }
                        // The referrer tag is the fixed prefix followed by the fan's username.
                        startTrackingReferrer("aafancollection-" + fan.getUsername());
                        setFan(fan);
                        // A talrevia is selected only when both its id and its type are present.
                        // Track selection does not depend on it.
                        if(talreviaId != -1l && talreviaType != 'x') {
                            setCurrentTalrevia(talreviaType, talreviaId);
                        }
                        // The track is applied after the talrevia, so a single intent can set
                        // both.
                        if(trackId != -1l) {
                            setCurrentTrack(trackId);
                        }

                    }
                });
            }
        }
    }

    /**
     * Forwards to the fragment; it is called only from applyIntent's success listener.
     */
    private void setCurrentTrack(long trackId) {
        mFanCollectionFragment.setCurrentTrack(trackId);
    }

    /**
     * Forwards to the fragment; it is called only from applyIntent's success listener.
     */
    private void setCurrentTalrevia(char talreviaType, long talreviaId) {
        mFanCollectionFragment.setCurrentTalrevia(talreviaType, talreviaId);
    }

    /**
     * Null is ignored. mFan is stored even when there is no action bar, so paging can still read
     * it. The icon, name, follow button and scroll listener are set only when the action bar has a
     * custom view.
     */
    protected void setFan(Fan deets) {
        if (deets != null) {
            mFan = deets;

            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                final View titles = actionBar.getCustomView();
                if (titles != null) {
                    if (mActionBarIcon != null) {
                        mActionBarImageID = deets.getImageId();
                        if (mActionBarImageID != null) {
                            mActionBarIcon.setVisibility(View.VISIBLE);
                            // The cache is switched to fan_photos before the id is set, so the id
                            // is looked up in that cache and not in collection_art.
                            mActionBarIcon.setImageCache("fan_photos");
                            mActionBarIcon.setImageId(mActionBarImageID.longValue());
                        } else {
                            mActionBarIcon.setVisibility(View.GONE);
                        }
                    }

                    // Reads the same custom view as titles above.
                    final ActionBar ab = getActionBar();
                    View abContainer = ab.getCustomView();

                    View view = abContainer.findViewById(R.id.fan_name);
                    if(view != null && view instanceof TextView) {
                        TextView tv = (TextView) view;
                        tv.setText(deets.getName());
                    }

                    view = abContainer.findViewById(R.id.fan_follow);
                    if(view != null && view instanceof FollowButton) {
                        FollowButton fbv = (FollowButton) view;
                        fbv.setFollowable(deets);
                        // When the ids match, mHideFollowButton makes onScroll hide the bar's
                        // follow button at every scroll.
                        if(deets.getId() == mApp.settings().getIdentityID()) {
                            mHideFollowButton = true;
                        } else {
                            mHideFollowButton = false;
                        }
                    }
                    // The listener is also attached here, not only in onStart, so it is in place
                    // whenever a fan is shown, even if the list view arrived after onStart.
                    if(mFanCollectionFragment.getListView() != null)
                        mFanCollectionFragment.getListView().setOnScrollListener(scrollListener);
                }
            }
        }
    }

    /**
     * Shared by onStart and setFan. It handles paging when scrolling stops and the action bar
     * transitions on every scroll.
     */
    protected AbsListView.OnScrollListener scrollListener =  new AbsListView.OnScrollListener() {
        Bitmap thumb;
        CachedImageView actionBarIcon;
        // Non-null while a next-page request is pending. It blocks a second request until the
        // success or failure listener sets it back to null.
        public Promise<Fan> mLoadMoreProgress;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Paging is checked only when the list comes to rest, not on every scroll frame.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                ListView listView = (ListView) view;
                if (listView.getAdapter() != null) {
                    // are we at the end?
                    int firstVisibleItemPosition = listView.getFirstVisiblePosition();
                    // Footer and header rows are left out. With 20 items, 1 header and 1 footer,
                    // the count is 22, itemCount is 20, and loading starts once the first visible
                    // position passes 17.
                    int itemCount = listView.getAdapter().getCount() - listView.getFooterViewsCount() - listView.getHeaderViewsCount();
                    // Needs mFan, so nothing loads before setFan has run.
                    if (mFan != null && firstVisibleItemPosition > itemCount - 3) {
                        // A request starts only if fewer items are shown than the fan's total and
                        // none is pending. For example, with 20 of 45 items another page is
                        // loaded, while with 45 of 45 the else branch stops the spinner.
                        if (itemCount < mFan.getTotalItems() && mLoadMoreProgress == null) {
                            mLoadMoreProgress = mApp.fans().loadNextCollectionPage(mFan.getId())
                                    .addSuccessListener(new Promise.MainThreadSuccessListener<Fan>() {
                                        @Override
                                        public void onSuccessOnMainThread(Fan data) {
                                            mLoadMoreProgress = null;
                                            // Once the loaded items reach the total, no further
                                            // page exists, so the spinner stops; the fragment is
                                            // told to refresh in either case.
                                            if (data.getCollectionItems().length >= data.getTotalItems()) {
                                                mFanCollectionFragment.stopSpinny();
                                            }
                                            mFanCollectionFragment.notifyUpdatedFan();

                                        }
                                    })
                                    .addFailureListener(new Promise.MainThreadFailureListener() {
                                        @Override
                                        public void onFailureOnMainThread(String reason, Throwable t) {
                                            // On failure the spinner stops and the pending marker
                                            // is cleared, so a later idle scroll near the end can
                                            // try again.
                                            mFanCollectionFragment.stopSpinny();
                                            Toast.makeText(FanCollectionActivity.this, R.string.fan_details_load_more_error, Toast.LENGTH_LONG)
                                                    .show();
                                            if (BCLog.on()) {
                                                BCLog.e("Error loading more fan items: " + reason, t);
                                            }
                                            mLoadMoreProgress = null;
                                        }
                                    });
                        } else if (itemCount >= mFan.getTotalItems()){
                            mFanCollectionFragment.stopSpinny();
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Without the action bar views from onCreate there is nothing to animate.
            if (mActionBarSimple == null) {
                return;
            }
            boolean hasScrolledPastHeaderImage = false;
            ListView listView = (ListView) view;
            int firstVisibleItemPosition = listView.getFirstVisiblePosition();
            boolean hasScrolledPastFollowButton = false;
            // The header's offset can be measured only while it is the first visible child.
            // Further down, both flags stay false and firstVisibleItemPosition > 0 takes their
            // place in the checks below.
            if (firstVisibleItemPosition == 0) {
                if ((listView.getChildAt(0) instanceof FanCollectionHeaderView)) {
                    FanCollectionHeaderView headerView = ((FanCollectionHeaderView) listView.getChildAt(0));
                    if (headerView != null) {
                        // getTop goes negative as the header scrolls up. Example: with an image
                        // bottom of 300 and a bar height of 56, the image counts as passed once
                        // top is below -244, that is, when less than one bar height of the image
                        // is still visible.
                        hasScrolledPastHeaderImage = headerView.getTop() < -1*headerView.getImageBottom() + mActionBarSimple.getHeight();
                        hasScrolledPastFollowButton = headerView.getTop() < -1 * headerView.getFollowButtonBottom() + mActionBarSimple.getHeight();
                    }
                }
            }

            /// Header Action bar animator
            if (firstVisibleItemPosition == 0 && !hasScrolledPastHeaderImage && mActionBarSimple.getVisibility() == View.GONE && actionBarSimpleAnimator == null && actionBarDetailedAnimator == null) {
                // This branch runs only when no transition is in progress. The simple bar starts
                // invisible, one bar height above its place, and slides down while the detailed
                // bar slides down and fades out.
                mActionBarSimple.setAlpha(0.0F);
                mActionBarSimple.setTranslationY(-mActionBarSimple.getHeight());
                mActionBarSimple.setVisibility(View.VISIBLE);
                actionBarSimpleAnimator = mActionBarSimple.animate().alpha(1.0F).translationY(0.0F);
                actionBarSimpleAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        actionBarSimpleAnimator = null;
                    }
                });
                actionBarDetailedAnimator = mActionBarDetailed.animate().alpha(0.0F).translationY(mActionBarDetailed.getHeight());
                actionBarDetailedAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The detailed bar is hidden only when its fade ends; that makes the other
                        // branch's GONE check true again.
                        mActionBarDetailed.setVisibility(View.GONE);
                        actionBarDetailedAnimator = null;
                    }
                });
                // Expanded Action bar animator
            } else if ((firstVisibleItemPosition > 0 || hasScrolledPastHeaderImage) && mActionBarDetailed.getVisibility() == View.GONE && actionBarDetailedAnimator == null && actionBarSimpleAnimator == null) {
                // InScrolled
                mActionBarDetailed.setAlpha(0.0F);
                // Mirror of the branch above: the detailed bar rises from one bar height below
                // while the simple bar slides up and fades out.
                mActionBarDetailed.setVisibility(View.VISIBLE);
                mActionBarDetailed.setTranslationY(mActionBarDetailed.getHeight());
                actionBarDetailedAnimator = mActionBarDetailed.animate().alpha(1.0F).translationY(0.0f);
                actionBarDetailedAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        actionBarDetailedAnimator = null;
                    }
                });
                actionBarSimpleAnimator = mActionBarSimple.animate().alpha(0.0F).translationY(-mActionBarSimple.getHeight());
                actionBarSimpleAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mActionBarSimple.setVisibility(View.GONE);
                        actionBarSimpleAnimator = null;
                    }
                });
            }
            // FollowButton visibility animator
            if (mHideFollowButton) {
                // For the fan matching the identity id, the button is hidden at once, without
                // animation.
                mActionBarFollow.setVisibility(View.GONE);
            } else if ((hasScrolledPastFollowButton || (firstVisibleItemPosition != 0)) && mActionBarFollow.getVisibility() == View.GONE && actionBarFollowAnimator == null) {
                // The bar's follow button fades in once the header's own follow button has
                // scrolled under the bar, or once the header is off screen.
                mActionBarFollow.setAlpha(0.0F);
                mActionBarFollow.setVisibility(View.VISIBLE);
                actionBarFollowAnimator = mActionBarFollow.animate().alpha(1.0F);
                actionBarFollowAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        actionBarFollowAnimator = null;
                    }
                });
            } else if (!hasScrolledPastFollowButton && firstVisibleItemPosition == 0 && mActionBarFollow.getVisibility() == View.VISIBLE && actionBarFollowAnimator == null) {
                // Back at the top with the header's button visible again, the bar's copy fades out
                // and is set to GONE when the fade ends.
                actionBarFollowAnimator = mActionBarFollow.animate().alpha(0.0F);
                actionBarFollowAnimator.setListener(new DoneAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mActionBarFollow.setVisibility(View.GONE);
                        actionBarFollowAnimator = null;
                    }
                });
            }
        }
    };

    /**
     * Reflection reaches the list view's private fling state. If the field or method is not found,
     * or any call throws, the exception is swallowed and the fling continues.
     */
    private void stopScroll(AbsListView lv) {
        // end any running fling through the list view's private fling runnable
        try {
            Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
            f.setAccessible(true);
            Object flingRunnable = f.get(lv);
            if (flingRunnable != null) {
                // endFling is called only when a fling runnable exists.
                Method m = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                m.setAccessible(true);
                m.invoke(flingRunnable);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        // One random draw picks the action by range: below 0.1 go back, up to 0.4 scroll, up to
        // 0.6 play or pause, up to 0.8 supporter, up to 0.9 album, and the rest photo. Math.random
        // is below 1.0, so one branch always applies.
        double n = Math.random();
        Date now = new Date();
        // Nothing happens until the start time set in onResume has passed.
        if (monkeyStartTime != null && monkeyStartTime.after(now)) {
            return;
        }
        // The ignore date is kept in the controller's context rather than in this activity, so it
        // outlives this instance.
        Date ignorePlayerUntil = monkey.context.getDate("ignorePlayerUntil");
        boolean playerIgnored = (ignorePlayerUntil != null) && ignorePlayerUntil.after(now);

        if (n < 0.1) {
            monkey.log("go back");
            onBackPressed();
        } else if (n < 0.4) {
            // Gated by isTimeFor on the fanscroll key with 5000, so a draw in this range can do
            // nothing.
            if (monkey.isTimeFor("fanscroll", 5000)) {
                monkey.log("random scroll fan view");
                mFanCollectionFragment.monkeyRandomScroll();
            }
        } else if (n < 0.6) {
            if (!playerIgnored) {
                // With no player, half of the draws set the pause; with a player that is not
                // playing, every draw does. The click is still made on this draw.
                if (
                        (Math.random() < 0.5 && mApp.player() == null) ||
                                (mApp.player() != null && !mApp.player().isPlaying())
                        ) {
                    // skip player actions for the next ten seconds
                    Date newIgnoreUntil = new Date();
                    newIgnoreUntil.setTime(now.getTime() + 10000);
                    monkey.context.setDate("ignorePlayerUntil", newIgnoreUntil);
                }
                monkey.log("playpause fan");
                mFanCollectionFragment.monkeyRandomPlayPauseClick();
            }
        } else if (n <0.8 ){
            monkey.log("click supporter");
            mFanCollectionFragment.monkeyRandomSupporterClick(monkey);
        } else if (n < 0.9) {
            monkey.log("click view album");
            mFanCollectionFragment.monkeyViewAlbumClick(monkey);
        } else if (n < 1.0) {
            monkey.log("click view photo");
            mFanCollectionFragment.monkeyViewPhotoClick();
        }
    }

    @Override
    public void monkeyTouch() {
        PlayerApplication app = (PlayerApplication) getApplication();
        MonkeyController monkey = app.monkey();
        // Each touch switches the controller between enabled and disabled.
        monkey.enable(!monkey.enabled());
    }

    @Override
    public boolean dispatchNonMonkeyEvent(MotionEvent ev) {
        // Sends the event through the activity's normal dispatchTouchEvent path and returns
        // whether it was handled.
        return dispatchTouchEvent(ev);
    }
}
