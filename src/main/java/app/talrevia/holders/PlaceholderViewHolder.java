package app.talrevia.holders;

import android.view.View;

import app.collectors.CollectorPager;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

/**
 * Row holder that binds nothing: all three bind methods are empty, so the row shows only what its
 * layout provides.
 */
public class PlaceholderViewHolder extends BaseTalreviaViewHolder {
    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Left empty on purpose, like the other binds in this class.
     */
    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position) { }

    @Override
    public void bindCollectionItem(CollectionItem details, DiscoverSpec spec, CollectorPager collectorFetcher, int position) { }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {

    }

}
