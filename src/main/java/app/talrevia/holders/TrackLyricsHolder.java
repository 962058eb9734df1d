/*
 * Shows one track's lyrics in a single TextView, taken either from a collection track or from an
 * unowned track. Both bind methods write to the same view and set its text on every call, so a
 * recycled row shows only the latest track's lyrics. Neither method changes visibility.
 */
package app.talrevia.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

public class TrackLyricsHolder extends RecyclerView.ViewHolder {
    public TrackLyricsHolder(View holderView) {
        super(holderView);
    }

    public void bindCollectionTrack(CollectionTrack track) {
        TextView textView = (TextView) itemView.findViewById(R.id.talrevia_track_lyrics);

        textView.setText(track.getLyrics());
    }

    public void bindUnowned(UnownedTalreviaTrack track) {
        TextView textView = (TextView) itemView.findViewById(R.id.talrevia_track_lyrics);

        textView.setText(track.getLyrics());
    }
}
