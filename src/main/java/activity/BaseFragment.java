/*
 * Base fragment that links a fragment's lifecycle to its host activity's support action bar, soft
 * keyboard and navigation host. On resume it applies getActionBarMode, which shows the bar with a
 * title from getMenuResId, hides it, or leaves it alone; it then calls onBecameVisible when the
 * fragment is visible. Overridable getters such as getOptionsMenuId, getTitleViewId and
 * shouldRemoveOnDestroy steer this behaviour. setupActionBar inflates a custom action bar view,
 * and setupSearchBar builds on it to wire up a SearchView. Lifecycle callbacks log when
 * debugLogging is set, and that value is fixed at class load.
 */
package activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Iterator;

import app.search4.SearchDebouncer;

/**
 * Base implementation for UI fragments.
 */
public abstract class BaseFragment
        extends Fragment
{
    public static final BCLog LOG = BCLog.UI_LOG;
    /**
     * Evaluated once when the class loads; true only in the DEVELOPMENT environment.
     */
    public static boolean debugLogging = Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT;
    /**
     * Plain slot read and written through getIndex and setIndex; this class gives it no meaning of
     * its own.
     */
    public int index;

    public static enum ActionBarMode2 {
        SHOW,
        HIDE,
        /**
         * DEFER_TO_PARENT has no case in onResume, so the action bar is left as the host set it.
         */
        DEFER_TO_PARENT;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A resource id if there is a custom options menu.
     */
    public Integer getOptionsMenuId() {
        // A non-null value also turns on options-menu participation in onActivityCreated and is
        // inflated in onCreateOptionsMenu.
        return null;
    }

    /**
     * How this fragment treats the host's action bar when resumed.
     */
    public ActionBarMode2 getActionBarMode() {
        return ActionBarMode2.SHOW;
    }

    public int getMenuResId() {
        // Passed to setupActionBarMenu on resume in SHOW mode, where it is used as a title string
        // resource; 0 clears the title.
        return 0;
    }

    /**
     * View id of the title TextView in the custom action bar layout.
     */
    public int getTitleViewId() {
        return 0;
    }

    /**
     * Called when this fragment becomes visible.
     */
    public void onBecameVisible() {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onBecameVisible", this.getClass().getSimpleName());
        }
    }

    /**
     * Whether the host is told to remove this fragment when it is destroyed.
     */
    public boolean shouldRemoveOnDestroy() {
        // Returning false stops onDestroy from telling the host to remove this fragment.
        return true;
    }

    public void notifyHostClosed() {
        // Requires an attached activity that implements NavigatorHost, because getFragmentHost
        // casts without checking.
        this.getFragmentHost().onFragmentHidden(this);
    }

    public void showKeyboardFrom(BaseFragment fragment) {
        if (fragment != null) {
            // Focus is read from the other fragment's activity, but the keyboard is shown through
            // this fragment. If no view has focus, the window is asked to show the soft input on
            // its next focus instead.
            BaseActivity activity = fragment.getBaseActivityOrNull();
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    this.showKeyboard(view);
                } else {
                    this.getBaseActivityOrNull().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        }
    }

    public void showKeyboard(View view) {
        Activity activity = this.getActivity();
        if (activity != null) {
            // Focus is requested first because showSoftInput targets a focused view.
            view.requestFocus();
            InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(view, 0);
        }
    }

    public void hideKeyboard() {
        Activity activity = this.getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view == null) {
                // Falls back to getView() when nothing in the activity has focus. The keyboard is
                // hidden only if one of the two gives a view.
                view = this.getView();
            }

            if (view != null) {
                InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding works through the window token, so any view in the same window is enough.
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public boolean hasSameArguments(BaseFragment fragment) {
        if (fragment == null) {
            return false;
        } else if (!fragment.getClass().equals(this.getClass())) {
            return false;
        } else {
            Bundle myArgs = this.getArguments();
            Bundle theirArgs = fragment.getArguments();
            // Both bundles absent counts as a match; exactly one absent does not.
            if (theirArgs == null && myArgs == null) {
                return true;
            } else if (theirArgs != null && myArgs != null) {
                // Only the other fragment's keys are walked, and each must exist here with an
                // equal value. Extra keys here go unchecked: mine {a:1,b:2} against theirs {a:1}
                // gives true, while the reverse gives false.
                Iterator<String> iterator = theirArgs.keySet().iterator();

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    if (!myArgs.containsKey(key)) {
                        return false;
                    }

                    Object myValue = myArgs.get(key);
                    Object theirValue = theirArgs.get(key);
                    // Passes when both values are null; fails when only one is null or when equals
                    // reports a difference.
                    if ((myValue != null || theirValue != null) && (myValue == null || theirValue == null || !myValue.equals(theirValue))) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public NavigatorHost getFragmentHost() {
        // Unchecked cast: returns null when detached and throws ClassCastException if the activity
        // is not a NavigatorHost.
        return (NavigatorHost)this.getActivity();
    }

    public BaseActivity getBaseActivityOrNull() {
        // Unchecked cast: the host must be a BaseActivity, or this throws ClassCastException.
        return (BaseActivity)super.getActivity();
    }

    public BaseActivity getBaseActivity() {
        BaseActivity activity = this.getBaseActivityOrNull();
        if (activity == null) {
            // In development a missing activity throws so the problem is noticed; elsewhere it is
            // logged and null is returned, which each caller in this class checks.
            if (Platform.getConfiguration().getEnvironment() == Configuration.Environment2.DEVELOPMENT) {
                throw new IllegalStateException("Hiding action bar before attached to activity: " + this.getClass().getSimpleName());
            }

            LOG.warn("BCFragment actionBar: no activity, not attached yet: ", this.getClass().getSimpleName());
            return null;
        }

        return activity;
    }

    public void hideActionBar() {
        BaseActivity activity = this.getBaseActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

    }

    public void setupActionBarMenu(int resId) {
        BaseActivity activity = this.getBaseActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
                // A resId of 0 means no title and clears any previous one.
                if (resId != 0) {
                    actionBar.setTitle(resId);
                } else {
                    actionBar.setTitle(null);
                }
            }
        }

    }

    public View setupActionBar(Integer actionBarResId, CharSequence title, boolean showUp) {
        BaseActivity activity = this.getBaseActivity();
        if (activity == null) {
            return null;
        } else {
            ActionBar actionBar = activity.getSupportActionBar();
            if (BaseFragment.debugLogging) {
                LOG.verbose("BCFragment.setupActionBar 1");
            }

            View decorView = null;
            if (actionBar != null) {
                // The built-in title is turned off and custom-view display turned on, so the
                // inflated layout takes its place; the home and up affordances follow showUp.
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.show();
                actionBar.setDisplayShowHomeEnabled(showUp);
                actionBar.setDisplayHomeAsUpEnabled(showUp);
                if (BaseFragment.debugLogging) {
                    LOG.verbose("BCFragment.setupActionBar 2 " + actionBar.toString());
                }

                if (actionBarResId != null) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // Inflated without a parent, so its layout params come from the
                    // Toolbar.LayoutParams passed to setCustomView, which centre it.
                    decorView = inflater.inflate(actionBarResId, null);
                    if (BaseFragment.debugLogging) {
                        LOG.verbose("BCFragment.setupActionBar 3");
                    }

                    if (decorView != null) {
                        actionBar.setCustomView(decorView, new Toolbar.LayoutParams(Gravity.CENTER));
                        if (BaseFragment.debugLogging) {
                            LOG.verbose("BCFragment.setupActionBar 4");
                        }

                        if (title != null) {
                            if (BaseFragment.debugLogging) {
                                LOG.verbose("BCFragment.setupActionBar 5");
                            }

                            // getTitleViewId defaults to 0; the text is set only when that id
                            // resolves to a TextView inside the inflated layout.
                            View titleView = decorView.findViewById(this.getTitleViewId());
                            if (titleView instanceof TextView) {
                                TextView titleTextView = (TextView)titleView;
                                titleTextView.setText(title);
                            }
                        }
                    }
                }

                // Rebuilds the options menu so the menu items match the new bar.
                activity.invalidateOptionsMenu();
            }

            // Null when the activity has no support action bar or no layout id was given.
            return decorView;
        }
    }

    public View setupSearchBar(CharSequence hint, CharSequence initialQuery, int layoutId, int searchViewId, boolean showUpPlease, SearchDebouncer.QueryListener listener) {
        Activity activity = this.getBaseActivity();
        if (activity == null) {
            return null;
        } else {
            // layoutId is autoboxed to a non-null Integer, so a custom view is inflated whenever
            // the activity has an action bar; without one, decorView is null and the search setup
            // is skipped.
            View decorView = this.setupActionBar(layoutId, null, showUpPlease);
            if (decorView != null) {
                SearchManager searchManager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);
                // Expects searchViewId to name a framework SearchView inside that layout; any
                // other view type throws on the cast.
                final SearchView searchView = (SearchView)decorView.findViewById(searchViewId);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                // Shows a search action key and stops the keyboard from opening a full-screen
                // extract editor.
                searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // Shown expanded straight away rather than as an icon.
                searchView.setIconified(false);
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Under the OnCloseListener contract, returning true overrides the default
                        // close behaviour; here that happens only while the query is empty.
                        return searchView.getQuery().length() == 0;
                    }
                });
                if (hint != null) {
                    searchView.setQueryHint(hint);
                }

                if (initialQuery != null) {
                    // The false argument means filling in the initial query does not submit it.
                    searchView.setQuery(initialQuery, false);
                }

                // Query text events reach the listener through a SearchDebouncer that wraps it.
                searchView.setOnQueryTextListener(new SearchDebouncer(listener));
            }

            return decorView;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Integer resId = this.getOptionsMenuId();
        if (resId != null) {
            if (BaseFragment.debugLogging) {
                LOG.debug("BCFragment.onCreateOptionsMenu adding menu items from menu id", resId);
            }

            menuInflater.inflate(resId, menu);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onResume() {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onResume", this.getClass().getSimpleName());
        }

        super.onResume();
        // SHOW displays the bar and sets its title from getMenuResId; HIDE hides it.
        switch(getActionBarMode()) {
            case SHOW: setupActionBarMenu(getMenuResId());
                break;
            case HIDE: hideActionBar();
                break;
        }

        // onBecameVisible can be reached from here when getUserVisibleHint() holds, and also from
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            onBecameVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fires only once the fragment is resumed; before that, onResume picks up a visible hint
        // itself.
        if (isVisibleToUser && isResumed()) {
            this.onBecameVisible();
        }
    }

    @Override
    public void onAttach(Context context) {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onAttach", this.getClass().getSimpleName());
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onDetach", this.getClass().getSimpleName());
        }

        super.onDetach();
    }

    @Override
    public void onStart() {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onStart", this.getClass().getSimpleName());
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onStop", this.getClass().getSimpleName());
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onPause", this.getClass().getSimpleName());
        }

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onActivityCreated", this.getClass().getSimpleName());
        }

        super.onActivityCreated(bundle);
        // Options-menu callbacks reach this fragment only when getOptionsMenuId is non-null.
        this.setHasOptionsMenu(this.getOptionsMenuId() != null);
    }

    @Override
    public void onDestroy() {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onDestroy", this.getClass().getSimpleName());
        }

        FragmentActivity host = this.getActivity();
        // The host is told before super.onDestroy runs. This is skipped when the activity is not a
        // NavigatorHost or a subclass opts out.
        if (host instanceof NavigatorHost && this.shouldRemoveOnDestroy()) {
            ((NavigatorHost)host).onFragmentRemoved(this);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (BaseFragment.debugLogging) {
            LOG.debug("BCFragment.onViewCreated", this.getClass().getSimpleName());
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Brings the fragment back to how it first showed (e.g. scrolled to the top); pages of a pager override it.
     */
    public void resetViewToInitialState(boolean animated) {
    }
}
