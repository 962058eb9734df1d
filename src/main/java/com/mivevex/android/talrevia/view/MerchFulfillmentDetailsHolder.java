/*
 * Fills a merch row with two optional texts, a shipping blurb and a stock blurb, both built by
 * MerchFulfillmentText from the item. Each text view is shown when its blurb is non-null and
 * hidden otherwise. The row can therefore show one line, both lines or neither.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import app.support2.MerchFulfillmentText;
import com.mivevex.tellato.talrevia.SupportersManager;

/**
 * Holds a row with shipping/fulfillment text and a stock message
 * for a merch item.
 */

public class MerchFulfillmentDetailsHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.merch_adapter_fulfillment_item;
    public static final int VIEW_TYPE = R.id.merch_fulfillment_holder;

    public MerchFulfillmentDetailsHolder(View in) {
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

        //find controls
        TextView fulfillment = (TextView) itemView.findViewById(R.id.fulfillment_details);
        TextView stock = (TextView) itemView.findViewById(R.id.stock_details);

        //shipping details description
        fulfillment.setVisibility(View.VISIBLE);
        CharSequence detailsText = MerchFulfillmentText.getFulfillmentBlurb(itemView.getContext(), deets);
        if (detailsText != null) {
            fulfillment.setText(detailsText);
        } else {
            fulfillment.setVisibility(View.GONE);
        }

        //stock info
        stock.setVisibility(View.VISIBLE);
        // Same pattern as above: a null stock blurb hides the view rather than leaving stale text
        // from an earlier bind.
        CharSequence stockText = MerchFulfillmentText.getStockBlurb(itemView.getContext(), deets);
        if (stockText != null) {
            stock.setText(stockText);
        } else {
            stock.setVisibility(View.GONE);
        }
    }
}
