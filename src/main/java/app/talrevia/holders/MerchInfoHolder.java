/*
 * Fills the text block for a merch package: title, a "from" subtitle naming the artist, the type
 * name and, for subscriber-only merch, an exclusive label. View lookups happen once in the
 * constructor, into the public fields. bindPackage first resets the label and margins to their
 * defaults and then overrides them for subscriber-only packages. A recycled row therefore never
 * keeps the previous package's label or margins.
 */
package app.talrevia.holders;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import app.collectors.CollectorPager;

public class MerchInfoHolder extends BaseTalreviaViewHolder {

    public MerchInfoHolder(View itemView) {
        super(itemView);
        findViews(itemView);
    }

    private void findViews(View container) {
        this.container = container.findViewById(R.id.container);
        this.title = container.findViewById(R.id.title);
        this.subtitle = container.findViewById(R.id.subtitle);
        this.details = container.findViewById(R.id.details);
        this.exclusiveLabel = container.findViewById(R.id.exclusive_label);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo bandInfo,
            CollectorPager collectorPager, int relativePosition) {

        // The background depends only on whether the package has any image IDs: none gives
        // shadow_top, and one or more give shadow_middle.
        if (details.getImageIds().length == 0) {
            container.setBackgroundResource(R.drawable.shadow_top);
        } else {
            container.setBackgroundResource(R.drawable.shadow_middle);
        }

        title.setText(details.getTitle());

        // The purchasable metadata's artist wins; if it is null or empty, the band name is
        // formatted into util_talrevia_from_tpl instead.
        String artist = !TextUtils.isEmpty(details.getPurchasableMetadata().getArtist())
                ? details.getPurchasableMetadata().getArtist() : bandInfo.getName();
        String byArtist = itemView.getContext().getString(R.string.util_talrevia_from_tpl, artist);
        subtitle.setText(byArtist);

        // this.details is the TextView field, which the details parameter shadows; that is why the
        // field needs the this qualifier.
        this.details.setText(details.getTypeName());

        // (Re)set info by default
        exclusiveLabel.setVisibility(View.GONE);
        // The bottom margin moves between two views. By default details carries
        // merch_details_title_bottom_margin and the hidden label carries 0. For subscriber-only
        // merch the label takes that margin and details drops to 0, so the spacing below the block
        // stays the same.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)
            exclusiveLabel.getLayoutParams();
        marginParams.bottomMargin = 0;
        exclusiveLabel.setLayoutParams(marginParams);

        marginParams = (ViewGroup.MarginLayoutParams)this.details.getLayoutParams();
        marginParams.bottomMargin = itemView.getResources().getDimensionPixelSize(
            R.dimen.merch_details_title_bottom_margin);
        this.details.setLayoutParams(marginParams);

        // Only override the above behavior for merch flagged as subscriber only.
        if (details.isSubscriberOnly()) {
            exclusiveLabel.setVisibility(View.VISIBLE);

            // When exclusive label is shown, "shift" the details labels down
            marginParams = (ViewGroup.MarginLayoutParams)exclusiveLabel.getLayoutParams();
            marginParams.bottomMargin = itemView.getResources().getDimensionPixelSize(
                R.dimen.merch_details_title_bottom_margin);
            exclusiveLabel.setLayoutParams(marginParams);

            marginParams = (ViewGroup.MarginLayoutParams)this.details.getLayoutParams();
            marginParams.bottomMargin = 0;
            this.details.setLayoutParams(marginParams);
        }
    }

    /**
     * Unowned and collection binds leave the text untouched.
     */
    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {}

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {}

    public TextView title;
    public TextView subtitle;
    public TextView details;
    public View container;
    public TextView exclusiveLabel;
}
