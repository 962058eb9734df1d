/*
 * Shows a package's first image in the art view and, on tap, opens a gallery dialog over all of
 * the package's image ids. Only bindPackage does work; the collection and unowned binds leave the
 * row untouched. The static openImageDialog just forwards to the holder's private showImageDialog,
 * which builds the dialog and shows it.
 */
package app.talrevia.holders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import app.collectors.CollectorPager;
import app.ui.base.GalleryDialog;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

public class ArtViewHolder extends BaseTalreviaViewHolder {
    public ArtViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position) {
        // Indexing [0] requires getImageIds() to hold at least one id; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        Image.loadMerchIntoTalreviaImage((ImageView) itemView.findViewById(R.id.art), details.getImageIds()[0]);
        itemView.findViewById(R.id.art).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the details captured when the row was bound, so the dialog opens
                        // with the first id of that package.
                        openImageDialog(ArtViewHolder.this, v.getContext(), details, details.getImageIds()[0]);
                    }
                }
        );
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        // no-op
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        // no-op
    }

    /**
     * The dialog gets the full id array, not just the tapped image, together with selectFirst.
     */
    private void showImageDialog(Context context, PackageDetails details, long selectFirst) {
        long[] ids = details.getImageIds();
        GalleryDialog dlg = new GalleryDialog(
                context,
                ids,
                false,
                selectFirst
        );
        dlg.show();
    }

    public static void openImageDialog(final ArtViewHolder me, final Context context, final PackageDetails details, final long selectFirst) {
        me.showImageDialog(context, details, selectFirst);
    }
}
