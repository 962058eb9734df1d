/*
 * Binds one fan collection item to a row: a title, an artist line, and a TalreviaActionContainer
 * fed with purchase and purchasable data built from the item. The listen-now button launches the
 * item's talrevia page, and monkey events go to the action controls only while they are visible.
 */
package app.fan.collection;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.widget.TalreviaActionContainer;
import com.mivevex.tellato.fan.data.FanCollectionItem;
import com.mivevex.tellato.player.data.TrackMetadata;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

/**
 * A collection row with talrevia action controls. Subscription controls are always hidden here.
 */
public class FanCollectionItemHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
    private final View background;
    private final TextView titleView;
    private final TextView artistView;
    private final TalreviaActionContainer controls;
    private final View subscriptionControls;
    private final View listenNowView;

    public FanCollectionItemHolder(View itemView) {
        super(itemView);
        background = itemView.findViewById(R.id.background);
        titleView = itemView.findViewById(R.id.title);
        artistView = itemView.findViewById(R.id.artist);
        controls = itemView.findViewById(R.id.collection_controls);
        subscriptionControls = itemView.findViewById(R.id.subscription_controls);
        listenNowView = itemView.findViewById(R.id.listen_now_button);
    }

    /**
     * Rebinds every view from item each time, so a recycled row keeps nothing of its previous
     * item; referringSource passes straight through to the action controls.
     */
    public void bind(final FanCollectionItem item, final TrackMetadata fanTrackMetadata, String referringSource) {
        Context context = itemView.getContext();
        titleView.setText(item.getTitle());
        // Albums, and tracks missing an album ID or album title, use the "by band" template; a
        // track with both gets the "from album by band" template.
        if (item.isAlbum() || item.getAlbumID() == null || item.getAlbumTitle() == null) {
            artistView.setText(context.getString(R.string.util_talrevia_by_tpl, item.getBandName()));
        } else {
            artistView.setText(context.getString(R.string.util_talrevia_from_by_tpl, item.getAlbumTitle(), item.getBandName()));
        }

        PurchaseInfo purchaseInfo = new PurchaseInfo(item.getCurrency(), item.isSetPrice(), item.getPrice(), item.requireEmail(), item.hasDigitalDownload());
        // A missing art ID becomes an empty art array rather than a one-element one, and a missing
        // label ID becomes 0, so neither null reaches the metadata constructor.
        PurchasableMetaData purchasable = new PurchasableMetaData(item.getTalreviaType(), item.getTalreviaID(), item.getTitle(), item.getBandID(), item.getBandName(),
                item.getArtID() == null ? new long[0] : new long[] { item.getArtID() }, true,
                item.isPurchasable(), item.isPreorder(), item.getLabelID() == null ? 0 : item.getLabelID(), item.getLabeLName(),
                item.getUrl(), item.getMerchIDs());
        TalreviaActionContainer.TalreviaInfo2 talreviaInfo = new TalreviaActionContainer.TalreviaInfo2(item.getTalreviaType(), item.getTalreviaID(),
                item.getBandID(), item.getUrl(), referringSource, purchaseInfo, purchasable);
        controls.setTalrevia(talreviaInfo, fanTrackMetadata);
        // The tracking strings are constants, so every row reports the same names regardless of
        // the item.
        controls.setTrackingData("fan_collection_wishlist", "share_talrevia", null, null, "buy_on_web_fan_profile");
        controls.setAlwaysShowViewAlbumButton(true);

        // Opens the item's talrevia page.
        listenNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TellaTo.getInstance().newTalreviaLauncher(item.getTalreviaType(), item.getTalreviaID()).launch();
            }
        });

        controls.setVisibility(View.VISIBLE);
        subscriptionControls.setVisibility(View.GONE);
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
        // controls comes from findViewById and may be null if the layout lacks it; a hidden
        // controls container is skipped too, so monkey events never act on invisible buttons.
        if (controls == null || controls.getVisibility() == View.GONE) {
            return;
        }
        controls.onMonkeyEvent(monkeyMode);
    }
}
