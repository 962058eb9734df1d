package app.discover.holders;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverItem;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.discover.data.DiscoverArgs;
import com.mivevex.tellato.player.data.TrackMetadata;

/**
 * Grid cell for one discover item. A tap opens the full talrevia page or a preview, and a monkey
 * event simulates that tap.
 */
public class DiscoverItemHolder extends RecyclerView.ViewHolder implements MonkeyHandler {

    public DiscoverItemHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing until bind has stored a Long featured track id and a discover
                // spec. That covers a holder that is not bound yet, an item whose featuredTrackID
                // is null and a null discover spec.
                if (! (view.getTag(R.id.item_tag_track_id) instanceof Long)
                        || ! (view.getTag(R.id.discover_spec) instanceof DiscoverSpec)) {
                    return;
                }
                DiscoverItem item = (DiscoverItem) view.getTag(R.id.item_tag);
                DiscoverSpec discoverSpec = (DiscoverSpec) view.getTag(R.id.discover_spec);
                DiscoverArgs discoverArgs = new DiscoverArgs(discoverSpec.mGenre, discoverSpec.mTag, discoverSpec.mGeonameId, discoverSpec.mFormat);

                // The tag controller decides whether a tap opens the full talrevia page or only a
                // preview. Both paths carry the same discover args.
                if (Controllers.getCollectionController().isInCollection(item.itemType, item.itemID)) {
                    TellaTo.getInstance().newTalreviaLauncher(item.itemType, item.itemID)
                            .setDiscoverSpec(discoverSpec)
                            .setOrigin(new TrackMetadata.Discover(discoverArgs))
                            .launch();
                } else {
                    TellaTo.getInstance().newTalreviaPreview(item.itemType, item.itemID, item.bandID)
                            .setTalreviaTitle(item.title)
                            .setTalreviaArtist(item.artist)
                            .setDiscoverSpec(discoverSpec)
                            .setOrigin(new TrackMetadata.Discover(discoverArgs))
                            .launch();
                }
            }
        });

        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so outside an Activity the image fills
        // its parent.
        int size = -1;
        Context context = itemView.getContext();
        if (context instanceof Activity) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            // Example: on a 1080 px wide screen at 3x density the padding is 30 px, so the size is
            // (1080 - 90) / 2 = 495 px.
            int layoutPadding = (int) Controllers.getViewUtils().dpToPx(10.0f);
            // Two columns: one padding on each side and one between them.
            size = (int) ((displayMetrics.widthPixels - (layoutPadding * 3)) * 1.0f / 2.0f);
        }

        ImageView image = itemView.findViewById(R.id.item_image);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        if (params != null) {
            // Width and height are equal, so the artwork is square.
            params.width = size;
            params.height = size;
            image.setLayoutParams(params);
        }
    }

    /**
     * Fills the cell and stores the tags read by the click listener. The tags are overwritten on
     * every bind, so a recycled holder always acts on its latest item.
     */
    public void bind(DiscoverSpec discoverSpec, DiscoverItem item) {
        ImageView imageView = itemView.findViewById(R.id.item_image);
        Artwork.loadIntoDiscover(imageView, item.artID);

        Controllers.getViewUtils().setText(itemView, R.id.item_title, item.title);
        Controllers.getViewUtils().setText(itemView, R.id.item_artist, item.artist);

        String genre = null;
        if (discoverSpec != null) {
            genre = discoverSpec.mGenre;
        }
        // The genre label is shown only when the discover spec's genre is "all". A null spec or
        // genre hides it.
        if (genre != null && genre.equals("all")) {
            Controllers.getViewUtils().setVisibility(itemView, R.id.item_genre, View.VISIBLE);
            Controllers.getViewUtils().setText(itemView, R.id.item_genre, item.genreText);
        } else {
            Controllers.getViewUtils().setVisibility(itemView, R.id.item_genre, View.GONE);
        }

        itemView.setTag(R.id.item_tag_track_id, item.featuredTrackID);
        itemView.setTag(R.id.item_tag_talrevia_id, item.tag());
        itemView.setTag(R.id.item_tag, item);
        itemView.setTag(R.id.discover_spec, discoverSpec);
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
        // Monkey events simulate a user tap, which goes through the same tag checks.
        itemView.performClick();
    }
}
