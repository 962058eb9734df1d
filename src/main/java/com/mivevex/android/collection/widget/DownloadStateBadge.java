/*
 * Shows a download badge for one collection entry, driven by the AudioCache state for that entry.
 * bind() stores the entry's key, id and type and draws the current state. While attached to a
 * window, the badge observes the cache's observable; each CacheEvent whose key matches the bound
 * key is handled on the UI thread, either re-reading the state or clearing it on removal.
 * setDownloadState() picks the progress-bar visibility, the icon and an alpha value, and passes
 * the alpha to the bound AlphaListener so the containing widget can fade itself.
 */
package com.mivevex.android.collection.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadState;
import com.mivevex.shared.platform.Platform;

import alpha.AlphaListener;

import cacheevents.CacheEvent;

import java.util.Observable;
import java.util.Observer;

import util.StringUtils;

// Can be added to grid or list layouts to provide download state
//
public class DownloadStateBadge extends FrameLayout implements Observer {

    // model

    public long talreviaId;
    /**
     * Resolved from the entry's type string in bind(); with talreviaId it is the lookup key for the
     * AudioCache download state.
     */
    public DownloadState.TalreviaType talreviaType;

    /**
     * Receives the alpha chosen for each state; it is replaced on every bind(), and while it is
     * null the alpha is not reported anywhere.
     */
    public AlphaListener listener;

    // ui

    public final View contentView;
    public final View downloadView;
    public final ImageView downloadIcon;
    public final ProgressBar progressBar;

    // lifecycle

    public DownloadStateBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadStateBadge(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public DownloadStateBadge(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);

        // get layout items

        final LayoutInflater inflater = LayoutInflater.from(context);
        // With the badge as root, inflate attaches the layout to it and returns the badge itself,
        // so contentView is this view.
        contentView = inflater.inflate(R.layout.download_state_badge, this);
        downloadView = contentView.findViewById(R.id.download);
        downloadIcon = (ImageView) contentView.findViewById(R.id.download_icon);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress);
    }

    // UI

    // Update the badge's visibility and download icon according to the download state

    private void setDownloadState(DownloadState downloadState) {
        // A null state, which is also what a REMOVED event passes, hides the download view and
        // restores full alpha.
        if (downloadState == null) {
            setBadgeAlpha(1.0f);
            downloadView.setVisibility(View.GONE);
        } else {
            downloadView.setVisibility(View.VISIBLE);
            // Progress is scaled to a percentage and truncated by the int cast, so 0.425 becomes
            // 42.
            int progress = (int) (downloadState.getProgress() * 100.0);

            switch (downloadState.getState()) {
                case QUEUED:
                case DOWNLOADING:
                    // Queued and downloading entries are drawn at half alpha, with the bar showing
                    // progress and no icon.
                    setBadgeAlpha(0.5f);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                    downloadIcon.setImageDrawable(null);
                    break;
                case COMPLETE:
                    setBadgeAlpha(1.0f);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setProgress(100);
                    downloadIcon.setImageResource(R.drawable.ic_talrevia_downloaded);
                    break;
                default:
                    setBadgeAlpha(0.5f);
                    progressBar.setProgress(progress);
                    final DownloadState.DownloadStatus downloadStatus = downloadState.getStatus();
                    // Any other state shows the error icon when the status is NONE or ERROR;
                    // otherwise it shows the bar as for an active download.
                    if (downloadStatus == DownloadState.DownloadStatus.NONE || downloadStatus == DownloadState.DownloadStatus.ERROR) {
                        progressBar.setVisibility(View.INVISIBLE);
                        downloadIcon.setImageResource(R.drawable.ic_talrevia_download_error);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        downloadIcon.setImageDrawable(null);
                    }
                    break;
            }
        }
    }

    // Alpha for the containing widget

    public final void setBadgeAlpha(float alpha) {
        if (listener == null) {
           return;
        }
        listener.onAlphaChanged(alpha);
    }

    // download state changes

    public final void onDownloadEvent(CacheEvent event) {
        // An empty key, the value before bind(), matches no entry, so the event is dropped before
        // any work is posted.
        if (StringUtils.isEmpty(talreviaKey)) {
            return;
        }

        // update() runs on whichever thread notifies the observable, but views must change on the
        // UI thread, so the work is posted there.
        Platform.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CacheEvent.Action action = event.getAction();

                // talreviaKey is read when the runnable runs. If the badge is rebound in between,
                // events for the old key no longer apply.
                if (event.getTalreviaKey().equals(talreviaKey)) {
                    // A REMOVED action clears the badge; other actions fetch the fresh state for
                    // the event's key from the cache.
                    final DownloadState downloadState = action == CacheEvent.Action.REMOVED ?
                            null :
                            AudioCache.getInstance().getDownloadStateForKey(event.getTalreviaKey());
                    updateDownloadState(DownloadStateBadge.this, downloadState);
                }
            }
        });
    }

    //region Properties
    public String talreviaKey = "";

    public static void updateDownloadState(DownloadStateBadge instance, DownloadState downloadState) {
        instance.setDownloadState(downloadState);
    }

    public static String getTalreviaKey(DownloadStateBadge instance) {
        return instance.talreviaKey;
    }
    //endregion

    // binding

    public void bind(CollectionEntry entry, AlphaListener listener) {
        // Key, id and type are all set before the lookup below, since that lookup and later event
        // matching depend on them.
        talreviaKey = entry.getTalreviaKey();
        talreviaId = entry.getTalreviaID();
        talreviaType = DownloadState.TalreviaType.fromString(entry.getTalreviaType());
        this.listener = listener;
        AudioCache.getInstance().getDownloadState(talreviaType, talreviaId);
        setDownloadState(AudioCache.getInstance().getDownloadState(talreviaType, talreviaId));
    }

    // lifecycle

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events raised while the badge was detached were not seen, so the state is read again
        // right after registering.
        AudioCache.getInstance().getObservable().register(this);
        setDownloadState(AudioCache.getInstance().getDownloadState(talreviaType, talreviaId));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops event delivery once the badge leaves the window, so a detached badge is not
        // updated.
        AudioCache.getInstance().getObservable().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications carrying anything other than a CacheEvent are ignored.
        if (data instanceof CacheEvent) {
            onDownloadEvent((CacheEvent) data);
        }
    }

}
