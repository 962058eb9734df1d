/*
 * Hosts the discover screen in a portrait-only activity that wraps a single DiscoverFragment. On
 * first creation it builds the fragment from the launching intent's extras. On re-creation it
 * instead rebuilds a VIEW intent holding the spec key that onSaveInstanceState wrote under the
 * same bundle key. The fragment reference arrives through onAttachFragment and receives action bar
 * taps, view clicks and activity results. Whether the launch intent named a tag or a geoname
 * decides if fade transitions play on entry and on back.
 */
package com.mivevex.android.discover;

import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import api.Controllers;
import app.discover.DiscoverFragment;
import app.ui.common.TrackingActivity;
import com.mivevex.android.R;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.ViewUtils;

public class DiscoverActivity extends TrackingActivity {

    /**
     * Set only by onAttachFragment, so it is null until the fragment attaches; every use checks
     * for null first.
     */
    DiscoverFragment fragment;
    /**
     * True when the launch intent did not name a tag or geoname; the fade is then applied both
     * when opening and when leaving through back.
     */
    private boolean mUsingFadeAnimations;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // we don't support landscape

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (BCLog.on()) {
            BCLog.d("DiscoverActivity created");
        }
        // get any fragment data
        if (savedInstanceState != null) {
            String discoverSpecKey = savedInstanceState.getString("discover_spec_key");
            if (discoverSpecKey != null && !discoverSpecKey.isEmpty()) {
                BCLog2.d("DiscoverActivity recovering spec key ", discoverSpecKey);
                // we have a discover re-creating. make sure we remember its spec key from previous
                // run:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The replacement intent carries only specKey, so applyIntent finds no tag or
                // geoname in it and the re-created screen uses fade animations.
                intent.putExtra("specKey", discoverSpecKey);
                setIntent(intent);
            }
        }

        startTrackingReferrer("aadisc");

        mUsingFadeAnimations = !applyIntent(getIntent());

        if (mUsingFadeAnimations) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        setContentView(R.layout.discover_activity);
        // Only on first creation: after re-creation the fragment manager restores the previous
        // fragment with its state, which a replace here would discard.
        if (savedInstanceState == null) {
            DiscoverFragment discover = new DiscoverFragment();
            discover.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.discover_fragment, discover).commit();
        }

        ViewUtils app = Controllers.getViewUtils();
        View actionBar = app.setupActionBarRes(this, R.layout.action_bar_dropdown,
                R.string.action_bar_discover);
        app.setVisibility(actionBar, R.id.action_bar_expander, View.GONE);
        // Tapping anywhere on the custom action bar scrolls the fragment's content back to the
        // top.
        actionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    fragment.scrollToTop();
                }
            }
        });

        // prevent overdraw
        getWindow().setBackgroundDrawable(null);

    }

    /**
     * Returns true only for an ACTION_VIEW intent with a non-empty tagNormName, or failing that a
     * non-empty geonameNormName; a null intent or any other action gives false.
     */
    private boolean applyIntent(Intent intent) {

        // a VIEW intent naming a tag or a geoname is valid; when it is,
        // the fade animations are skipped

        boolean isGood = false;

        if (intent == null) {
            BCLog2.d("DiscoverFragment: no intent from parent activity");
        } else if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            BCLog2.d("DiscoverFragment: intent from parent activity is not a VIEW intent");

        } else {

            String tagNormName = intent.getStringExtra("tagNormName");

            if (!TextUtils.isEmpty(tagNormName)) {
                isGood = true;
            } else if (!TextUtils.isEmpty(intent.getStringExtra("geonameNormName"))) {
                isGood = true;
            }
        }

        return isGood;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof DiscoverFragment) {
            this.fragment = (DiscoverFragment) fragment;
        }
    }

    /**
     * Hands the clicked view to the fragment; clicks that arrive before the fragment attaches are
     * dropped.
     */
    public void onClick(View v) {
        if (fragment != null) {
            fragment.onClick(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume so the soft keyboard stays hidden when returning to this
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is overridden after super.onBackPressed has finished the activity, so the
        // fade applies to the exit.
        if (mUsingFadeAnimations) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // make it so the fragment can come back if we're closed.

        if (fragment != null) {
            // A null spec key saves nothing, so on re-creation onCreate keeps the original intent.
            String specKey = fragment.getSpecKey();
            if (specKey != null) {
                BCLog2.d("DiscoverActivity saving spec key ", specKey);
                outState.putString("discover_spec_key", specKey);
            }
        }
    }


    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        BCLog.d("discover activity result: " + request + " " + result + " " + intent);
        // Results go to the fragment instead of the superclass whenever the fragment is attached.
        if (fragment != null) {
            fragment.onActivityResult(request, result, intent);
        } else {
            super.onActivityResult(request, result, intent);
        }
    }
}
