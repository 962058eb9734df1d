package app.input;

// When a GenerationCheck is run (on the UI thread) it determines if its
// task was superseded or not, and executes the task when it is valid.
public class GenerationCheck implements Runnable {

    public final GenerationTask owner;

    public GenerationCheck(GenerationTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A reschedule made after this check was posted raises the task's generation, so only the
        // latest scheduling runs the action.
        if (owner.generation == DelayedTask.getGeneration(owner.task)) {
            // if not superseded by a later reschedule
            DelayedTask.setFuture(owner.task, null);
            DelayedTask.getAction(owner.task).run();
        }
    }
}
