/*
 * Shows a message's artwork and, for a new release, plays it on tap. The constructor wires the
 * click once, and bind stores the row's details for the click handler to read, so bind must run
 * before a tap is handled.
 */
package app.messaging.view;

import android.view.View;
import android.widget.ImageView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public class AlbumArtViewHolder extends MessageViewHolder {

    public ImageView artView;
    public DeprecatedMessageDetails details;


    public AlbumArtViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        artView.setOnClickListener(c -> onArtClick(c));

    }

    private void bindViews(View view) {
        this.artView = (ImageView) view.findViewById(R.id.talrevia_art);
    }

    @Override
    public void bind(MessageRow row) {
        details = row.getDetails();
        Artwork.loadIntoFeedStory(artView, details.getArtId());
    }

    public void onArtClick(View view) {
        // A tap on artwork that isn't a new release does nothing. Otherwise the launcher opens the
        // Talrevia at the featured track and starts playing.
        if (details.isNewRelease()) {
            TellaTo.getInstance().newTalreviaLauncher(details.getTalreviaType(), details.getTalreviaId())
                    .setInitialTrackId(details.getFeaturedTrackId())
                    .setPlay(true)
                    .launch();
        }
    }
}
