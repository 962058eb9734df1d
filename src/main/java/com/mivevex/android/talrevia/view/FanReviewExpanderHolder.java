/*
 * Binds the "show all fans" row. Whichever kind of data the row is bound with, its expansion
 * button gets a listener that tells the SupportersManager to show every supporter. The listener
 * holds the manager weakly, so a tap after the manager is gone does nothing.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;

import java.lang.ref.WeakReference;

/**
 * View Holder for "Show all [] Fans" in the fan reviews section.
 */
public class FanReviewExpanderHolder extends ViewHolder implements MonkeyableHolder {
    public static final int LAYOUT = R.layout.talrevia_collected_by_expander;
    public static final int VIEW_TYPE = R.id.talrevia_collected_by_expander;

    public FanReviewExpanderHolder(View in) {
        super(in);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // click listener
        View expandButton = itemView.findViewById(R.id.expansion_button);
        // Each bind replaces the listener with one for the manager passed in this time.
        expandButton.setOnClickListener(new ExpandListener(supportersManager));
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // click listener
        View expandButton = itemView.findViewById(R.id.expansion_button);
        expandButton.setOnClickListener(new ExpandListener(supportersManager));
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int position) {

        // click listener
        View expandButton = itemView.findViewById(R.id.expansion_button);
        expandButton.setOnClickListener(new ExpandListener(supportersManager));
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        // Test runs tap the same button a user would, going through whichever listener was last
        // bound.
        itemView.findViewById(R.id.expansion_button).performClick();
    }

    private static class ExpandListener implements View.OnClickListener {
        /**
         * Weak so that a listener left on the view does not by itself keep the manager alive.
         */
        private final WeakReference<SupportersManager>  mManager;

        public ExpandListener(SupportersManager supportersManager) {
            mManager = new WeakReference<>(supportersManager);
        }

        @Override
        public void onClick(View view) {
            SupportersManager supportersManager = mManager.get();
            // The reference is null once the manager has been collected, and the tap is then
            // ignored.
            if (supportersManager != null) {
                supportersManager.setShowAll(true);
            }
        }
    }

}
