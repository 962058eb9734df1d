package app.talrevia.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.collectors.CollectorPager;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

/**
 * Common base for the rows of a talrevia screen. Every row kind must implement all three binds; a
 * kind that has nothing to show for one of them leaves it empty.
 */
public abstract class BaseTalreviaViewHolder extends RecyclerView.ViewHolder {
    public BaseTalreviaViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The position is the row's index, which some holders use to look up a collector in
     * collectorFetcher.
     */
    public abstract void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position);
    public abstract void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager collectorFetcher, int position);
    public abstract void bindUnowned(UnownedTalreviaDetails item, DiscoverSpec spec, CollectorPager collectorFetcher, int position);
}
