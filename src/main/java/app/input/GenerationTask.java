package app.input;

import com.mivevex.shared.platform.Platform;

// When a GenerationTask is executed, it enqueues a valid GenerationCheck on the UI
// thread.
public class GenerationTask implements Runnable {

    public final DelayedTask task;
    public final int generation;

    public GenerationTask(DelayedTask task, int generation) {
        this.task = task;
        this.generation = generation;
    }

    @Override
    public void run() {
        // This runs on the scheduler thread. The generation check and the action itself run on the
        // UI thread.
        Platform.getDispatcher().post(new GenerationCheck(this));
    }
}
