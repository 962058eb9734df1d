/*
 * Shows one band's profile: a header image, a custom action bar and a tabbed pager whose pages
 * implement NuBandFragment. On each resume or new ACTION_VIEW intent, applyIntent picks the
 * starting tab and band id and calls setBandId. setBandId fetches the band asynchronously, and on
 * the main thread setBand fills the action bar and calls initializePaging to build the tabs. Each
 * page the pager creates gets the band and the shared scroll listener, and each scroll or page
 * change calls adjustActionBar, which swaps the simple and detailed action bar layouts and the
 * follow button. The animator fields act as locks, so a new swap or fade starts only when the
 * previous one has ended.
 */
package com.mivevex.android.band;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.MerchographyItem;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.widget.TabbedPagerAdapter;

import activity.BaseActivity;
import api.Controllers;
import app.stats.StatsController;
import app.text2.AnimationEndListener;

/**
 * The new band activity: mostly controlled by NuBandFragments
 */
public class NuBandActivity extends BaseActivity implements MonkeyController.IMonkeyHandler, MonkeyController.IMonkeyTouchHandler {
    /**
     * Tags for the tabs; an intent's tab_tag extra uses them to pick the starting tab, and
     * adjustActionBar treats the about tab differently from the others.
     */
    public static final String TAB_TAG_ABOUT = "about";
    public static final String TAB_TAG_MUSIC = "music";
    public static final String TAB_TAG_MERCH = "merch";

    /**
     * Set only by setBand; initializePaging reads its discography and merch lists to decide which
     * tabs exist, and each page receives it through onPageInstantiated.
     */
    private BandFull mBand;
    /**
     * Starts at 0, so the first setBandId with any other id records a profile-view event; later
     * calls with the same id, such as on each resume, do not.
     */
    private long mBandId;

    private ViewPager mViewPager;
    private TabHost mTabHost;
    private TabbedPagerAdapter mPagerAdapter;
    private View mActionBarSimple;
    private View mActionBarDetailed;
    private CachedImageView mActionBarIcon;
    private View mActionBarFollow;
    private CachedImageView mHeaderImage;
    /**
     * True while initializePaging adds tabs and selects the first one, so the page-selected
     * callbacks fired by that setup neither overwrite mCurrentTabTag nor record tab-press events.
     */
    private boolean mIgnoreTabChange;
    /**
     * Kept from onCreate so initializePaging can restore the tab named by its "tab" string;
     * setBand clears it when a different band arrives.
     */
    private Bundle mSavedInstanceState;
    /**
     * Each animator field is non-null only while its animation runs; the end listeners reset it,
     * and the show and hide methods do nothing while the relevant ones are set.
     */
    private ViewPropertyAnimator mActionBarSimpleAnimator;
    private ViewPropertyAnimator mActionBarDetailedAnimator;
    private ViewPropertyAnimator mActionBarFollowAnimator;
    /**
     * Tab to select when paging is built: set from the intent, defaulting to about, and updated as
     * the user changes pages.
     */
    private String mCurrentTabTag = TAB_TAG_ABOUT;

    /**
     * Given to every page by onPageInstantiated; only onScroll acts, re-checking the action bar on
     * each scroll event.
     */
    private AbsListView.OnScrollListener mScrollListener  = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged (AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The action bar views stay null when setupActionBar returned no view in onCreate, and
            // adjustActionBar dereferences them.
            if (mActionBarSimple == null) {
                return;
            }
            adjustActionBar();
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;

        setContentView(R.layout.nu_band_activity);
        mHeaderImage = (CachedImageView) findViewById(R.id.header_image);

        // action bar
        View actionBarItem = Controllers.getViewUtils().setupActionBar(this, R.layout.band_action_bar, null);
        if (actionBarItem != null) {
            actionBarItem.setLayoutParams(new Toolbar.LayoutParams(Gravity.LEFT));
            mActionBarSimple = actionBarItem.findViewById(R.id.band_action_bar_simple);
            mActionBarDetailed = actionBarItem.findViewById(R.id.band_action_bar_detailed);
            mActionBarFollow = actionBarItem.findViewById(R.id.band_follow);
            // Starting with only the simple layout visible matches showDetailedActionBar, which
            // acts only while the detailed layout is GONE.
            mActionBarDetailed.setVisibility(View.GONE);

            View bandImage = actionBarItem.findViewById(R.id.band_image);
            if (bandImage instanceof CachedImageView) {
                mActionBarIcon = (CachedImageView) bandImage;
                mActionBarIcon.setImageCache("fan_photos");
                // Thumbnails are requested at the view's layout width.
                mActionBarIcon.setThumbSize(mActionBarIcon.getLayoutParams().width);
            }

            View scrollToTopView = actionBarItem.findViewById(R.id.band_action_bar_scroll_to_top);
            if (scrollToTopView != null) {
                scrollToTopView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        // The current page's fragment may not be registered yet, giving null, in
                        // which case the tap does nothing.
                        NuBandFragment f = (NuBandFragment) mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
                        if (f != null) {
                            f.scrollToTop();
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onResume () {
        super.onResume();
        // Runs on every resume, so the band is fetched again each time the activity comes back to
        // the foreground.
        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later onResume calls from reapplying the old one.
        setIntent(intent);
        applyIntent(intent);
    }

    /**
     * Reads the starting tab and band id from a view intent; any other intent leaves the current
     * band and tab as they are.
     */
    private void applyIntent (Intent intent) {
        // get our intent data
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            mCurrentTabTag = intent.getStringExtra("tab_tag");
            if (mCurrentTabTag == null) {
                mCurrentTabTag = TAB_TAG_ABOUT;
            }

            // check for X-Bandcamp
            Uri uri = intent.getData();
            if (uri != null &&
                "x-bandcamp".equals(uri.getScheme()) &&
                "show_artist".equals(uri.getHost())) {
                // A URI with host show_artist carries the id in its band_id query parameter; any
                // other view intent is resolved by the shared view utilities.
                String bIdStr = uri.getQueryParameter("band_id");
                setBandId(Long.parseLong(bIdStr));
            } else {
                setBandId(Controllers.getViewUtils().getBandIDFromIntent(intent));
            }
        }
    }

    public void setBandId (long bandId) {
        if (bandId != mBandId) {
            // Recorded only when the id changes, while the fetch below runs on every call.
            StatsController.getInstance().recordEvent("artist_profile_view");
        }
        mBandId = bandId;
        Controllers.getBandFollowController().fetchBand(mBandId).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
            @Override
            public void onSuccessOnMainThread(BandFull data) {
                // Both listeners run on the main thread and act only while detached is false.
                if (!detached) {
                    setBand(data);
                }
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable err) {
                // With no band to show, the error is logged, a toast is shown and the activity
                // backs out.
                BCLog2.e(err, "Could not fetch band:", mBandId, "reason:", message);
                if (!detached) {
                    Toast.makeText(NuBandActivity.this, R.string.nu_band_network_error, Toast.LENGTH_LONG).show();
                    NuBandActivity.this.onBackPressed();
                }
            }
        });
    }

    public void setBand (BandFull data) {
        // Another band, from a new intent, gets its own tabs and pages: initializePaging builds
        // them anew, with the intent's tab rather than a saved one.
        if (mPagerAdapter != null && mBand.getID() != data.getID()) {
            mTabHost.clearAllTabs();
            mPagerAdapter = null;
            mSavedInstanceState = null;
        }
        // mBand is dereferenced above only when the adapter exists, which needs an earlier
        // setBand, so the first call never reads a null band.
        mBand = data;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View titles = actionBar.getCustomView();
            // All the rest, including building the tabs, happens only when the action bar has a
            // custom view.
            if (titles != null) {
                CachedImageView img;
                img = (CachedImageView) titles.findViewById(R.id.band_image);

                if (mBand != null && mBand.getImageId() != null) {
                    img.setImageId(mBand.getImageId());
                    img.setVisibility(View.VISIBLE);
                } else {
                    img.setVisibility(View.GONE);
                }
                final TextView name = (TextView) titles.findViewById(R.id.band_name);
                name.setText(mBand.getName());
                FollowButton followButton = (FollowButton) titles.findViewById(R.id.band_follow);
                // Binds the action bar's follow button to this band.
                followButton.setFollowable(mBand);

                // The header image is hidden for bands without a header image id.
                if (data.getHeaderImageId() != null) {
                    mHeaderImage.setImageCache("band_photos");
                    mHeaderImage.setImageId(data.getHeaderImageId());
                    mHeaderImage.setVisibility(View.VISIBLE);
                } else {
                    mHeaderImage.setVisibility(View.GONE);
                }

                initializePaging();
            }
        }
    }

    private void initializePaging () {
        // Tabs are built the first time a band arrives, and again after setBand clears them for
        // another band; other calls only make sure the adapter is attached.
        if (mPagerAdapter == null) {
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            mTabHost = (TabHost) findViewById(R.id.viewpager_tabhost);

            TabWidget widget = (TabWidget) findViewById(android.R.id.tabs);
            View tabContainer = findViewById(R.id.tab_container);
            // A TabHost found by id must have setup called before any tab is added.
            mTabHost.setup();

            // The adapter keeps the TabHost and ViewPager in step and reports page changes and new
            // pages through the listener below.
            mPagerAdapter = new TabbedPagerAdapter(this, mTabHost, mViewPager);
            mPagerAdapter.addPageChangedListener(new TabbedPagerAdapter.OnPageChangeListener() {
                @Override
                public void onPageSelected (int position) {
                }

                @Override
                public void onPageSelected (int position, String tabTag) {
                    if (!mIgnoreTabChange) {
                        mCurrentTabTag = tabTag;
                        if (TAB_TAG_ABOUT.equals(tabTag)) {
                            StatsController.getInstance().recordEvent("artist_profile_about_tab_pressed");
                        } else if (TAB_TAG_MUSIC.equals(tabTag)) {
                            StatsController.getInstance().recordEvent("artist_profile_music_tab_pressed");
                        } else if (TAB_TAG_MERCH.equals(tabTag)) {
                            StatsController.getInstance().recordEvent("artist_profile_merch_tab_pressed");
                        }
                    }
                    // Called even during setup, because the action bar layout depends on which tab
                    // is current.
                    adjustActionBar();
                }

                @Override
                public void onPageInstantiated (Fragment f) {
                    // Each page gets the band and the scroll listener when the pager creates it,
                    // so pages built after setBand still receive them.
                    NuBandFragment nbf = (NuBandFragment) f;
                    nbf.setBand(mBand);
                    nbf.setScrollListener(mScrollListener);
                    adjustActionBar();
                }
            });

            mIgnoreTabChange = true;

            // About is always added; music only when the discography is non-empty and merch only
            // when the filtered merch list is. E.g. a band with three albums and no merch left
            // after filtering gets about and music tabs.
            mPagerAdapter.addTab(mTabHost.newTabSpec(TAB_TAG_ABOUT), getString(R.string.nu_band_about_fragment_title), NuBandAboutFragment.class, null);
            if (mBand.getDiscography().size() > 0) {
                mPagerAdapter.addTab(mTabHost.newTabSpec(TAB_TAG_MUSIC), mBand.getNavTitle("m"), NuBandDiscographyFragment.class, null);
            }
            if (MerchographyItem.filter(mBand.getMerchography()).size() > 0) {
                mPagerAdapter.addTab(mTabHost.newTabSpec(TAB_TAG_MERCH), mBand.getNavTitle("p"), NuBandMerchographyFragment.class, null);
            }

            // A saved tab from a recreated activity wins over the intent's tab.
            if (mSavedInstanceState != null) {
                mTabHost.setCurrentTabByTag(mSavedInstanceState.getString("tab"));
            } else {
                mTabHost.setCurrentTabByTag(mCurrentTabTag);
            }

            mIgnoreTabChange = false;
        }

        // if we're attaching, attach the adapter
        if (mViewPager.getAdapter() != mPagerAdapter) {
            mViewPager.setAdapter(mPagerAdapter);
        }
    }

    public void adjustActionBar () {
        // On the about tab the bar follows that page's scroll position: simple at the top,
        // detailed once scrolled past the details, plus the follow button once past it. Every
        // other tab shows the detailed bar with follow.
        if (mTabHost.getCurrentTabTag() == TAB_TAG_ABOUT) {
            NuBandFragment nbf = (NuBandFragment) mPagerAdapter.getRegisteredFragment(mTabHost.getCurrentTab());

            if (nbf != null && nbf.isScrolledPastDetails()) {
                showDetailedActionBar();

                if (nbf.isScrolledPastFollow()) {
                    showFollowInActionBar();
                } else {
                    hideFollowInActionBar();
                }
            } else {
                showSimpleActionBar();
                hideFollowInActionBar();
            }
        } else {
            showDetailedActionBar();
            showFollowInActionBar();
        }
    }

    /**
     * Fades in from alpha 0, and only when no follow animation runs and the button is GONE;
     * adjustActionBar runs on each scroll, so a skipped request is tried again on the next event.
     */
    private void showFollowInActionBar () {
        if (mActionBarFollowAnimator == null && mActionBarFollow.getVisibility() == View.GONE) {
            mActionBarFollow.setAlpha(0.0f);
            mActionBarFollow.setVisibility(View.VISIBLE);
            mActionBarFollowAnimator = mActionBarFollow.animate().alpha(1.0f);
            mActionBarFollowAnimator.setListener(new AnimationEndListener () {
                @Override
                public void onAnimationEnd (Animator animation) {
                    mActionBarFollowAnimator = null;
                }
            });
        }
    }

    private void hideFollowInActionBar () {
        if (mActionBarFollowAnimator == null && mActionBarFollow.getVisibility() != View.GONE) {
            // Fades out first and sets GONE only when the fade ends, so the button still counts as
            // visible during the fade.
            mActionBarFollowAnimator = mActionBarFollow.animate().alpha(0.0f);
            mActionBarFollowAnimator.setListener(new AnimationEndListener () {
                @Override
                public void onAnimationEnd (Animator animation) {
                    mActionBarFollow.setVisibility(View.GONE);
                    mActionBarFollowAnimator = null;
                }
            });
        }
    }

    private void showDetailedActionBar () {
        // Requires both layout animators to be idle, so a swap starts only after the previous one
        // has finished.
        if (mActionBarDetailedAnimator == null &&
            mActionBarSimpleAnimator == null &&
            mActionBarDetailed.getVisibility() == View.GONE) {

            mActionBarDetailed.setAlpha(0.0f);
            mActionBarDetailed.setVisibility(View.VISIBLE);
            // The detailed layout rises from one bar height below to 0 while the simple one rises
            // to minus its height and fades; e.g. with a 56 px bar, detailed moves from 56 to 0
            // and simple from 0 to -56.
            mActionBarDetailed.setTranslationY(mActionBarDetailed.getHeight());

            mActionBarDetailedAnimator = mActionBarDetailed.animate().alpha(1.0f).translationY(0.0f);
            mActionBarDetailedAnimator.setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    mActionBarDetailedAnimator = null;
                }
            });

            mActionBarSimpleAnimator = mActionBarSimple.animate().alpha(0.0f).translationY(-mActionBarSimple.getHeight());
            mActionBarSimpleAnimator.setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    // The simple layout is set GONE only here, and that state is what lets
                    // showSimpleActionBar start the reverse swap.
                    mActionBarSimple.setVisibility(View.GONE);
                    mActionBarSimpleAnimator = null;
                }
            });
        }
    }

    /**
     * Mirror of showDetailedActionBar: the simple layout drops in from minus its height while the
     * detailed one slides down by its height, fades and ends GONE.
     */
    private void showSimpleActionBar () {
        if (mActionBarDetailedAnimator == null &&
            mActionBarSimpleAnimator == null &&
            mActionBarSimple.getVisibility() == View.GONE) {

            // Alpha and translation are reset here because the previous swap left the simple
            // layout faded out and shifted up.
            mActionBarSimple.setAlpha(0.0f);
            mActionBarSimple.setTranslationY(-mActionBarSimple.getHeight());
            mActionBarSimple.setVisibility(View.VISIBLE);

            mActionBarSimpleAnimator = mActionBarSimple.animate().alpha(1.0f).translationY(0.0f);
            mActionBarSimpleAnimator.setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    mActionBarSimpleAnimator = null;
                }
            });

            mActionBarDetailedAnimator = mActionBarDetailed.animate().alpha(0.0f).translationY(mActionBarDetailed.getHeight());
            mActionBarDetailedAnimator.setListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    mActionBarDetailed.setVisibility(View.GONE);
                    mActionBarDetailedAnimator = null;
                }
            });
        }
    }

    @Override
    public boolean dispatchNonMonkeyEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void monkeyTouch() {
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
    }
}
