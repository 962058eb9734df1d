/*
 * Turns its expansion button into a control that makes the collector pager show all entries. Each
 * of the three binds attaches a new ExpansionClickListener for the pager passed in, replacing the
 * previous one. onMonkeyEvent fires that listener by clicking the button.
 */
package app.talrevia.holders;

import android.view.View;

import app.collectors.CollectorPager;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import java.lang.ref.WeakReference;

public class ExpandableViewHolder extends BaseTalreviaViewHolder implements MonkeyHandler {
    public ExpandableViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position) {
        View expand = itemView.findViewById(R.id.expansion_button);
        expand.setOnClickListener(new ExpansionClickListener(collectorFetcher));
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        View expand = itemView.findViewById(R.id.expansion_button);
        expand.setOnClickListener(new ExpansionClickListener(collectorFetcher));
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        View expand = itemView.findViewById(R.id.expansion_button);
        expand.setOnClickListener(new ExpansionClickListener(collectorFetcher));
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        View expand = itemView.findViewById(R.id.expansion_button);
        // Has an effect only after one of the binds has attached a listener; before that the click
        // reaches no pager.
        expand.performClick();
    }

    public static class ExpansionClickListener implements View.OnClickListener {
        /**
         * Weak so the listener, held by the view, does not keep the pager reachable on its own.
         */
        public final WeakReference<CollectorPager> pagerRef;

        public ExpansionClickListener(CollectorPager pager) {
            this.pagerRef = new WeakReference<>(pager);
        }

        @Override
        public void onClick(View view) {
            CollectorPager pager = pagerRef.get();
            // If the pager has already been collected, the tap is ignored.
            if (pager == null) {
                return;
            }
            // Only ever sets true; nothing in this holder collapses the list again.
            pager.setShowAll(true);
        }
    }
}
