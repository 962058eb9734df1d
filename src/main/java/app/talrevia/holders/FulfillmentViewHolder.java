/*
 * Fills two text lines for a package, one with fulfillment details and one with stock details,
 * each taken from MerchFulfillmentText. A line whose blurb comes back null is hidden. The
 * collection and unowned binds do nothing.
 */
package app.talrevia.holders;

import android.view.View;
import android.widget.TextView;

import app.collectors.CollectorPager;
import app.support2.MerchFulfillmentText;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

public class FulfillmentViewHolder extends BaseTalreviaViewHolder {
    public FulfillmentViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position) {
        TextView fulfillmentDetails = (TextView) itemView.findViewById(R.id.fulfillment_details);
        TextView stockDetails = (TextView) itemView.findViewById(R.id.stock_details);

        // Reset to VISIBLE before the check because a recycled holder may have been bound to a
        // package whose blurb was null, which left this view GONE.
        fulfillmentDetails.setVisibility(View.VISIBLE);
        CharSequence fulfillmentBlurb = MerchFulfillmentText.getFulfillmentBlurb(itemView.getContext(), details);
        if (fulfillmentBlurb != null) {
            fulfillmentDetails.setText(fulfillmentBlurb);
        } else {
            fulfillmentDetails.setVisibility(View.GONE);
        }
        // Same reset-then-hide order as the fulfillment line, applied independently, so either
        // line can be hidden while the other shows.
        stockDetails.setVisibility(View.VISIBLE);
        CharSequence stockBlurb = MerchFulfillmentText.getStockBlurb(itemView.getContext(), details);
        if (stockBlurb != null) {
            stockDetails.setText(stockBlurb);
        } else {
            stockDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        // no-op
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        // no-op
    }
}
