/*
 * Shows a pre-order note with the formatted release date, or hides the whole row when there is no
 * date. The unowned and collection binds both pass the item's type, release date in seconds and
 * relative position to bindPreorderNote, while package binds do nothing. The note text comes from
 * an album or a track template, and a divider is shown for one position only.
 */
package app.talrevia.holders;

import android.view.View;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import api.Controllers;
import app.collectors.CollectorPager;

public class PreorderHolder extends BaseTalreviaViewHolder {

    public PreorderHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo bandInfo,
            CollectorPager collectorPager, int relativePosition) {}

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {
        bindPreorderNote(unownedItem.getType(), unownedItem.getReleaseDate(), relativePosition);
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {
        bindPreorderNote(collectionItem.getTalreviaType(), collectionItem.getReleaseDateSeconds(),
                relativePosition);
    }

    // *******************************************************************************************
    // INTERNAL

    public final void bindPreorderNote(String type, Long releaseDateSeconds, int relativePosition) {
        TellaTo app = (TellaTo)itemView.getContext().getApplicationContext();

        // A null release date hides the row. The VISIBLE reset below matters because a recycled
        // row may have been hidden by an earlier bind.
        if (releaseDateSeconds == null) {
            itemView.setVisibility(View.GONE);
            return;
        }
        itemView.setVisibility(View.VISIBLE);

        // Type "a" selects the album template, and any other type string uses the track template;
        // type must be non-null here.
        int templateId = type.equals("a")
                ? R.string.preorder_note_template_album
                : R.string.preorder_note_template_track;
        String releaseDate = Utils.formatReleaseDate(releaseDateSeconds, false);
        String preorderNote = app.getResources().getString(templateId, releaseDate);

        Controllers.getViewUtils().setText(itemView, R.id.preorder_note, preorderNote);

        // The divider shows only when relativePosition is 1; every other position hides it.
        if (relativePosition == 1) {
            itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.divider).setVisibility(View.GONE);
        }
    }
}
