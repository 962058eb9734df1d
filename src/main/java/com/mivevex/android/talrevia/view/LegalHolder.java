/*
 * Shows a fixed legal row at the end of the list. Its content comes entirely from the inflated
 * layout, so every bind method leaves the row untouched.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;

/*
 * A view holder for displaying legal stuff at the end of the list.
 */
public class LegalHolder extends ViewHolder {

    public static final int LAYOUT = R.layout.legal_holder;
    public static final int VIEW_TYPE = R.id.limited_talrevia_legal_holder;

    public LegalHolder(View in) {
        super(in);
    }

    /**
     * Nothing in this row depends on the item, the position or the supporters, so rebinding a
     * reused holder needs no reset.
     */
    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // No-op.
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // No-op.
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int position) {
        // No-op
    }
}
