/*
 * Holds the art row of the playlist editor: a 4:3 art view, a change-image button and a spinner.
 * bind chooses what the art shows from the upload flag and the playlist's image fields.
 */
package app.playlist.edit;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.widget.SmartArtView;
import com.mivevex.tellato.playlist.data.Playlist;

public class ArtViewHolder extends RecyclerView.ViewHolder {
    public final SmartArtView artView;
    public final Button changeImageButton;
    public final ProgressBar spinner;

    public ArtViewHolder(final View itemView) {
        super(itemView);

        artView = itemView.findViewById(R.id.art);
        artView.setFourThreeAspect();
        changeImageButton = itemView.findViewById(R.id.change_image_button);
        spinner = itemView.findViewById(R.id.spinny);
    }

    public void bind(final Playlist playlist, boolean uploadingImage, final View.OnClickListener changeImageListener) {
        if (uploadingImage) {
            // While an upload runs, the art is cleared and the spinner is shown, whatever image
            // the playlist has.
            artView.bindCustomImage(null);
            spinner.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the row does
            // not shift between the two states.
            spinner.setVisibility(View.INVISIBLE);
            // A user-set image takes precedence; the art ids of the tracks are used only when
            // there is none.
            if (playlist.getUserImageID() != null) {
                artView.bindCustomImage(playlist.getUserImageID());
            } else {
                artView.bindArtIds(playlist.getTrackArtIDs());
            }
        }

        // The listener is set again on every bind because holders are recycled.
        changeImageButton.setOnClickListener(changeImageListener);
    }
}
