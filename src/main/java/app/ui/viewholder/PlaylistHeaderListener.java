/*
 * Receives clicks from the playlist header's play, edit, download and more controls.
 */
package app.ui.viewholder;

import android.view.View;

public interface PlaylistHeaderListener {

    void onPlayClick(View v);

    void onEditClick(View v);

    void onDownloadClick(View v);

    void onMoreClick(View v);
}
