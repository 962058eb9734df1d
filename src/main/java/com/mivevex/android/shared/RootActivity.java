package com.mivevex.android.shared;

import androidx.fragment.app.FragmentManager;

/**
 * Implemented by the root activity. This provides access to the fragment manager and to
 * switch events.
 */
public interface RootActivity {

    /**
     * Remove the fragment from the fragment manager.
     *
     * @param fragment The fragment being forgotten.
     */
    void forgetFragment(BCFragment fragment);

    /**
     * Fetch the FragmentManager for this activity.
     *
     * @return A FragmentManager of any kind.
     */
    FragmentManager getSupportFragmentManager();

    /**
     * Notify this Activity that the user selected a new backstack.
     *
     * @param stackId The ID of the stack that was selected.
     */
    void stackSelected(int stackId);

    /**
     * One of the fragments in a backstack was resumed.
     *
     * @param fragment The thing that was selected.
     */
    void fragmentSelected(BCFragment fragment);


    /**
     * The user selected the currently selected menu item a second time.
     *
     * @param fragment The thing that was re-resumed.
     */
    void fragmentReselected(BCFragment fragment);
}
