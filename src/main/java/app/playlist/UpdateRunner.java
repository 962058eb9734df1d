/*
 * Continues an update on the dispatcher by starting the next page with the task's controller and
 * callback.
 */
package app.playlist;

public class UpdateRunner implements Runnable {
    private final UpdateFetchTask mTask;

    public UpdateRunner(UpdateFetchTask updateFetchTask) {
        mTask = updateFetchTask;
    }

    @Override
    public void run() {
        PlaylistSyncController.startUpdateOf(mTask.controller, mTask.callback);
    }
}
