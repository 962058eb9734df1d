/*
 * Fills a row describing a digital album or track that comes with a package purchase: art, title,
 * a "by" subtitle naming the artist, and a label saying whether it is a track or an album. Only
 * bindPackage changes anything; the unowned and collection binds leave the row as it is.
 */
package app.talrevia.holders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import app.collectors.CollectorPager;

/**
 * Shown for digital items included in purchase.
 */
public class DigitalItemHolder extends BaseTalreviaViewHolder {

    public DigitalItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo bandInfo,
            CollectorPager collectorPager, int relativePosition) {
        ImageView art = itemView.findViewById(R.id.art);
        TextView typeView = itemView.findViewById(R.id.digital_item_type);
        TextView title = itemView.findViewById(R.id.title);
        TextView subtitle = itemView.findViewById(R.id.subtitle);

        Artwork.loadIntoImageView(art, details.getAlbumArtId());
        title.setText(details.getAlbumTitle());

        // The album's own artist wins; a null or empty album artist falls back to the band name,
        // which is then formatted into the util_talrevia_by_tpl string.
        String artist = TextUtils.isEmpty(details.getAlbumArtist()) ? bandInfo.getName()
                : details.getAlbumArtist();
        String template = itemView.getContext().getString(R.string.util_talrevia_by_tpl, artist);
        subtitle.setText(template);

        // The label depends only on the download metadata's isTrack flag, so anything that is not
        // a track is labelled as an album.
        if (details.getDownloadMetaData().isTrack()) {
            typeView.setText(R.string.merch_includes_digital_track);
        } else {
            typeView.setText(R.string.merch_includes_digital_album);
        }
    }

    /**
     * Empty: this row binds nothing for unowned or collection items.
     */
    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {

    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec,
            CollectorPager collectorPager, int relativePosition) {

    }
}
