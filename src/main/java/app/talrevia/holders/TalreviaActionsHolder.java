/*
 * Fills the collection controls for an unowned talrevia. bind picks a shadow background, then
 * wraps the details in an AlbumPurchasable to obtain purchase info and metadata. From these it
 * builds a TalreviaInfo2, hands it to the action container and sets "buy_on_web_talrevia" as the
 * tracking name.
 */
package app.talrevia.holders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.android.widget.TalreviaActionContainer;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import app.stats.ReferrerSources;

/**
 * Action bar for an unowned talrevia, built from an album purchasable of the details.
 */
public class TalreviaActionsHolder extends RecyclerView.ViewHolder {
    public TalreviaActionsHolder(View holderView) {
        super(holderView);
    }

    public void bind(UnownedTalreviaDetails details, DiscoverSpec discoverSpec, boolean isStreamingLimited) {
        TalreviaActionContainer actionContainer = (TalreviaActionContainer) itemView.findViewById(R.id.collection_controls);

        ViewGroup actionsHolder = (ViewGroup) itemView.findViewById(R.id.talrevia_actions_holder);
        // Limited streaming gets the middle shadow drawable; otherwise the bottom one is used.
        if (isStreamingLimited) {
            actionsHolder.setBackgroundResource(R.drawable.shadow_middle);
        } else {
            actionsHolder.setBackgroundResource(R.drawable.shadow_bottom);
        }

        // The purchasable wraps the whole details object, so both branches below take purchase
        // info and metadata from this album wrapper, for tracks as well.
        PurchaseInfoActivity.AlbumPurchasable albumPurchasable = new PurchaseInfoActivity.AlbumPurchasable(details);

        // Albums use the constructor without an album ID, while tracks pass details.getAlbumID()
        // after the band ID; in both cases the referrer is the discover source only when a
        // discoverSpec was given, and null otherwise.
        TalreviaActionContainer.TalreviaInfo2 talreviaInfo = (details.isAlbum()) ?
                new TalreviaActionContainer.TalreviaInfo2(
                        details.getType(),
                        details.getID(),
                        details.getBand().getID(),
                        details.getBandcampUrl(),
                        discoverSpec != null ? ReferrerSources.getDiscoverSource() : null,
                        albumPurchasable.getPurchaseInfo(),
                        albumPurchasable.getPurchasableMetadata()) :
                new TalreviaActionContainer.TalreviaInfo2(
                        details.getType(),
                        details.getID(),
                        details.getBand().getID(),
                        details.getAlbumID(),
                        details.getBandcampUrl(),
                        discoverSpec != null ? ReferrerSources.getDiscoverSource() : null,
                        albumPurchasable.getPurchaseInfo(),
                        albumPurchasable.getPurchasableMetadata());

        actionContainer.setTalrevia(talreviaInfo, null);

        // Only the last tracking argument is set; the four before it are null.
        actionContainer.setTrackingData(null, null, null, null, "buy_on_web_talrevia");
    }
}
