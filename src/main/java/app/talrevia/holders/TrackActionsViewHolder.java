package app.talrevia.holders;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.talrevia.access.TalreviaAlerts;
import com.mivevex.android.R;
import com.mivevex.android.talrevia.widget.DownloadButton;
import com.mivevex.tellato.player.cache.DownloadItem;

public class TrackActionsViewHolder extends RecyclerView.ViewHolder {
    public TrackActionsViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Update the appearance of the Download button, if the row has one.
     *
     * @param talreviaType Item type handed to the button.
     * @param trackDownload The download to attach to the button.
     * @param isDownloading When true, the button is shown as queued instead.
     */
    public void updateDownload(DownloadItem.ItemType talreviaType, DownloadItem trackDownload, boolean isDownloading) {
        // Null when the row's layout has no download button; then nothing is updated.
        DownloadButton btn = (DownloadButton) itemView.findViewById(R.id.download_button);
        if (btn != null) {
            // In the queued state the type and download are not passed to the button at all.
            if (isDownloading) {
                btn.showQueued();
            } else {
                btn.updateView(talreviaType, trackDownload);
            }
        }
    }

    /**
     * Update the icon for the Queue button.
     *
     * @param currentAction Current action to perform
     */
    public void updateQueue(TalreviaAlerts.QueueAction currentAction) {
        Button btn = (Button) itemView.findViewById(R.id.queue_button);
        if (btn != null) {
            // The icon goes in the top slot; 0 leaves the left, right and bottom slots without a
            // drawable.
            btn.setCompoundDrawablesWithIntrinsicBounds(0, TalreviaAlerts.getQueueTalreviaIcon(currentAction), 0, 0);
        }
    }

    /**
     * Set click listeners for the more, queue and download buttons. The long-click listener is not attached.
     */
    public void setListeners(View.OnClickListener trackInfoClickListener, View.OnClickListener queueClickListener,
                             View.OnClickListener downloadClickListener, View.OnLongClickListener downloadLongClickListener) {

        // Each button is looked up and null-checked on its own, so a layout missing any of them
        // still binds the rest.
        Button btn = (Button) itemView.findViewById(R.id.more_button);
        if (btn != null) {
            btn.setOnClickListener(trackInfoClickListener);
        }

        btn = (Button) itemView.findViewById(R.id.queue_button);
        if (btn != null) {
            btn.setOnClickListener(queueClickListener);
        }

        DownloadButton dlbtn = (DownloadButton) itemView.findViewById(R.id.download_button);
        if (dlbtn != null) {
            dlbtn.setOnClickListener(downloadClickListener);
        }
    }
}
