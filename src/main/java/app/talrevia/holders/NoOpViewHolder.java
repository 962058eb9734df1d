/*
 * Row kind whose three binds are all empty, so the item view keeps exactly what its layout shows
 * when inflated and never reacts to the data passed in.
 */
package app.talrevia.holders;

import android.view.View;

import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import app.collectors.CollectorPager;

public class NoOpViewHolder extends BaseTalreviaViewHolder {
    public NoOpViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Every argument is ignored, so null values do no harm here.
     */
    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager fetcher, int position) {

    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager fetcher, int position) {

    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager fetcher, int position) {

    }
}
