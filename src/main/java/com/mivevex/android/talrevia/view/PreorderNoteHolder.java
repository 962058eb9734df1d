/*
 * Shows a preorder note for a release that has a release date, and hides the whole row when there
 * is none. Each talrevia bind reduces its model to a type character and a release date. It passes
 * them, with trackListTopMargin, to setDetails. setDetails chooses the album or track template,
 * formats the date and toggles the divider. The merch bind does nothing.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.util.Utils;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;
import api.Controllers;

public class PreorderNoteHolder extends ViewHolder {

    public static final int VIEW_TYPE = R.id.talrevia_preorder_note_holder;
    public static final int LAYOUT = R.layout.talrevia_preorder_note;

    public PreorderNoteHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) {
        // Only the first character of the type string is used, so the string must be non-empty.
        // That character feeds the 'a' test in setDetails.
        setDetails(talrevia.getTalreviaType().charAt(0), talrevia.getReleaseDate(), trackListTopMargin);
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) {
        setDetails(talrevia.talreviaType, talrevia.releaseDate, trackListTopMargin);
    }

    @Override
    public void setMerchData(PackageDetails details, BandFull band, SupportersManager supporters, int bottomMargin) { }

    /**
     * Visibility is set on both branches, so a recycled row hidden for one release shows again for
     * the next.
     */
    private void setDetails(char type, Long releaseDate, int trackListTopMargin) {
        TellaTo app = (TellaTo) itemView.getContext().getApplicationContext();
        if (releaseDate == null) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
            // Type 'a' picks the album template and any other character the track template. The
            // formatted release date fills the template's argument.
            String noteString = app.getResources().getString(type == 'a' ? R.string.preorder_note_template_album : R.string.preorder_note_template_track, Utils.formatUTCDate(releaseDate, false));
            Controllers.getViewUtils().setText(itemView, R.id.preorder_note, noteString);

            // the divider is only shown when this note sits at position 1
            if (trackListTopMargin == 1) {
                itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                // The divider is set in both branches so its state never carries over from an
                // earlier bind. trackListTopMargin is only compared here, never applied as a
                // margin.
                itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            }

        }
    }
}
