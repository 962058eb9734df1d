/*
 * Runs the collection screen: a tabbed pager with collection and wishlist pages, a sort dropdown
 * opened from the action bar, and a handler for random monkey test actions. Paging is built at
 * once if a lite collection is already held. Otherwise a progress view shows until the collection
 * observable, watched between onResume and onPause, delivers a SyncEvent. update then builds or
 * refreshes the pages. initializePaging may run many times and shows only tabs whose lists are
 * non-empty. The chosen tab is kept in saved state and in a static field.
 */
package com.mivevex.android.collection;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.CollectionController;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.util.ActionBarUtils;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.ChevronView;
import com.mivevex.android.widget.TabbedPagerAdapter;

import java.util.Observable;
import java.util.Observer;

public class CollectionActivity extends BCActivity implements Observer, MonkeyController.IMonkeyHandler {
	
	PlayerApplication app;
	View dropDown;
    ChevronView expander;
	
	
    /**
     * Kept so initializePaging, which may only run after a later sync, can still restore the tab
     * saved before a restart.
     */
    private Bundle mSavedInstanceState;
    TabbedPagerAdapter mPagerAdapter;
    
    /**
     * Static, so the last selected tab carries over to new instances of this activity in the same
     * process when no saved state exists.
     */
    private static String sCurrentTab;
    
    private ViewPager mViewPager;
    private TabHost mTabHost;
    private TabWidget mTabWidget;
    private View mTabContainer;
    
    private TextView mSortTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSavedInstanceState = savedInstanceState;
        
        setContentView(R.layout.collection_activity);
        getWindow().setBackgroundDrawable(null);

        app = (PlayerApplication) getApplication();
        final ViewUtils views = app.views();

        // All four sort controls share one listener, which picks the sort from the clicked view's
        // id.
        views.setClickListener(this, R.id.collection_sort_az, sortCollection);
        views.setClickListener(this, R.id.collection_sort_date_added, sortCollection);
        views.setClickListener(this, R.id.collection_sort_date_played, sortCollection);
        views.setClickListener(this, R.id.collection_sort_most_played, sortCollection);
        
        // Without a lite collection the pager stays hidden behind a progress view until update
        // receives a SyncEvent.
        if (!app.collection().haveLiteCollection()) {
            views.setVisibility(this, R.id.collection_progress, View.VISIBLE);
            views.setVisibility(this, R.id.collection_viewpager_container, View.INVISIBLE);
        }
        else {
            initializePaging();
        }
        
        dropDown = (View) findViewById(R.id.action_bar_dropdown);
        // Setting a listener makes the dropdown clickable, so taps on its background are taken by
        // it and do not reach views behind it.
        dropDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
        
        View actionBarItem = views.setupActionBar(this, R.layout.collection_action_bar);
        
        if (actionBarItem != null) {
            View exView = actionBarItem.findViewById(R.id.action_bar_expander);
            if (exView instanceof ChevronView) {
                expander = (ChevronView) exView;
            }
            View sortTitle = actionBarItem.findViewById(R.id.collection_sort_title);
            if (sortTitle instanceof TextView) {
            	mSortTitle = (TextView) sortTitle;
            	mSortTitle.setVisibility(View.GONE);
            }
            // Tapping anywhere on the action bar item opens or closes the sort dropdown.
            actionBarItem.setOnClickListener(toggleOptions);
        }

        // With null, the highlighted control and the title come from the stored sort preference.
        updateSortControls(null);
        
        applyIntent(getIntent());
    }

    /**
     * Refreshes the highlight from the stored preference, then flips the chevron and shows the
     * dropdown while the chevron is flipped. It needs expander, which is only set when the action
     * bar layout supplies a ChevronView.
     */
    protected View.OnClickListener toggleOptions = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	updateSortControls(null);
            expander.setFlipped(!expander.flipped);
            dropDown.setVisibility(expander.flipped ? View.VISIBLE : View.GONE);
        }
    };
    
    protected View.OnClickListener sortCollection =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An unknown id sorts nothing, but the event is still recorded and the dropdown still
            // closes.
            switch (view.getId()) {
                case R.id.collection_sort_date_played:
                	sortCollection(view, CollectionController.CollectionSort.DATE_PLAYED);
                    break;
                case R.id.collection_sort_most_played:
                	sortCollection(view, CollectionController.CollectionSort.MOST_PLAYED);
                    break;
                case R.id.collection_sort_date_added:
                	sortCollection(view, CollectionController.CollectionSort.DATE_ADDED);
                    break;
                case R.id.collection_sort_az:
                	sortCollection(view, CollectionController.CollectionSort.ALPHABETICAL);
                    break;
            }
            app.stats().recordEvent("sort");
            setOptionsVisibility(false);
        }
    };    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Observers and receivers are added here and removed in onPause, so sync events are
        // handled only while the activity is in the foreground.
        app.collection().observable.addObserver(this);

        app.monkey().register(this);
        
        updateShuffleButton();
        
        // The receiver is created once and reused; it is registered on every resume to pair with
        // the unregister in onPause.
        if (this.networkStateReceiver == null) {
			this.networkStateReceiver = app.network().getBroadcastReceiver();
		}
		this.registerReceiver(this.networkStateReceiver, app.network().getIntentFilter());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onPause() {
        app.monkey().unregister(this);
        
        super.onPause();
        app.collection().observable.deleteObserver(this);

		this.unregisterReceiver(networkStateReceiver);
    }

    private BroadcastReceiver networkStateReceiver = null;

    @Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntent(intent);
    }

    /**
     * 'x' is the "no type" default. Without a talreviaType extra nothing opens, even for
     * ACTION_VIEW.
     */
    protected void applyIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A missing talreviaID stays -1 and is passed on as is.
            char talreviaType = intent.getCharExtra("talreviaType", 'x');
            long talreviaID = intent.getLongExtra("talreviaID", -1);
            if (talreviaType != 'x') {
                app.views().showTalrevia(this, talreviaType, talreviaID);
            }
        }
    }

    private void initializePaging() {
        // Views, tabs and listeners are set up only on the first call; later calls, such as one
        // per SyncEvent, only re-check the adapter and tab visibility.
        final boolean firstSetup = mPagerAdapter == null;
        if (mPagerAdapter == null) {
            mViewPager = (ViewPager) findViewById(R.id.collection_viewpager);
            mTabHost = (TabHost) findViewById(R.id.collection_viewpager_tabhost);
            mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
            mTabContainer = findViewById(R.id.tab_container);

            mTabHost.setup();

            mPagerAdapter = new TabbedPagerAdapter(this, mTabHost, mViewPager);

            mPagerAdapter.addTab(mTabHost.newTabSpec("collection"),
                    getString(R.string.collection_fragment_title), CollectionFragment.class, null);
            mPagerAdapter.addTab(mTabHost.newTabSpec("wishlist"),
                    getString(R.string.wishlist_fragment_title), WishlistFragment.class, null);
            // The tab strip is hidden whenever the adapter holds a single page.
            mPagerAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    mTabContainer.setVisibility(mPagerAdapter.getCount() == 1 ? View.GONE : View.VISIBLE);
                }
            });

            // A tab from saved state takes priority over the static sCurrentTab.
            if (mSavedInstanceState != null) {
                mTabHost.setCurrentTabByTag(mSavedInstanceState.getString("tab"));
            } else {
                mTabHost.setCurrentTabByTag(sCurrentTab);
            }
        }

        // Attaches the adapter only when the pager does not already hold it, so repeated calls
        // leave the pager as it is.
        if (mViewPager.getAdapter() != mPagerAdapter) {
            mViewPager.setAdapter(mPagerAdapter);
        }

        // Each tab is shown only while its list for 0 and DATE_ADDED is non-empty. If both lists
        // are empty, both tabs are hidden. The wishlist block runs last, so the current tag and
        // sCurrentTab end as "collection".
        if (app.collection().
				getCollection(0, CollectionController.CollectionSort.DATE_ADDED).
				size() > 0) {
        	mPagerAdapter.showTab("collection");
        }
        else {
            // if collection was empty, hide it
            mPagerAdapter.hideTab("collection");
            mTabHost.setCurrentTabByTag("wishlist");
            sCurrentTab = "wishlist";
        }

        if (app.wishlist().
				getWishlist(0, CollectionController.CollectionSort.DATE_ADDED).
				size() > 0) {
            mPagerAdapter.showTab("wishlist");
        }
        else {
            // if wishlist was empty, hide it
            mPagerAdapter.hideTab("wishlist");
            mTabHost.setCurrentTabByTag("collection");
            sCurrentTab = "collection";
        }

        // Added only on the first setup, so repeated calls do not stack duplicate listeners; the
        // tagged callback keeps sCurrentTab in step with the visible page.
        if (firstSetup) {
        mPagerAdapter.addPageChangedListener(new TabbedPagerAdapter.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			@Override
			public void onPageSelected(int position, String tag) {
				sCurrentTab = tag;
			}
		});
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Before paging exists there is no tab to save.
        if (mTabHost != null) {
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.collection_options, menu);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return ActionBarUtils.onOptionsItemSelected(this, item);
    }
    
	@Override
	public void update(final Observable observable, final Object data) {
        if (BCLog.on()) BCLog.d("collectionactivity network update");
        // Other notifications only log; a SyncEvent reveals the pager and builds or refreshes the
        // tabs.
        if (data instanceof CollectionController.SyncEvent) {
            app.views().setVisibility(this, R.id.collection_progress, View.GONE);
            app.views().setVisibility(this, R.id.collection_viewpager_container, View.VISIBLE);
            initializePaging();
        }
	}    

	public void sortCollection(View view, CollectionController.CollectionSort by) {
		if (BCLog.on()) BCLog.d("collection sort by: " + by);
		// Before paging exists this does nothing; pages not yet created are skipped, and only
		// CollectionFragment pages are sorted.
		if (mPagerAdapter != null) {
			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				Fragment frag = mPagerAdapter.getRegisteredFragment(i);
				if (frag != null && frag instanceof CollectionFragment) {
					((CollectionFragment) frag).sort(by);
				}
			}
			// The clicked view is highlighted directly rather than looked up from the preference.
			updateSortControls(view);
		}  
	}
	
    public void updateSortControls(View activeSortControl) {
        View sort = findViewById(R.id.collection_sort_indicator);
        if (sort instanceof ViewGroup) {
            ViewGroup sortGroup = (ViewGroup) sort;
            // With no control given, the one matching the stored preference is found; if none
            // matches, the method returns before touching colours or the title.
            if (activeSortControl == null) {
            	final CollectionController.CollectionSort sortPref = app.collection().sortPref();
            	switch (sortPref) {
	                case ALPHABETICAL:
	                    activeSortControl = sortGroup.findViewById(R.id.collection_sort_az);
	                    break;
	                case DATE_ADDED:
	                    activeSortControl = sortGroup.findViewById(R.id.collection_sort_date_added);
	                    break;
	                case DATE_PLAYED:
	                    activeSortControl = sortGroup.findViewById(R.id.collection_sort_date_played);
	                    break;
	                case MOST_PLAYED:
	                    activeSortControl = sortGroup.findViewById(R.id.collection_sort_most_played);
	                    break;
	                default:
	            }
	            if (activeSortControl == null) return;
	        }
            final int childCount = sortGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Every child of the indicator group is cast to TextView, so the group must hold
                // only TextViews.
                TextView v = (TextView) sortGroup.getChildAt(i);
                if (activeSortControl == v) {
                    v.setTextColor(getResources().getColor(R.color.textRadioSelected));
                } else {
                    v.setTextColor(getResources().getColor(R.color.textRadioUnselected));
                }
            }
        }
        // The title always follows the stored preference, not activeSortControl, and DATE_ADDED
        // has no label, so the title is hidden for it. It needs mSortTitle, which onCreate sets
        // from the action bar layout.
        String titleText = null;
        switch (app.collection().sortPref()) {
		case ALPHABETICAL:
			titleText = getResources().getString(R.string.collection_sort_label_az);
			break;
		case DATE_ADDED:
			titleText = null;
			break;
		case DATE_PLAYED:
			titleText = getResources().getString(R.string.collection_sort_label_date_played);
			break;
		case MOST_PLAYED:
			titleText = getResources().getString(R.string.collection_sort_label_most_played);
			break;
		default:
			break;
        }
        if (titleText != null) {
        	mSortTitle.setText("/ " + titleText);
        	mSortTitle.setVisibility(View.VISIBLE);
        }
        else{
        	mSortTitle.setVisibility(View.GONE);
        }
    }
    
    public void updateShuffleButton() {
		boolean isShuffling = app.settings().isShuffling();
	}
    
    private View.OnClickListener toggleShufflePlayback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			app.settings().toggleShuffle();
			updateShuffleButton();
		}
	};
    
    /**
     * Sets the chevron to the given state and makes the dropdown match it; false closes the sort
     * options.
     */
    protected void setOptionsVisibility(boolean visibility) {
    	expander.setFlipped(visibility);
    	dropDown.setVisibility(expander.flipped ? View.VISIBLE : View.GONE);
    }
    
    @Override
	public void monkeyTestAction(MonkeyController monkey) {
		// One roll in [0, 1) picks the action. With the dropdown open, below 0.3 clicks one of
		// three sort controls, below 0.6 closes it, and above that nothing happens. With it
		// closed, below 0.05 goes back and below 0.3 does nothing. Once paging exists, below 0.4
		// scrolls pages, below 0.7 switches page, and above that opens an item. For example, 0.5
		// with the dropdown closed switches page.
		double roll = Math.random();

        if (dropDown.getVisibility() == View.VISIBLE) {
            if (roll < 0.3) {
                monkey.clickViewIfPossible(this, new int[]{R.id.collection_sort_date_added,
                        R.id.collection_sort_date_played, R.id.collection_sort_most_played});
            }
            else if (roll < 0.6) {
                toggleOptions.onClick(null);
            }
        }
		else if (roll < 0.05) {
			onBackPressed();
		}
		else if (roll < 0.3) {			
		}
		else if (roll < 0.1) {
			toggleOptions.onClick(null);
		}
		else if (mPagerAdapter == null) {
			// paging is not set up until the first sync
		}
        else if (roll < 0.4) {
            mPagerAdapter.doForEachFragment(new TabbedPagerAdapter.FragmentIteratorBlock() {
                @Override
                public void onFragment(Fragment f) {
                    if (f instanceof CollectionFragment) {
                        ((CollectionFragment)f).monkeyRandomScroll();
                    }
                }
            });
		}
        else if (roll < 0.7) {
            // floor(random × count) gives a page index from 0 to count − 1; with two tabs it is 0
            // or 1.
            mViewPager.setCurrentItem(
                    (int) Math.floor(Math.random() * mPagerAdapter.getCount()), true);
		}
        else {
            int currentPage = mViewPager.getCurrentItem();
            Fragment f = mPagerAdapter.getRegisteredFragment(currentPage);
            if (f != null && f instanceof CollectionFragment) {
                CollectionFragment cf = (CollectionFragment) f;
                CollectionController.CollectionEntry item = cf.monkeyGetRandomVisibleItem();
                if (item != null) {
                    // Wishlist items open through the wishlist path, which also takes the band id.
                    if (item.isWishlist) {
                        app.views().openWishlistTalreviaViaTag(
                                this, item.tag(), null, item.bandID);
                    }
                    else {
                        app.views().openTalreviaViaTag(this, item.tag(), null);
                    }
                }
            }
        }
	}
}
