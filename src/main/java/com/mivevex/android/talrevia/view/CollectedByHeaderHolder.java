/*
 * Header row whose content comes entirely from its inflated layout. All three bind methods are
 * empty, so binding limited, owned or merch data leaves the view exactly as inflated.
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

public class CollectedByHeaderHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.talrevia_collected_by_header;
    /**
     * Both constants are resource ids taken from R. Nothing in this class reads them, and no bind
     * method changes any view they refer to.
     */
    public static final int VIEW_TYPE = R.id.talrevia_collected_by_header;

    public CollectedByHeaderHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {

    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {

    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int size) {

    }
}
