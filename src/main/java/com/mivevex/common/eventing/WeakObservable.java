/*
 * An Observable that holds each observer only through a WeakReference, so registering does not
 * keep an observer alive. notifyObservers and countObservers prune references that have been
 * cleared. hasChanged always returns true, and setChanged and clearChanged do nothing, so every
 * notifyObservers call delivers without a prior setChanged. Notification copies the list under
 * this object's lock and then calls update outside the lock. It can optionally log how many
 * observers were reached, tagged with the name when one is set.
 */
package com.mivevex.common.eventing;

import android.text.TextUtils;

import com.mivevex.android.util.BCLog2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WeakObservable extends Observable {

  /**
   * Guarded by this object's monitor; entries may hold cleared references until the next prune.
   */
  private List<WeakReference<Observer>> mObservers = new ArrayList<>();
  private final String mName;
  private final boolean mLoggingEnabled;

  public WeakObservable(String name, boolean loggingEnabled) {
    mName = name;
    mLoggingEnabled = loggingEnabled;
  }

  public WeakObservable() {
    // An empty name makes logging fall back to the untagged form.
    this("");
  }

  public WeakObservable(String name) {
    this(name, false);
  }

  @Override
  public boolean hasChanged() {
    return true;
  }

  @Override
  public int countObservers() {
    // Pruning first keeps collected observers out of the count.
    cleanupObservers();
    return mObservers.size();
  }

  @Override
  protected void setChanged() {}

  @Override
  protected void clearChanged() {}

  @Override
  public void notifyObservers(final Object data) {

    List<WeakReference<Observer>> toRemove = new ArrayList<>();
    WeakReference<Observer>[] snapshot = null;
    int count = 0;

    // Observers added or removed during an update affect only later notifications, because the
    // loop reads this copy.
    synchronized (WeakObservable.this) {
      if (hasChanged()) {
        clearChanged();
        snapshot = new WeakReference[mObservers.size()];
        mObservers.toArray(snapshot);
      }
    }
    if (snapshot != null) {
      for (WeakReference<Observer> weakObs : snapshot) {
        Observer obs = weakObs.get();
        if (obs != null) {
          count++;
          obs.update(WeakObservable.this, data);
        } else {
          // Cleared references are gathered here and removed after the loop, in a second locked
          // step.
          toRemove.add(weakObs);
        }
      }
    }

    if (mLoggingEnabled) {
      if (!TextUtils.isEmpty(mName)) {
        BCLog2.d(mName, "notified", count, "observers of", data);
      } else {
        BCLog2.d("notified", count, "observers of", data);
      }
    }

    synchronized (WeakObservable.this) {
      // WeakReference keeps Object's equals, so removeAll drops exactly the collected entry
      // objects.
      mObservers.removeAll(toRemove);
    }
  }

  private synchronized void cleanupObservers() {

    List<WeakReference<Observer>> toRemove = new ArrayList<>();

    for (WeakReference<Observer> obs : mObservers) {
      if (obs.get() == null) {
        toRemove.add(obs);
      }
    }

    mObservers.removeAll(toRemove);
  }

  @Override
  public void addObserver(final Observer object) {

    if (object == null) {
      throw new NullPointerException("observer == null");
    }
    synchronized (WeakObservable.this) {
      for (WeakReference<Observer> obs : mObservers) {
        // Compares by identity, so adding the same observer twice is ignored and it receives one
        // update per notification.
        if (obs.get() == object) {
          return;
        }
      }

      mObservers.add(new WeakReference<>(object));
    }
  }

  @Override
  public synchronized void deleteObservers() {
    mObservers.clear();
  }

  @Override
  public synchronized void deleteObserver(final Observer observer) {

    WeakReference<Observer> remove = null;

    for (WeakReference<Observer> obs : mObservers) {
      // Identity match; because addObserver rejects duplicates, at most one live entry matches. A
      // null argument matches a cleared reference instead.
      if (obs.get() == observer) {
        remove = obs;
      }
    }

    if (remove != null) {
      mObservers.remove(remove);
    }
  }

}
