/*
 * Runs a two-tab search screen, with a collection search page and a site search page in a
 * ViewPager, both driven by one SearchView in the action bar. The master query listener forwards
 * every text change and submit to each SearchFragment page. Before each forward it attaches a
 * progress listener that adds or removes that fragment in a shared set, which drives the busy
 * glyph. The NowPlaying bar is hidden while the search field has focus. initPager hides the
 * collection tab when the user is logged out or owns nothing, and picks the first page from the
 * intent. The search hints carry an inline icon and are built through reflection once the options
 * menu exists; until then setHint only records the wanted index.
 */
package com.mivevex.android.sitesearch;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TabHost;

import com.mivevex.android.R;
import com.mivevex.android.controller.CollectionController;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.widget.NowPlaying;
import com.mivevex.android.widget.TabbedPagerAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class SiteSearchActivity extends BCActivity {

    private SearchView mSearchView;
    private ProgressBar mSearchProgress;
    private NowPlaying mNowPlaying;
    private ViewPager mViewPager;
    private View mTabContainer;
    private TabbedPagerAdapter mPagerAdapter;
    private TabHost mTabHost;

    /**
     * Read from the collection_context extra in applyIntent, which must run before initPager
     * because initPager uses it to choose page 0 or page 1.
     */
    private boolean mIsFromCollection;

    /**
     * Each fragment gets its own listener over one shared set. The busy glyph appears only if some
     * fragment is still searching 500 ms after a start, so quick searches never show it.
     */
    private final Set<SearchFragment> mSearchingFragments = new HashSet<>();

    /**
     * A new listener is made on each forward. The set is keyed by fragment, so repeated starts
     * from one fragment count once. Example: A and B start, then A finishes, and the glyph stays;
     * when B finishes the set is empty and the glyph is hidden.
     */
    private SearchProgressListener searchProgressListenerFor(final SearchFragment fragment) {
        return new SearchProgressListener() {

            @Override
            public void onSearchStarted() {
                mSearchingFragments.add(fragment);

                // Wait a bit before showing the busy glyph, and only show it if the search is still running.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mSearchingFragments.isEmpty()) {
                            mSearchProgress.setVisibility(View.VISIBLE);
                        }
                    }
                }, 500);
            }

            @Override
            public void onSearchFinished() {
                // Removing a fragment that is not in the set does nothing, so an extra finish call
                // is harmless.
                mSearchingFragments.remove(fragment);
                if (mSearchingFragments.isEmpty()) {
                    mSearchProgress.setVisibility(View.GONE);
                }
            }
        };
    }

    private SearchView.OnQueryTextListener mMasterQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Every SearchFragment gets the submit, including the page not on screen, so both
            // result lists follow the same query.
            mPagerAdapter.doForEachFragment(new TabbedPagerAdapter.FragmentIteratorBlock() {
                @Override
                public void onFragment(Fragment f) {
                    if (f instanceof SearchFragment) {
                        SearchFragment sf = ((SearchFragment)f);
                        sf.setSearchProgressListener(searchProgressListenerFor(sf));
                        sf.getSearchViewQueryTextListener().onQueryTextSubmit(query);
                    }
                }
            });

            // Returning true marks the submit as handled, so SearchView does not run its default
            // search intent.
            return true;
        };

        @Override
        public boolean onQueryTextChange(final String newText) {
            mPagerAdapter.doForEachFragment(new TabbedPagerAdapter.FragmentIteratorBlock() {
                @Override
                public void onFragment(Fragment f) {
                    if (f instanceof SearchFragment) {
                        SearchFragment sf = ((SearchFragment)f);
                        sf.setSearchProgressListener(searchProgressListenerFor(sf));
                        sf.getSearchViewQueryTextListener().onQueryTextChange(newText);
                    }
                }
            });

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_search_activity);
        mNowPlaying = (NowPlaying) findViewById(R.id.nowplaying);

        // When no action bar view comes back, the whole search view setup below is skipped.
        final View actionBarItem = getApp().views().setupActionBar(this, R.layout.site_search_action_bar);
        if (actionBarItem != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            mSearchView = (SearchView) actionBarItem.findViewById(R.id.site_search_search_view);
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Same hide and show as the query text focus listener below, but with a 400 ms delay
            // instead of 500.
            mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        hideNowPlaying();
                    } else {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showNowPlaying();
                            }
                        }, 400);
                    }
                }
            });
            mSearchProgress = (ProgressBar) actionBarItem.findViewById(R.id.site_search_progress);
            // No full-screen extract editor in landscape, and the keyboard action key reads as
            // search.
            mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            // Opens the field expanded instead of as an icon.
            mSearchView.setIconified(false);
            mSearchView.setOnCloseListener(mSearchViewOnCloseListener);
            // Plain text with keyboard suggestions turned off.
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mSearchView.setOnQueryTextListener(mMasterQueryTextListener);

            // Hide NowPlaying while the query field has focus; bring it back
            //     after a delay once the field loses focus.
            mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        hideNowPlaying();
                    } else {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showNowPlaying();
                            }
                        }, 500);
                    }
                }
            });

            // hide NowPlaying initially
            hideNowPlaying();
        }

        startTrackingReferrer("aasearch");

        applyIntent(getIntent());

        initPager(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current query text is kept under the key "query".
        outState.putString("query", mSearchView.getQuery().toString());
    }

    /**
     * A null intent leaves mIsFromCollection at its default of false.
     */
    public void applyIntent(Intent i) {
        if (i != null) {
            mIsFromCollection = i.getBooleanExtra("collection_context", false);
        }
    }

    @SuppressWarnings("deprecation")
    private void initPager(Bundle savedInstanceState) {
        mViewPager = (ViewPager)findViewById(R.id.search_viewpager);
        mTabContainer = (View)findViewById(R.id.tab_container);
        mTabHost = (TabHost)findViewById(R.id.search_viewpager_tabhost);
        // A TabHost found by id needs setup() before tabs can be added.
        mTabHost.setup();

        mPagerAdapter = new TabbedPagerAdapter(this, mTabHost, mViewPager);

        // Tab order fixes the indices: collection is 0 and site is 1, matching mSearchHint and the
        // setCurrentItem calls below.
        mPagerAdapter.addTab(mTabHost.newTabSpec("collection"), getString(R.string.search_in_collection), CollectionSearchFragment.class, savedInstanceState);
        mPagerAdapter.addTab(mTabHost.newTabSpec("site"), getString(R.string.search_on_site), SiteSearchFragment.class, savedInstanceState);

        // if the adapter gets down to one item, hide the tab strip
        mPagerAdapter.registerDataSetObserver(new DataSetObserver () {
            @Override
            public void onChanged() {
                mTabContainer.setVisibility(mPagerAdapter.getCount() == 1 ? View.GONE : View.VISIBLE);
            }
        });
        mPagerAdapter.addPageChangedListener(new TabbedPagerAdapter.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position, String title) { }
            @Override
            public void onPageSelected(int position) {
                setHint(position);
            }
        });

        // The collection count from this call plus the wishlist summary count must both be zero
        // for the collection tab to be hidden.
        int collectionSize = getApp().collection().getCollection(0, CollectionController.CollectionSort.DATE_ADDED).size();
        int wishlistSize = getApp().wishlist().getWishlistSummaryCount();

        if (!getApp().api().loggedIn() || collectionSize + wishlistSize == 0) {
            // if logged out or collection and wishlist are both empty, hide the tab
            mPagerAdapter.hideTab("collection");
        }

        // The starting page comes from the intent: 0 for collection, 1 for site; the hint index is
        // set to match.
        if (mIsFromCollection) {
            mViewPager.setCurrentItem(0);
            setHint(0);
        } else {
            mViewPager.setCurrentItem(1);
            setHint(1);
        }
    }

    public void showNowPlaying() {
        // Only shown while a player exists and is playing. The tab host's bottom padding is set
        // equal to its top padding, and hideNowPlaying sets it to 0.
        if (getApp().player() != null && getApp().player().isPlaying()) {
            mNowPlaying.setVisibility(View.VISIBLE);
            if (mTabHost != null) {
                mTabHost.setPadding(mTabHost.getPaddingLeft(), mTabHost.getPaddingTop(), mTabHost.getPaddingRight(), mTabHost.getPaddingTop());
            }
        }
    }

    public void hideNowPlaying() {
        mNowPlaying.setVisibility(View.GONE);
        if (mTabHost != null) {
            mTabHost.setPadding(mTabHost.getPaddingLeft(), mTabHost.getPaddingTop(), mTabHost.getPaddingRight(), 0);
        }
    }

    SearchView.OnCloseListener mSearchViewOnCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            // Each search page is told the view closed, whatever the return value below.
            mPagerAdapter.doForEachFragment(new TabbedPagerAdapter.FragmentIteratorBlock() {
                @Override
                public void onFragment(Fragment f) {
                    if (f instanceof SearchFragment) {
                        ((SearchFragment)f).onSearchViewClosed();
                    }
                }
            });

            // only consume the close when there's no query
            return mSearchView.getQuery().length() == 0;
        }
    };


    // Handle the variable hints in the Searchview
    private SpannableStringBuilder mSearchHint[] = { null, null };
    /**
     * Index into mSearchHint chosen by setHint; it matches the tab order.
     */
    private int mWhichHint = 0;
    /**
     * False until onCreateOptionsMenu runs initHints; before that, setHint stores the index
     * without touching the view.
     */
    private boolean mHintsInited = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Hints are built after the menu exists, when the search view's inner text field can be
        // looked up.
        initHints();
        return result;
    }

    private AutoCompleteTextView getAutoCompleteView() {
        // Looks up the framework id of SearchView's inner text field by name, since that field has
        // no public accessor.
        int id = getResources().getIdentifier("android:id/search_src_text", null, null);
        return (AutoCompleteTextView) mSearchView.findViewById(id); // hidden edittext
    }

    private void initHints() {
        mSearchHint[0] = buildHint(R.string.site_search_hint0);
        mSearchHint[1] = buildHint(R.string.site_search_hint1);
        mHintsInited = true;
        showHint();
    }

    public void setHint(int index) {
        mWhichHint = index;
        if (mHintsInited) {
            showHint();
        }
    }
    /**
     * The hint is three spaces plus the text, and the span covers index 1 to 2. The result shows a
     * space, the icon, a space, then the text. If reflection fails, the plain spaced text is still
     * returned.
     */
    private SpannableStringBuilder buildHint(int text_id) {
        AutoCompleteTextView view = getAutoCompleteView();
        SpannableStringBuilder hint = new SpannableStringBuilder("   ");
        hint.append(getString(text_id));
        try {
            Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            Method textSizeMethod = clazz.getMethod("getTextSize");
            Drawable searchIcon = getResources().getDrawable(R.drawable.ic_action_search);
            Float rawTextSize = (Float) textSizeMethod.invoke(view);
            // The icon is 1.25 times the text size, so a 40 px text gives a 50 px icon, with its
            // bounds starting 5 dp above and to the left.
            int textSize = (int)(rawTextSize * 1.25);
            int padding = (int) getApp().views().dipToPixels(5.0F);
            searchIcon.setBounds(-padding, -padding, textSize, textSize);
            ImageSpan span = new ImageSpan(searchIcon, ImageSpan.ALIGN_BOTTOM);
            hint.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (
            ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e)
        {
            // do nothing, no icon will be shown
        }
        return hint;
    }

    @SuppressWarnings("unchecked")
    public void showHint() {
        // Called from initHints, or from setHint once mHintsInited is true, so both mSearchHint
        // entries have been built.
        AutoCompleteTextView view = getAutoCompleteView();

        try {
            Class clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            // setHint is found by reflection on SearchAutoComplete; if the lookup or the call
            // throws, the field keeps its previous hint.
            Method setHintMethod = clazz.getMethod("setHint", CharSequence.class);
            setHintMethod.invoke(view, this.mSearchHint[this.mWhichHint]);

        } catch (
            ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e)
        {
            // do nothing, no hint will be shown
        }
    }
}
