/*
 * Supplies SearchTagsBaseActivity with its layout resource and with the toolbar id as the initial
 * selection.
 */
package com.mivevex.android.view;

import com.mivevex.android.R;

import app.search4.SearchTagsBaseActivity;

/**
 * Hosts the tag and location search view
 */

public class SearchTagsActivity extends SearchTagsBaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.searchtags_activity;
    }

    @Override
    public Integer getInitialSelection() {
        return R.id.toolbar;
    }
}
