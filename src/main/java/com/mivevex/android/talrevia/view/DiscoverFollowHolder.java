/*
 * Shows a follow button for a discover selection, with a background coloured by genre, for limited
 * and owned binds; merch binds leave the view untouched.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.discover.util.GenreColors;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

public class DiscoverFollowHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.limited_talrevia_discover_follow;
    public static final int VIEW_TYPE = R.id.limited_talrevia_discover_follow_holder;

    public DiscoverFollowHolder(View itemView) {
        super(itemView);

        // The event is recorded once each time a holder is constructed, not on each bind.
        // Rebinding an existing holder to new data logs nothing more.
        Controllers.stats().recordEvent("discover_follow_presented");
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        setSpec(spec);
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        setSpec(spec);
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int size) {

    }

    /**
     * spec is dereferenced at once, so it must not be null. The background colour comes from
     * GenreColors.lookup on the spec's genre, and the button receives a followable that the
     * discover-follow controller builds from the spec.
     */
    public void setSpec(DiscoverSpec spec) {
        View followContainer = itemView.findViewById(R.id.discover_follow_container);
        followContainer.setBackgroundColor(GenreColors.lookup(spec.mGenre, 'o'));

        FollowButton followButton = (FollowButton)itemView.findViewById(R.id.discover_follow_button);

        followButton.setFollowable(Controllers.discoverFollow().getFollowableSpec(spec));
        // update is called last, after both the followable and the event names have been set on
        // the button.
        followButton.setEventNames("discover_follow", "discover_unfollow");
        followButton.update();
    }
}
