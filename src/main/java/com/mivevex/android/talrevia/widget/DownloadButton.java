/*
 * Shows one download control whose top icon, label, progress bar and accessibility description
 * follow a DownloadItem. updateView maps the item to one of five looks: a null item gives the
 * download prompt, a stopped item with error ERROR or NONE gives the failure state, 100 percent
 * gives downloaded, 0 percent gives queued, and anything else gives a downloading label with track
 * counts. showQueued forces the queued look without an item. Every icon change goes through
 * updateIcon, and click listeners set on the layout are handed to the inner button.
 */
package com.mivevex.android.talrevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mivevex.android.R;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.tellato.player.cache.DownloadItem.DownloadError;
import com.mivevex.tellato.player.cache.DownloadItem.ItemType;

import androidx.core.content.ContextCompat;

public class DownloadButton extends LinearLayout {

    /**
     * These are the view's own states for picking an icon. They differ from
     * DownloadItem.DownloadState, which is why updateView names that one by its full package path.
     */
    public enum DownloadState {
        DOWNLOAD, DOWNLOADING, DOWNLOADED, ERROR;
    }

    public ProgressBar progressBar;
    public Button actionButton;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The per-track label is used only when there is more than one track and at least one is done.
     * For example, 3 of 10 gives the track-count string, while 0 of 10 or 1 of 1 falls back to the
     * plain downloading label.
     */
    public final String getProgressLabel(int completed, int total) {
        if (total != 1 && completed != 0) {
            return getContext().getString(R.string.label_downloading_tracks, completed, total);
        } else {
            return getContext().getString(R.string.label_downloading);
        }
    }

    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.download_button, this, true);

        actionButton = (Button) root.findViewById(R.id.button);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
    }

    public void updateView(ItemType itemType, DownloadItem item) {
        // Cleared first so that only a downloaded playlist ends up with the remove-download
        // description.
        actionButton.setContentDescription(null);
        if (item == null) {
            progressBar.setProgress(0);
            setImage(DownloadState.DOWNLOAD);
            actionButton.setText(getContext().getString(R.string.label_download));
        } else {
            // The fraction is scaled and truncated, so 0.456 becomes 45 and 0.999 becomes 99. Only
            // a fraction of 1.0 reaches the downloaded branch.
            int progress = (int) (item.getProgress() * 100.0);
            boolean failed = item.getState() == com.mivevex.tellato.player.cache.DownloadItem.DownloadState.STOPPED
                    && (item.getError() == DownloadError.ERROR ||
                    item.getError() == DownloadError.NONE);
            // The bar is hidden for failed and complete downloads and shown for queued and
            // in-progress ones.
            progressBar.setVisibility(failed || progress == 100 ? View.INVISIBLE : View.VISIBLE);
            progressBar.setProgress(progress);
            if (failed) {
                updateIcon(DownloadState.ERROR, item.getError());
                actionButton.setText(R.string.label_download_failed);
            } else if (progress == 100) {
                setImage(DownloadState.DOWNLOADED);
                actionButton.setText(R.string.label_downloaded);
                if (itemType.equals(ItemType.PLAYLIST)) {
                    actionButton.setContentDescription(getContext().getString(R.string.label_remove_download));
                }
            } else if (progress == 0) {
                setImage(DownloadState.DOWNLOADING);
                actionButton.setText(R.string.label_download_queued);
            } else {
                setImage(DownloadState.DOWNLOADING);
                actionButton.setText(getProgressLabel(item.getCompletedCount(), item.getTrackCount()));
            }
        }
    }

    public void showQueued() {
        actionButton.setContentDescription(null);
        progressBar.setProgress(0);
        setImage(DownloadState.DOWNLOADING);
        actionButton.setText(getContext().getString(R.string.label_download_queued));
    }

    private void setImage(DownloadState state) {
        updateIcon(state, null);
    }

    /**
     * The error only matters in the ERROR branch. setImage passes null because its callers here
     * pass DOWNLOAD, DOWNLOADING or DOWNLOADED. The drawable is placed above the button text at
     * its intrinsic size.
     */
    public final void updateIcon(DownloadState state, DownloadError error) {
        int image;
        switch (state) {
            case DOWNLOADED:
                image = R.drawable.ic_talrevia_downloaded;
                break;
            case DOWNLOADING:
                image = R.drawable.ic_talrevia_downloading;
                break;
            case DOWNLOAD:
                image = R.drawable.ic_talrevia_download;
                break;
            case ERROR:
            default:
                image = getStateIcon(error);
        }
        actionButton.setCompoundDrawablesWithIntrinsicBounds(
                null, ContextCompat.getDrawable(getContext(), image), null, null);
    }

    /**
     * ERROR and NONE both map to the error icon, which matches the failed test in updateView. Any
     * other error value shows the downloading icon.
     */
    public static int getStateIcon(DownloadError error) {
        switch (error) {
            case ERROR:
            case NONE:
                return R.drawable.ic_talrevia_download_error;
            default:
                return R.drawable.ic_talrevia_downloading;
        }
    }

    /**
     * Routes clicks to the inner button rather than registering them on the layout itself.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
