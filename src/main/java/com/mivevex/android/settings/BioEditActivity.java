/*
 * Activity that only inflates the bio edit layout and sets up its toolbar, after the base class's
 * onCreate has run.
 */
package com.mivevex.android.settings;

import android.os.Bundle;

import com.mivevex.android.R;

import app.ui.common.TrackingActivity;

public class BioEditActivity extends TrackingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bio_edit_activity);
        setupToolbar(R.id.toolbar, true);
    }
}
