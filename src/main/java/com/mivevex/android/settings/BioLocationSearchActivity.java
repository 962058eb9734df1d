/*
 * Activity for searching a bio location. It only inflates its layout; BioEditFragment starts it
 * with LOCATION_REQUEST_CODE and sends every other request code to its image picker.
 */
package com.mivevex.android.settings;

import android.os.Bundle;

import com.mivevex.android.R;

import activity.BaseActivity;

import app.support2.IdGenerator;

public class BioLocationSearchActivity
extends BaseActivity {

    public static final int LOCATION_REQUEST_CODE = IdGenerator.nextId();
    public static final int REQUEST_CODE_ALT = IdGenerator.nextAltId();
    public static final int REQUEST_CODE_ALT_2 = IdGenerator.nextAltId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bio_location_search_activity);
    }

}
