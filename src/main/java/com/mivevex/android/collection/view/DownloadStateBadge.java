/*
 * Shows the download state of one collection entry and keeps it current from AudioCache events.
 * bind stores the entry's key, id and type plus an optional alpha listener, then draws the current
 * cache entry. While the view is attached to a window it is registered as an observer of the
 * cache's events. Each event whose key matches is handled on the platform dispatcher: the badge
 * looks the entry up again and redraws from it.
 */
package com.mivevex.android.collection.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.DownloadItem;
import com.mivevex.shared.platform.Platform;

import app.sortmenu.DownloadProgressListener;
import events.DownloadItemEvent;

import java.util.Observable;
import java.util.Observer;

import util.StringUtils;

/**
 * Shows a talrevia's download state. It listens to AudioCache events only while attached to a
 * window.
 */
public class DownloadStateBadge extends FrameLayout implements Observer {
    /**
     * Starts empty, and onCacheEvent ignores every event until bind has set a non-empty key.
     */
    public String talreviaKey = "";
    public long talreviaId;
    public DownloadItem.ItemType talreviaType;
    public final View rootView;
    public final View downloadView;
    public final ImageView downloadIcon;
    public final ProgressBar progressBar;
    /**
     * Optional; when set, it receives the alpha that the current state calls for, 0.5 while the
     * item is in progress or failed and 1 when it is complete or absent.
     */
    public DownloadProgressListener progressListener;

    public DownloadStateBadge(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadStateBadge(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DownloadStateBadge(
            @NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        rootView = LayoutInflater.from(context).inflate(R.layout.download_state_badge, this);
        downloadView = rootView.findViewById(R.id.download);
        downloadIcon = rootView.findViewById(R.id.download_icon);
        progressBar = rootView.findViewById(R.id.progress);
    }

    public final void applyAlpha(float alpha) {
        if (progressListener == null) {
            return;
        }

        progressListener.onAlphaChanged(alpha);
    }

    /**
     * A null item means nothing is cached for this talrevia, so the whole download area is hidden
     * at full alpha.
     */
    private void setDownloadState(@Nullable DownloadItem item) {
        if (item == null) {
            applyAlpha(1f);
            downloadView.setVisibility(GONE);
            return;
        }

        downloadView.setVisibility(VISIBLE);

        // Progress is scaled from a fraction to a percentage and truncated, so 0.374 becomes 37.
        int progress = (int) (item.getProgress() * 100.0);
        switch (item.getState()) {
            case QUEUED:
            case DOWNLOADING:
                applyAlpha(.5f);
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(progress);
                downloadIcon.setImageDrawable(null);
                break;
            case COMPLETE:
                applyAlpha(1f);
                progressBar.setVisibility(INVISIBLE);
                progressBar.setProgress(100);
                downloadIcon.setImageResource(R.drawable.ic_talrevia_downloaded_small);
                break;
            // Every state other than queued, downloading or complete ends up here. Errors other
            // than NONE and ERROR keep the progress bar showing, while NONE or ERROR show the
            // error icon instead.
            default:
                applyAlpha(.5f);
                progressBar.setProgress(progress);

                DownloadItem.DownloadError error = item.getError();
                if (error != DownloadItem.DownloadError.NONE && error != DownloadItem.DownloadError.ERROR) {
                    progressBar.setVisibility(VISIBLE);
                    downloadIcon.setImageDrawable(null);
                } else {
                    progressBar.setVisibility(INVISIBLE);
                    downloadIcon.setImageResource(R.drawable.ic_talrevia_download_error);
                }

                break;
        }
    }

    public final void onCacheEvent(@NonNull final DownloadItemEvent event) {
        if (StringUtils.isEmpty(talreviaKey)) {
            // No key was defined, we are not listening for anything
            return;
        }

        // The event is handled later on the dispatcher, and the key is compared there against the
        // value of talreviaKey at that moment, so a badge rebound to another entry in between
        // drops the old event.
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                DownloadItemEvent.Type type = event.getType();

                if (!event.getKey().equals(getTalreviaKey(DownloadStateBadge.this))) {
                    return;
                }

                DownloadItem entry = null;
                // A removed item is passed on as null, which hides the badge; for other events the
                // entry is looked up again by the event's key.
                if (type != DownloadItemEvent.Type.REMOVED) {
                    entry = AudioCache.getInstance().getEntryByKey(event.getKey());
                }

                applyDownloadState(DownloadStateBadge.this, entry);
            }
        });
    }

    public static String getTalreviaKey(DownloadStateBadge badge) {
        return badge.talreviaKey;
    }

    public static void applyDownloadState(DownloadStateBadge badge, DownloadItem item) {
        badge.setDownloadState(item);
    }

    /**
     * Sets all identifying fields before the lookup, because the state shown and every later event
     * match use them.
     */
    public void bind(CollectionEntry entry, DownloadProgressListener listener) {
        talreviaKey = entry.getTalreviaKey();
        talreviaId = entry.getTalreviaID();
        talreviaType = DownloadItem.ItemType.fromString(entry.getTalreviaType());
        progressListener = listener;

        AudioCache.getInstance().findEntry(talreviaType, talreviaId);
        setDownloadState(AudioCache.getInstance().findEntry(talreviaType, talreviaId));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and deleting on detach keeps updates flowing only while the badge
        // is on screen. The state is refreshed here because events that arrived while it was
        // detached were missed.
        AudioCache.getInstance().getObservableEvents().registerObserver(this);
        setDownloadState(AudioCache.getInstance().findEntry(talreviaType, talreviaId));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AudioCache.getInstance().getObservableEvents().deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Arguments that are not DownloadItemEvent are ignored.
        if (arg instanceof DownloadItemEvent) {
            onCacheEvent((DownloadItemEvent) arg);
        }
    }
}
