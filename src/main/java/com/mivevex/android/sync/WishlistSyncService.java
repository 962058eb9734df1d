/*
 * Schedules and runs a one-off wishlist sync through Firebase JobDispatcher. scheduleSync queues a
 * job that runs once any network is available and that does not survive a reboot. onStartJob hands
 * the sync to Promise.runAsync and returns true, so the job stays open until a promise listener
 * calls jobFinished. A sync error is logged, and the done event is sent either way.
 */
package com.mivevex.android.sync;

import android.content.Context;

import com.mivevex.android.TellaTo;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.wishlist.exception.WishlistSyncError;
import com.mivevex.shared.util.BCLog;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

import components.AppComponent;
import events.WishlistSyncDoneEvent;

import java.util.concurrent.Callable;

public class WishlistSyncService extends JobService {

    static void scheduleSync(Context context) {
        // The job uses a fixed tag and does not repeat; Trigger.NOW lets it start as soon as the
        // network constraint is met.
        Job job = TellaTo.getInstance().getJobDispatcher().newJobBuilder()
                .setTag("WishlistSyncService.SYNC")
                .setService(WishlistSyncService.class)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setRecurring(false)
                .setTrigger(Trigger.NOW)
                .build();
        TellaTo.getInstance().getJobDispatcher().schedule(job);
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        BCLog.DATA_LOG.debug("WishlistSyncService started.");
        Promise.runAsync(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    AppComponent.getWishlistController().getSyncer().sync();
                }
                catch (WishlistSyncError err) {
                    BCLog.DATA_LOG.error(err, "Error syncing wishlist.");
                }
                // This event is sent even after a WishlistSyncError, so observers learn that the
                // sync ended whether or not it worked.
                AppComponent.getWishlistController().getObservable().notifyObservers(new WishlistSyncDoneEvent());
                return null;
            }
        }).addSuccessListener(new Promise.SuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Passing false asks for no reschedule, and the failure listener does the same, so
                // each run ends the job exactly once.
                jobFinished(job, false);
            }
        }).addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String errorMessage, Throwable err) {
                jobFinished(job, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the dispatcher to retry the job if it is stopped before jobFinished
        // is called.
        return true;
    }
}
