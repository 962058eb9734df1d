package com.mivevex.shared.util;

import android.os.AsyncTask;
import android.support.annotation.WorkerThread;

/**
 * Async task that returns an exception via throwable if one occurs in the task,
 * so that it can be handled by onPostExecute.
 */

public abstract class CatchingAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

  /**
   * Any exceptions that occurred during the background operation, available in onPostExecute
   */
  protected volatile Throwable mThrowable;

  /**
   * Override me if you just want to catch the throwable
   *
   * @throws Exception - caller should grab this and check it in super.onPostExecute
   */
  @WorkerThread
  protected abstract Result doInBackground() throws Exception;

  /**
   * Stash any throwable here, return null - you really should override onPostExecute to check mThrowable!
   */
  @Override
  protected final Result doInBackground(/*not used*/Void... dummy) {
    // Catches Throwable, not just Exception, so errors are stashed too and the task never throws
    // out of the background thread.
    try {
      return doInBackground();
    } catch (Throwable e) {
      mThrowable = e;
    }
    // Null here means failure; a subclass may also return null on success, so onPostExecute must
    // check mThrowable to tell them apart.
    return null;
  }

}
