/*
 * Base fragment that sets up the host activity's support action bar and options menu around its
 * own lifecycle. onResume shows, hides or leaves the action bar according to getActionBarMode and
 * getActionBarTitleID. onBecameVisible fires once the fragment is both resumed and user-visible,
 * called from whichever of onResume or setUserVisibleHint sees the second condition. The
 * setupActionBar overloads place an inflated custom view in the bar, and setupActionBarSearch
 * builds a search field on top of them. All the action bar helpers go through checkActivity, which
 * throws in development builds when no activity is attached and otherwise logs and returns null;
 * on destroy a RootActivity host is told to forget the fragment.
 */
package com.mivevex.android.shared;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

/**
 * Base class of fragments within the app.
 */

public abstract class BCFragment extends Fragment
{
    /**
     * Fixed when the class loads: true only for DEVELOPMENT builds.
     */
    public static boolean DEBUG_LIFETIME = Platform.getConfiguration().getBuildType() == Configuration.BuildType.DEVELOPMENT;

    /**
     * Stored for callers; nothing in this class reads it.
     */
    private int mStackID;
    protected static final BCLog log = BCLog.uiLog;

    public void setStackID(int stackID) {
        mStackID = stackID;
    }

    public int getStackID() {
        return mStackID;
    }

    // Subclasses can override this and getActionBarTitleID() below to set the action bar contents when the
    // subclass's fragment is shown.
    protected ActionBarMode getActionBarMode() {
        return ActionBarMode.SHOW;
    }

    /**
     * 0 means no title; showActionBar then clears the title.
     */
    protected int getActionBarTitleID() { return 0; }

    public BCActivity getBCActivity() {
        // The cast throws ClassCastException if the host is not a BCActivity; a detached fragment
        // yields null.
        return (BCActivity)super.getActivity();
    }
    public RootActivity getRootActivity() { return (RootActivity)super.getActivity(); }

    @Override
    public void onResume()
    {
        super.onResume();

        switch (getActionBarMode()) {
            case SHOW:
                showActionBar(getActionBarTitleID());
                break;
            case HIDE:
                hideActionBar();
                break;
            case DEFER_TO_PARENT:
                // no op
                break;
        }

        // Covers a fragment marked visible before it resumed; setUserVisibleHint covers the
        // reverse order.
        if (getUserVisibleHint()) {
            onBecameVisible();
        }
    }

    @Override
    public void onDestroy()
    {
        if (BCFragment.DEBUG_LIFETIME) {
            log.d("BCFragment.onDestroy", getClass().getSimpleName());
        }

        final Activity activity = getActivity();
        // Runs before super.onDestroy, while getActivity still returns the host.
        if (activity instanceof RootActivity && passLifecycleEventsToRoot()) {
            ((RootActivity)activity).forgetFragment(this);
        }
        super.onDestroy();
    }

    // Subclasses can return false to keep the root activity from forgetting this fragment
    // when it is destroyed.
    protected boolean passLifecycleEventsToRoot() {
        return true;
    }

    @Override
    public void onDetach() {
        if (BCFragment.DEBUG_LIFETIME) {
            log.d("BCFragment.onDetach", getClass().getSimpleName());
        }
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onBecameVisible();
        }
    }

    protected void onBecameVisible() {
        if (BCFragment.DEBUG_LIFETIME) {
            log.d("BCFragment.onBecameVisible", getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu is requested only when a subclass supplies an ID; onCreateOptionsMenu then
        // inflates it before the default handling.
        setHasOptionsMenu(getOptionsMenuID() != null);
    }

    public void resetViewToInitialState(boolean animate) { }

    public Integer getOptionsMenuID() {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Integer id = getOptionsMenuID();
        if (id != null) {
            if (BCFragment.DEBUG_LIFETIME) {
                log.d("BCFragment.onCreateOptionsMenu adding menu items from menu id", id);
            }
            inflater.inflate(id, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * No title text, with Up enabled.
     */
    public View setupActionBar(Integer actionBarContentsID) {
        return setupActionBar(actionBarContentsID, null, true);
    }

    public View setupActionBar(Integer actionBarContentsID, int textResId, boolean enabledForUp) {
        CharSequence t = null;
        // A textResId of 0 or less means no title text.
        if (textResId > 0) {
            t = getActivity().getString(textResId);
        }
        return setupActionBar(actionBarContentsID, t, enabledForUp);
    }

    /**
     * Returns the inflated contents, or null when there is no activity, no action bar or no
     * contents ID; with a bar present but no ID, the bar is still shown, switched to custom
     * display and its menu invalidated.
     */
    public View setupActionBar(final Integer actionBarContentsID, CharSequence text, final boolean enabledForUp)
    {
        BCActivity activity = checkActivity();
        if (activity == null) return null;

        View actionBarItem = null;

        ActionBar actionBar = activity.getSupportActionBar();

        if (BCFragment.DEBUG_LIFETIME) {
            log.v("BCFragment.setupActionBar 1");
        }

        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            // The mask limits the change to the custom-view flag and leaves the other display
            // flags as they are.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(enabledForUp);
            actionBar.setDisplayHomeAsUpEnabled(enabledForUp);

            if (BCFragment.DEBUG_LIFETIME) {
                log.v("BCFragment.setupActionBar 2 " + actionBar.toString());
            }

            if (actionBarContentsID != null)
            {
                // Inflated with no parent, so the layout's own root layout attributes are dropped;
                // the centered Toolbar.LayoutParams below take their place.
                actionBarItem = activity.getLayoutInflater().inflate(actionBarContentsID, null);
                if (BCFragment.DEBUG_LIFETIME) {
                    log.v("BCFragment.setupActionBar 3");
                }

                if (actionBarItem != null)
                {
                    Toolbar.LayoutParams layout = new Toolbar.LayoutParams(Gravity.CENTER);
                    actionBar.setCustomView(actionBarItem, layout);
                    if (BCFragment.DEBUG_LIFETIME) {
                        log.v("BCFragment.setupActionBar 4");
                    }

                    if (text != null) {
                        if (BCFragment.DEBUG_LIFETIME) {
                            log.v("BCFragment.setupActionBar 5");
                        }
                        // The text goes in only if the view found by actionBarTitleID() is a
                        // TextView; otherwise it is silently skipped.
                        View title = actionBarItem.findViewById(actionBarTitleID());
                        if (title instanceof TextView) {
                            ((TextView) title).setText(text);
                        }
                    }
                }
            }

            // Rebuilds the options menu for the new bar contents.
            activity.invalidateOptionsMenu();
        }
        return actionBarItem;
    }

    protected int actionBarTitleID() {
        return 0;
    }


    /**
     * Sets up a search field in the custom action bar contents, with Up as given and no title. The
     * SearchView is found by searchViewID inside the inflated contents and linked to the
     * activity's searchable configuration.
     */
    public View setupActionBarSearch(CharSequence hintText, CharSequence initialQuery, int actionBarContentsID, int searchViewID, boolean enabledForUp, final IteratingSearchQueryListener.ChangeHandler handler)
    {
        View actionBarItem = null;

        final Activity activity = checkActivity();
        if (activity != null) {
            actionBarItem = setupActionBar(actionBarContentsID, null, enabledForUp);
            if (actionBarItem != null) {
                // customize content
                SearchManager searchManager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);
                final SearchView searchView = (SearchView)actionBarItem.findViewById(searchViewID);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

                // No full-screen extracted editor, and the keyboard's action key shows search.
                searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);

                // Starts expanded rather than as an icon.
                searchView.setIconified(false);
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    // Returning true when the query is empty tells the SearchView the close was
                    // handled, so it does not collapse to its icon.
                    public boolean onClose() {
                        String currentQuery = searchView.getQuery().toString();
                        if (currentQuery == null || currentQuery.length() == 0) {
                            return true;
                        }
                        return false;
                    }
                });

                if (hintText != null) {
                    searchView.setQueryHint(hintText);
                }
                if (initialQuery != null) {
                    // false sets the text without submitting it.
                    searchView.setQuery(initialQuery, false);
                }

                // Query text events go to IteratingSearchQueryListener, which wraps handler.
                searchView.setOnQueryTextListener(new IteratingSearchQueryListener(handler));
            }
        }

        return actionBarItem;
    }

    /**
     * Null when there is no activity, no action bar or no custom view set.
     */
    public View getActionBarCustomView() {
        BCActivity activity = checkActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                return actionBar.getCustomView();
            }
        }
        return null;
    }

    public void hideActionBar()
    {
        BCActivity activity = checkActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    public void showActionBar(int titleID)
    {
        BCActivity activity = checkActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.show();
                // A titleID of 0 clears any earlier title.
                if (titleID != 0) {
                    actionBar.setTitle(titleID);
                } else {
                    actionBar.setTitle(null);
                }
            }
        }
    }

    /**
     * In build types other than DEVELOPMENT, callers get null and must skip their work.
     */
    protected BCActivity checkActivity()
    {
        BCActivity activity = getBCActivity();
        if (activity == null) {
            if (Platform.getConfiguration().getBuildType() == Configuration.BuildType.DEVELOPMENT) {
                throw new IllegalStateException("Hiding action bar before attached to activity: " + getClass().getSimpleName());
            } else {
                log.w("BCFragment actionBar: no activity, not attached yet: ", getClass().getSimpleName());
                return null;
            }
        }
        return activity;
    }

    /**
     * Hides the keyboard using the focused view's window token, falling back to the fragment's
     * root view; does nothing without an activity or either view.
     */
    public void dismissKeyboard()
    {
        Activity activity = getActivity();
        if (activity != null) {
            View v = activity.getCurrentFocus();

            if (v == null) {
                v = getView();
            }

            if (v != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Uses the given fragment's focused view when there is one; otherwise it asks this fragment's
     * activity window to show the keyboard through its soft input mode.
     */
    public void showKeyboard(@Nullable BCFragment fragment)
    {
        if (null == fragment) return;
        BCActivity activity = fragment.getBCActivity();
        if (null == activity) return;
        View v = activity.getCurrentFocus();
        if (null != v) {
            showKeyboard(v);
        } else {
            getBCActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public void showKeyboard(@NonNull View v)
    {
        Activity activity = getActivity();
        if (activity != null) {
            // Focus is requested first because the input method shows for the focused view.
            v.requestFocus();

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        }
    }

    public enum ActionBarMode {
        SHOW, HIDE, DEFER_TO_PARENT
    }

    /**
     * Asymmetric: only the other fragment's keys are checked, so ours {a:1, b:2} against other
     * {a:1} is equal, while the reverse call fails on the missing b. A key mapped to null on both
     * sides counts as equal.
     */
    public boolean equalsFragment(BCFragment other) {
        // fragments are equal when both are of the same class and every key in the other's arguments has the same value in ours
        if ( other != null && other.getClass().equals(getClass()) ) {
            Bundle myArgs = getArguments();
            Bundle otherArgs = other.getArguments();

            // either both args are null or both are non null
            if (otherArgs == null && myArgs == null ) return true;
            if (otherArgs == null || myArgs == null ) return false;

            for (String key : otherArgs.keySet()) {
                if (!myArgs.containsKey(key)) return false;
                Object myValue = myArgs.get(key);
                Object otherValue = otherArgs.get(key);

                if ( (myValue == null && otherValue == null) || (myValue != null && otherValue != null && myValue.equals(otherValue)) ) continue;

                return false;
            }

            return true;
        }
        return false;
    }
}
