/*
 * Fills the buy button row for a package: the button receives the package details, and the
 * container's shadow drawable depends on whether the package has a download. The collection and
 * unowned binds do nothing.
 */
package app.talrevia.holders;

import android.view.View;

import app.collectors.CollectorPager;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

public class BuyButtonViewHolder extends BaseTalreviaViewHolder {
    public BuyButtonViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position) {
        ((BuyButton) itemView.findViewById(R.id.buy_button)).setPurchasable(details, null);
        // Both branches set a drawable, shadow_middle when hasDownload() is true and shadow_bottom
        // otherwise, so a recycled row never keeps the previous package's shadow.
        if (details.hasDownload()) {
            itemView.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_middle);
        } else {
            itemView.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_bottom);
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
