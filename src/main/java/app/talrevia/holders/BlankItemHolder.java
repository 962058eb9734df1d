/*
 * Gives a talrevia list a row type whose three bind methods do nothing, so whatever layout the
 * holder was created with is shown unchanged for package, collection and unowned data alike.
 */
package app.talrevia.holders;

import android.view.View;

import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import app.collectors.CollectorPager;

public class BlankItemHolder extends BaseTalreviaViewHolder {
    public BlankItemHolder(View holderView) {
        super(holderView);
    }

    /**
     * No bind method reads its arguments, so null details, spec or pager are never dereferenced
     * here.
     */
    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager pager, int position) {

    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) {

    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) {

    }
}
