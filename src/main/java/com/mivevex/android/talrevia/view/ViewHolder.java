/*
 * Declares the three binders every talrevia page row must provide: one for limited info, one for
 * owned deets and one for merch package details. The two talrevia binders receive a viewStates
 * array and the row index, which track rows use to pick their item and keep per-row display state
 * across rebinding. The merch binder receives the band instead.
 */
package com.mivevex.android.talrevia.view;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;

/**
 * Base for talrevia page rows. Every subclass implements all three binders and leaves the unused
 * ones empty.
 */
abstract public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    abstract public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager manager,
                                               boolean[] viewStates, int index, int viewType);
    abstract public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager manager,
                                             boolean[] viewStates, int index, int viewType);
    abstract public void setMerchData(PackageDetails deets, BandFull band, SupportersManager manager, int viewType);
}
