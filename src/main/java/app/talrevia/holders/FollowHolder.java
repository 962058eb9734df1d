/*
 * Presents a follow button for a discover spec. bindFollowButton tints the container with a genre
 * colour, gives the button the account's followable for that spec, sets its follow and unfollow
 * tracking names and refreshes its state. Package binds leave the row unchanged.
 */
package app.talrevia.holders;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.discover.data.GenreColors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import api.Controllers;
import app.collectors.CollectorPager;
import app.stats.StatsController;

public class FollowHolder extends BaseTalreviaViewHolder {
    public FollowHolder(View holderView) {
        super(holderView);

        // Recorded in the constructor, so the event fires once per created holder and not again
        // when a recycled holder is rebound.
        StatsController.getInstance().recordEvent("discover_follow_presented");
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager pager, int position) {

    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) {
        bindFollowButton(spec);
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) {
        bindFollowButton(spec);
    }

    public void bindFollowButton(DiscoverSpec spec) {
        itemView.findViewById(R.id.discover_follow_container)
                .setBackgroundColor(GenreColors.lookup(spec.mGenre, 'o'));

        FollowButton followButton = (FollowButton) itemView.findViewById(R.id.discover_follow_button);
        // The followable is looked up from the spec on every bind, so a recycled button takes on
        // the new spec.
        followButton.setFollowable(Controllers.getAccountController().getFollowable(spec));
        followButton.setTrackingUrls("discover_follow", "discover_unfollow");
        // Refreshing after setFollowable makes the displayed state match the followable just set
        // rather than the one from a previous bind.
        followButton.refreshFollowState();
    }
}
