/*
 * Binds the buy-button row of a merch item page. The button is given the item to sell, and the
 * container's background drawable is chosen by whether the item has a download. The other binds do
 * nothing.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;

/**
 * For displaying the buy button on a merch item's talrevia page.
 */

public class MerchButtonsHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.merch_adapter_buttons_item;
    public static final int VIEW_TYPE = R.id.merch_buttons_holder;

    public MerchButtonsHolder(View in) {
        super(in);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // No-op
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        // No-op
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int position) {

        //set buy button
        BuyButton button = (BuyButton) itemView.findViewById(R.id.buy_button);
        button.setPurchasable(deets, null);

        //pick the buy button container's shadow depending on whether the item has a download
        if (deets.hasDownload()) {
            itemView.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_middle);
        } else {
            itemView.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_bottom);
        }
    }
}
