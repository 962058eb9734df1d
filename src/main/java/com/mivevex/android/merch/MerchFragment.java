/*
 * Shows a merch package as a list once the fragment is resumed and its details have been supplied,
 * with a progress bar while loading. setDetails and onResume both call maybeStartup, so whichever
 * comes last builds the adapter. Pausing clears the active flag, so details that arrive while
 * paused wait until the next resume. setLoading swaps the progress bar and the list, and it needs
 * onCreateView to have run.
 */
package com.mivevex.android.merch;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mivevex.android.R;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.tralbuminfo.PackageDetails;
import com.mivevex.android.widget.ScrollingBackgroundListView;

public class MerchFragment extends Fragment {

    private ProgressBar mProgress;
    private ScrollingBackgroundListView mListView;
    private View mRootView;
    private boolean mActive;
    private PackageDetails mDeets;
    private BandFull mBand;

    @Override
    public void onPause() {
        super.onPause();
        mActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActive = true;
        maybeStartup();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.merch_fragment, container, false);

        mProgress = (ProgressBar) mRootView.findViewById(R.id.progress);
        mListView = (ScrollingBackgroundListView) mRootView.findViewById(R.id.list_view);

        return mRootView;
    }

    public void setLoading(boolean isLoading) {
        if (isLoading) {
            mProgress.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's layout space while the progress bar shows.
            mListView.setVisibility(View.INVISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    public void setDetails(PackageDetails deets, BandFull band) {
        mDeets = deets;
        mBand = band;
        maybeStartup();
    }

    private void maybeStartup() {
        // Needs both conditions, so calls made while paused or before the details arrive do
        // nothing.
        if (mActive && mDeets != null) {
            // A new adapter is built on each qualifying call, including every resume after the
            // details are set. The list itself serves as the scroller handed to the horizontal
            // rows.
            MerchAdapter adapter = new MerchAdapter(getActivity(), mListView, mDeets, mBand);
            mListView.setAdapter(adapter);
        }
    }
}
