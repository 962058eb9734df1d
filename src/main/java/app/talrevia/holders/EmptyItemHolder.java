/*
 * Provides a row that binds nothing: it overrides all three bind methods of the base holder as
 * empty bodies. The row therefore shows whatever its inflated layout holds, and that content stays
 * the same across binds of any kind of data.
 */
package app.talrevia.holders;

import android.view.View;

import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import app.collectors.CollectorPager;

public class EmptyItemHolder extends BaseTalreviaViewHolder {

    public EmptyItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo bandInfo,
            CollectorPager collectorPager, int relativePosition) {}

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {}

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {}
}
