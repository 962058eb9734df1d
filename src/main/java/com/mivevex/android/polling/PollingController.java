/*
 * Pauses and resumes the recurring new-counts polling job as the app moves between background and
 * foreground. The constructor registers the instance as a background/foreground listener, so the
 * two callbacks drive everything. Going to the background records the time, clears the foreground
 * flag and cancels the job. Coming to the foreground schedules the job again. If the app was away
 * for more than 5 seconds, it first runs one poll at once and schedules the job only after that
 * poll settles.
 */
package com.mivevex.android.polling;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.polling.data.NewCountsResponse;
import com.mivevex.shared.util.BCLog;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

public class PollingController implements PlayerApplication.BackgroundForegroundListener {

   private static final BCLog log = BCLog.DATA_LOG;

   /**
    * Static, so every instance shares it; 0 means the app has never gone to the background, and in
    * that case the immediate poll is skipped.
    */
   private static long wentToBackground;

   /**
    * Volatile so the poll completion callback reads the value most recently set by the two
    * listener methods.
    */
   private volatile boolean inForeground;

   public PollingController() {
      PlayerApplication.getInstance().registerBackgroundForegroundListener(this);
   }

   private void startPolling() {
      log.debug();

      // The tag must match the one cancelled in stopPolling; the job repeats within a 0–60 second
      // window, needs any network and does not survive a reboot.
      Job job = PlayerApplication.getInstance().jobDispatcher().newJobBuilder()
          .setTag("feedPollService.getNewCounts")
          .setService(PollingService.class)
          .setConstraints(Constraint.ON_ANY_NETWORK)
          .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
          .setRecurring(true)
          .setTrigger(Trigger.executionWindow(
              0,
              60))
          .build();

      PlayerApplication.getInstance().jobDispatcher().schedule(job);
   }

   private void stopPolling() {
      log.debug();
      PlayerApplication.getInstance().jobDispatcher().cancel("feedPollService.getNewCounts");
   }

   public Promise<NewCountsResponse> pollNow() {
      return PollingService.poll(PlayerApplication.getInstance());
   }

   @Override
   public void onApplicationWentToBackground(PlayerApplication app) {
      wentToBackground = System.currentTimeMillis();
      inForeground = false;
      stopPolling();
   }

   @Override
   public void onApplicationCameToForeground(PlayerApplication app) {
      inForeground = true;
      boolean callImmediately = false;
      // Example: backgrounded at t and foregrounded at t+6000 gives 6000 > 5000, so it polls now;
      // at t+3000 it only schedules the job.
      if ((wentToBackground != 0) && (System.currentTimeMillis() - wentToBackground) > 5000) {
         callImmediately = true;
      }

      if (callImmediately) {
         Promise<NewCountsResponse> newCounts = PollingService.poll(app);
         if (newCounts != null) {
            // The job is scheduled only after the immediate poll settles, whether it succeeds or
            // fails, and only if the app is still in the foreground.
            newCounts.addCompletionListener(new Promise.CompletionListener() {
               @Override
               public void onComplete() {
                  if (inForeground) {
                     startPolling();
                  }
               }
            });
         } else {
            // With no promise to wait on, the job is scheduled straight away.
            startPolling();
         }
      } else {
         startPolling();
      }
   }
}
