package com.mivevex.shared.platform;

import android.support.annotation.WorkerThread;

/**
 * Concurrency abstraction for platforms.
 */
public interface Concurrency {

  /**
   * Indicate that we are beginning a task that should be allowed to complete before the
   * app is backgrounded.
   *
   * @param name Label for the task (for debugging purposes).
   * @param callback Callback to be called if task has not ended before timing out on system.
   * @return Identifier of the task; see {@link #endBackgroundTask(int)}.
   */
  int beginBackgroundTask(String name, ExpirationCallback callback);

  /**
   * Indicate that we are done with a task that we wanted to have execute in background.
   *
   * @param taskID Identifier from {@link #beginBackgroundTask(String, ExpirationCallback)}.
   */
  void endBackgroundTask(int taskID);

  /**
   * @return True if we are executing on the main thread, otherwise false.
   */
  boolean isMainThread();

  /**
   * Run a given runnable on UI thread ("main thread").
   *
   * @param runnable Task to execute on main thread.
   */
  @WorkerThread
  void runOnMainThread(Runnable runnable);

  /**
   * Callback for when a background task will be terminated by system.
   */
  interface ExpirationCallback {
    /**
     * Called when time allotted for background task is about to expire.
     *
     * @param taskID Identifier for background task about to be terminated.
     */
    void onBackgroundTaskExpiring(int taskID);
  }

}
