/*
 * Loads a band and one merch package named by intent extras, shows them in a fragment, and offers
 * a share menu item once both have loaded. onCreate finds the fragment and calls handleIntent.
 * handleIntent starts both fetches, puts the fragment into its loading state and waits for both
 * through one combined promise. On success it stores both values, rebuilds the options menu so the
 * share item appears, and hands the data to the fragment. On failure it shows a toast, finishes
 * the activity and logs the error.
 */
package com.mivevex.android.merch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;

import activity.BaseActivity;
import api.Controllers;
import app.collection.menu.MerchFragment;

public class MerchActivity extends BaseActivity {
    /**
     * Intent extra keys; a missing extra reads as -1 in handleIntent.
     */
    public static final String EXTRA_BAND_ID = "band_id";
    public static final String EXTRA_MERCH_ID = "merch_id";

    private MerchFragment mFragment;

    private MenuItem mShareItem;
    private PackageDetails mDeets;
    private BandFull mBand;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // mShareItem exists only after the details have loaded, so this branch runs only once
        // mDeets and mBand are set.
        if (item == mShareItem) {
            Controllers.getViewUtils().startShare(this, mDeets.getUrl(), getString(R.string.merch_share_description, mDeets.getTitle(), mBand.getName()), "share_talrevia");
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before loading, the menu has no share item; invalidateOptionsMenu in the success
        // listener makes this run again with mDeets set.
        if (mDeets != null) {
            mShareItem = menu.add(R.string.util_label_share);
            mShareItem.setIcon(R.drawable.ic_action_share);
            mShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.merch_activity);
        Controllers.getViewUtils().setupActionBarRes(this, R.layout.action_bar_text, R.string.merch_actionbar_title);
        // The fragment must already be in the layout, because handleIntent calls setLoading on it
        // straight away.
        mFragment = (MerchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        long bandId = intent.getLongExtra(EXTRA_BAND_ID, -1);
        // A missing id stays -1 and is passed to the fetchers unchanged.
        long merchId = intent.getLongExtra(EXTRA_MERCH_ID, -1);

        final Promise<BandFull> bandPromise = Controllers.getBandFollowController().fetchBand(bandId);
        final Promise<PackageDetails[]> detailsPromise = Controllers.getPackageDetailsFetcher().fetchPackages(bandId, new long[]{merchId});

        mFragment.setLoading(true);

        // The listeners fire once for both promises together, so both values can be read with
        // getValue inside them.
        Promise.AllPromise promises = new Promise.AllPromise(bandPromise, detailsPromise);
        promises.addSuccessListener(new Promise.MainThreadSuccessListener() {
            @Override
            public void onSuccessOnMainThread(Object data) {
                mBand = bandPromise.getValue();
                // Only one merch id was requested, so only the first array entry is taken.
                mDeets = detailsPromise.getValue()[0];

                invalidateOptionsMenu();
                mFragment.setLoading(false);
                mFragment.setDetails(mDeets, mBand);
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable err) {
                Toast.makeText(MerchActivity.this, R.string.merch_activity_load_error, Toast.LENGTH_LONG).show();
                finish();
                BCLog2.e(err, "Failure to load merch activity information:", message);
            }
        });
    }
}
