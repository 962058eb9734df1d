/*
 * Delays a callback until trigger calls stop for mDelayMilliseconds, 500 by default. Each trigger
 * cancels the pending future and schedules a new one on a single executor shared by every
 * instance; when it fires, it posts to the platform dispatcher, which runs the callback.
 * mTriggerCount is a generation counter shared by trigger, cancel and the posted runnable, because
 * cancelling a future that has already fired cannot stop it.
 */
package com.mivevex.shared.ui;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.platform.Platform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@MainThread
public class Debouncer {
  private static final int DEFAULT_DELAY_MS = 500;
  private static final ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor();

  @NonNull private final Runnable mCallback;
  private final int mDelayMilliseconds;
  @Nullable private ScheduledFuture mScheduledFuture;
  private int mTriggerCount = 0;

  public Debouncer(@NonNull Runnable callback) {
    this(DEFAULT_DELAY_MS, callback);
  }

  public Debouncer(int delayMilliseconds, @NonNull Runnable callback) {
    mDelayMilliseconds = delayMilliseconds;
    mCallback = callback;
  }

  public void trigger() {
    if (mScheduledFuture != null) {
      mScheduledFuture.cancel(true);
    }

    final int thisTriggerCount = ++mTriggerCount;
    Runnable mainThreadCallback = new Runnable() {
      @Override
      public void run() {
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {
            // A later trigger or cancel has bumped the count, so this post is stale and is
            // dropped. For example, the first trigger sets count 1 and its post is queued; a
            // second trigger sets count 2; the first post then sees 1 != 2 and does nothing.
            if (thisTriggerCount == mTriggerCount) {
              mScheduledFuture = null;
              mCallback.run();
            }
          }
        });
      }
    };
    mScheduledFuture = sExecutor.schedule(
        mainThreadCallback, mDelayMilliseconds, TimeUnit.MILLISECONDS);
  }

  public void cancel() {
    if (mScheduledFuture != null) {
      mScheduledFuture.cancel(true);
      mScheduledFuture = null;
    }
    // Bumping the count also voids a runnable already posted to the dispatcher, which cancel(true)
    // cannot reach.
    ++mTriggerCount;
  }
}
