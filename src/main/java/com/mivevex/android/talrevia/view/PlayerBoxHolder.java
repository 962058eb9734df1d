package com.mivevex.android.talrevia.view;

import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.talrevia.widget.LimitedTalreviaPlayerView;
import com.mivevex.tellato.talrevia.SupportersManager;

import java.util.ArrayList;

/**
 * Wraps a LimitedTalreviaPlayerView for limited talrevia data. The owned and merch binds do nothing.
 */
public class PlayerBoxHolder extends ViewHolder implements MonkeyableHolder {

    public static final int VIEW_TYPE = R.id.limited_talrevia_player_box_holder;
    public static final int LAYOUT = R.layout.limited_talrevia_player_view_item;

    public PlayerBoxHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) {
        // The item view itself must be the LimitedTalreviaPlayerView, not a parent of it, or this
        // cast throws.
        LimitedTalreviaPlayerView playerView = ((LimitedTalreviaPlayerView) itemView);
        playerView.setTalreviaInfo(talrevia, spec);
        // A null spec selects the limited_talrevia wishlist and buy events, and a spec selects the
        // discover ones. The play event is the same either way.
        if (spec == null) {
            playerView.setClickEvents("limited_talrevia_wishlist", "limited_talrevia_buy", "limited_talrevia_play");
        } else {
            playerView.setClickEvents("discover_wishlist", "discover_buy", "limited_talrevia_play");
        }
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) { }

    @Override
    public void setMerchData(PackageDetails details, BandFull band, SupportersManager supporters, int bottomMargin) { }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        // Every id must exist in the layout, since each found view is dereferenced without a null
        // check.
        int[] ids = new int[]{R.id.playerview_playpause, R.id.playerview_prev, R.id.playerview_next, R.id.playerview_seek_back_15, R.id.playerview_seek_forward_15, R.id.playerview_rate_cycler};
        ArrayList<View> clickables = new ArrayList<View>();
        for (int id : ids) {
            View v = itemView.findViewById(id);
            if (v.getVisibility() == View.VISIBLE && v.isEnabled()) {
                clickables.add(v);
            }
        }
        // When no control is visible and enabled, the monkey step does nothing.
        if (!clickables.isEmpty()) {
            clickables.get(monkey.random(clickables.size())).performClick();
        }
    }
}
