/*
 * Debounces a Runnable. Each reschedule cancels any pending future, increments generation and
 * schedules a GenerationTask after delayMillis on one scheduler shared by all instances. When it
 * fires, it posts a GenerationCheck to the platform dispatcher. That check runs action only if its
 * generation still matches, so only the last reschedule in a burst takes effect.
 */
package app.input;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

//
// DelayedTask provides a debounced delayed task - scheduling a job will trigger it after the timeout,
// unless the job gets superseded by a subsequent job.
//
public class DelayedTask {

    public final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final int delayMillis;
    public final Runnable action;
    public int generation = 0;
    public ScheduledFuture future;

    public DelayedTask(int delayMillis, Runnable action) {
        this.delayMillis = delayMillis;
        this.action = action;
    }

    public static int getGeneration(DelayedTask task) {
        return task.generation;
    }

    public static ScheduledFuture setFuture(DelayedTask task, ScheduledFuture future) {
        task.future = future;
        return future;
    }

    public static Runnable getAction(DelayedTask task) {
        return task.action;
    }

    public void reschedule() {
        if (future != null) {
            // If a superseded task still reaches the dispatcher, the generation comparison
            // discards it.
            future.cancel(true);
        }
        generation++;
        Runnable myTask = new GenerationTask(this, generation);
        future = scheduler.schedule(myTask, delayMillis, TimeUnit.MILLISECONDS);
    }
}
