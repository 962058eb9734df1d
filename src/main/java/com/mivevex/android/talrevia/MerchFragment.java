/*
 * Shows one merch package for a band in a RecyclerView. onStart reads the band and merch ids from
 * the arguments, starts both requests, and once both resolve on the main thread stores them and
 * installs a MerchRecyclerAdapter. If either fails, it shows a toast and goes back. The share menu
 * item acts only after both values are loaded, and each resume sets the toolbar and pads the app
 * bar for the status bar.
 */
package com.mivevex.android.talrevia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import com.google.android.material.appbar.AppBarLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.shared.BCActivity;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WindowUtils;
import com.mivevex.android.view.BCFragment;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

public class MerchFragment extends BCFragment {
    public static final String EXTRA_BAND_ID = "band_id";
    public static final String EXTRA_MERCH_ID = "merch_id";
    private static final BCLog log = BCLog.uiLog;
    private PackageDetails mDeets;
    private BandFull mBand;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.merch_fragment, container, false);

        RecyclerView rv = (RecyclerView) root.findViewById(R.id.merch_view);
        // Only the layout manager is set here. The adapter is installed later, in setDetails, once
        // the data arrives.
        rv.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Grab the data
        Bundle args = getArguments();
        // Both ids fall back to -1 when the argument is absent.
        long bandId = args.getLong(EXTRA_BAND_ID, -1);
        long merchId = args.getLong(EXTRA_MERCH_ID, -1);
        final Promise<BandFull> bandPromise = Controllers.bands().getBand(bandId);
        // Asks for a single id, so the resolved array is read at index 0 below.
        final Promise<PackageDetails[]> detailsPromise = Controllers.merch().getPackageDetails(bandId, new long[]{merchId});

        // Waits on both promises, so the done listener runs only when the band and the details are
        // both available.
        Promise.PromiseList pl = new Promise.PromiseList<>(bandPromise, detailsPromise);
        pl.done(new Promise.MainThreadDoneListener<Object>() {
            @Override
            public void onPromiseDoneMain(Object data) {
                mBand = bandPromise.getData();
                mDeets = detailsPromise.getData()[0];
                setDetails(mDeets, mBand);
            }
        }).error(new Promise.MainThreadErrorListener() {
            @Override
            public void onPromiseErrorMain(String message, Throwable err) {
                // A null activity means the fragment is no longer attached. In that case neither
                // the toast, the back navigation nor the log happens.
                BCActivity activity = getBCActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.merch_activity_load_error, Toast.LENGTH_LONG).show();
                    activity.onBackPressed();
                    log.e(err, "Failure to load merch activity information:", message);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        // Before both values are loaded, the share action falls through to the superclass handler.
        if (item.getItemId() == R.id.action_share && mBand != null && mDeets != null) {
            Controllers.views().showShareDialog(getContext(), mDeets.getUrl(), getString(R.string.merch_share_description, mDeets.getTitle(), mBand.getName()), null);
        } else {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBCActivity().setSupportActionBar((Toolbar) getView().findViewById(R.id.toolbar));
        applyStatusBarInsetsToAppBar();
    }

    public void setDetails(final PackageDetails deets, final BandFull band) {

        // With no view, nothing is shown. The fields were already set by the done listener.
        final View v = getView();
        if (v != null) {
            // Hide the progress spinner
            v.findViewById(R.id.progress).setVisibility(View.GONE);

            // Enables the menu only once data is present, so the share item appears after loading.
            setHasOptionsMenu(true);

            final RecyclerView rv = (RecyclerView) v.findViewById(R.id.merch_view);
            rv.setVisibility(View.VISIBLE);
            rv.setAdapter(new MerchRecyclerAdapter(getContext(), deets, band));
        }
    }

    private void applyStatusBarInsetsToAppBar() {
        final View view = getView();
        if (view != null) {
            AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
            // Replaces the top padding instead of adding to it, so repeated resumes do not make
            // the padding grow.
            int statusBarHeight = WindowUtils.getStatusBarHeight(getContext());
            appbar.setPadding(appbar.getPaddingLeft(), statusBarHeight, appbar.getPaddingRight(), appbar.getPaddingBottom());
        }
    }
}
