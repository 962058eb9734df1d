// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here serves: schedules
// jobs in this process with a main-thread Handler. A job's service is started at the start of its window when
// its network constraint holds; a recurring job is run again at the end of each window until it is cancelled.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> scheduled = new HashMap<>();

    public FirebaseJobDispatcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public synchronized int schedule(final Job job) {
        cancel(job.getTag());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (constraintsHold(job)) {
                    context.startService(new Intent(context, job.getServiceClass())
                            .putExtra(JobService.EXTRA_TAG, job.getTag()));
                }
                synchronized (FirebaseJobDispatcher.this) {
                    if (job.isRecurring() && scheduled.get(job.getTag()) == this) {
                        handler.postDelayed(this, Math.max(1, job.getTrigger().windowEnd) * 1000L);
                    } else if (scheduled.get(job.getTag()) == this) {
                        scheduled.remove(job.getTag());
                    }
                }
            }
        };
        scheduled.put(job.getTag(), run);
        handler.postDelayed(run, job.getTrigger().windowStart * 1000L);
        return SCHEDULE_RESULT_SUCCESS;
    }

    public synchronized int cancel(String tag) {
        Runnable run = scheduled.remove(tag);
        if (run != null) {
            handler.removeCallbacks(run);
        }
        return CANCEL_RESULT_SUCCESS;
    }

    private boolean constraintsHold(Job job) {
        for (int constraint : job.getConstraints()) {
            if ((constraint & (Constraint.ON_ANY_NETWORK | Constraint.ON_UNMETERED_NETWORK)) != 0) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) return false;
                if ((constraint & Constraint.ON_UNMETERED_NETWORK) != 0 && cm.isActiveNetworkMetered()) return false;
            }
        }
        return true;
    }
}
