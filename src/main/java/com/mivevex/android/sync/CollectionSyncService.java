/*
 * Runs a collection sync on the IntentService worker thread, handling one intent at a time. The
 * "sync_type" extra chooses the work: 1 runs an initial sync as a foreground service with a
 * progress notification, 2 runs a resync, and any other value runs no sync. Results go out through
 * the collection controller's observable: a success or failure event for the sync type, then a
 * done event. A failed initial sync also posts a notification, and tapping it starts this service
 * again with type 1.
 */
package com.mivevex.android.sync;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mivevex.android.R;
import com.mivevex.tellato.collection.exception.CollectionSyncError;
import com.mivevex.shared.util.BCLog;

import components.AppComponent;
import events.CollectionInitialSyncEvent;
import events.CollectionInitialSyncFailedEvent;
import events.CollectionResyncEvent;
import events.CollectionResyncFailedEvent;
import events.CollectionSyncDoneEvent;

/**
 * Syncs the local collection from the remote one, either as an initial sync
 * or as a resync.
 */
public class CollectionSyncService extends IntentService {

    /**
     * IntentService needs a no-argument constructor, and the simple class name becomes the name of
     * its worker thread.
     */
    public CollectionSyncService() {
        super(CollectionSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once, before any notification or event is created.
        if (intent == null) {
            BCLog.DATA_LOG.debug("CollectionSyncService started with null intent.");
            return;
        }

        // sync types: 1 is an initial sync, 2 is a resync
        int syncType = intent.getIntExtra("sync_type", 0);

        // the notification shown while an initial sync runs.
        NotificationCompat.Builder initialNotification =
                new NotificationCompat.Builder(this)
                        .setProgress(1000, 1, true)
                        .setContentTitle(getString(R.string.collection_sync_initial_notification_title))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS);

        // the notification shown if an initial sync fails, retrying it when tapped
        Intent retryIntent = new Intent(this, CollectionSyncService.class);
        // Type 1 makes a tap on the failure notification run the initial sync again, through
        // PendingIntent.getService.
        retryIntent.putExtra("sync_type", 1);
        NotificationCompat.Builder failedNotification =
                new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.collection_sync_initial_failed_title))
                        .setContentText(getString(R.string.collection_sync_initial_failed_text))
                        .setContentIntent(PendingIntent.getService(this, 0, retryIntent, 0))
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification);

        // do the sync.
        long now = System.currentTimeMillis();
        try {
            if (syncType == 1) {
                // The foreground notification uses id 1. The failure notification is posted under
                // tag "retry" with id 2, so stopForeground in the finally block removes only the
                // progress notification.
                startForeground(1, initialNotification.build());
                AppComponent.getCollectionController().getSyncer().initialSync();
                AppComponent.getCollectionController().getObservable().notifyObservers(new CollectionInitialSyncEvent());
            }
            else if (syncType == 2) {
                AppComponent.getCollectionController().getSyncer().resync();
                AppComponent.getCollectionController().getObservable().notifyObservers(new CollectionResyncEvent());
            }
            // The elapsed time is printed in seconds; for example, 2500 ms logs 2.5.
            BCLog.DATA_LOG.info("Sync: complete after", (System.currentTimeMillis() - now) / 1000.0, "seconds.");
        }
        catch (CollectionSyncError err) {
            BCLog.DATA_LOG.debug(err, "Error syncing collection.");
            if (syncType == 1) {
                AppComponent.getCollectionController().getObservable().notifyObservers(new CollectionInitialSyncFailedEvent(err));
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify("retry", 2, failedNotification.build());
            } else if (syncType == 2) {
                AppComponent.getCollectionController().getObservable().notifyObservers(new CollectionResyncFailedEvent(err));
            }
            BCLog.DATA_LOG.info("Sync: failed after", (System.currentTimeMillis() - now) / 1000.0 , "seconds.");
        }
        finally {
            // This runs for every sync type, including resyncs that never called startForeground.
            stopForeground(true);
        }

        // The done event comes after the type-specific success or failure event, whether the sync
        // succeeded or threw CollectionSyncError.
        AppComponent.getCollectionController().getObservable().notifyObservers(new CollectionSyncDoneEvent());

    }

    /**
     * This starts the foreground initial-sync path.
     */
    static void startInitialSync(Context context) {
        Intent intent = new Intent(context, CollectionSyncService.class);
        intent.putExtra("sync_type", 1);
        context.startService(intent);
    }

    /**
     * This starts the resync path, which posts no notification.
     */
    static void startResync(Context context) {
        Intent intent = new Intent(context, CollectionSyncService.class);
        intent.putExtra("sync_type", 2);
        context.startService(intent);
    }

}
