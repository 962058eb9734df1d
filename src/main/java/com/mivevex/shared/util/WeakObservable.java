package com.mivevex.shared.util;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

/**
 * This is an observable with "weakly-held" observers. That is, references to the observers'
 * targets are held weakly to allow for objects to have garbage collected. This makes
 * it acceptable to do listener adds without needing to dispose of listeners to avoid leaks.
 * You should generally prefer using this class rather than plain Observable.
 *
 * This is different from Android WeakHashMap in that we automatically clean up collected
 * targets without needing to clean them up via object shells held in the collection.
 * This lowers the burden of use - in particular, anonymous BCObservers can be used safely.
 */
public class WeakObservable extends Observable {

  /**
   * A WeakReference-based wrapper for a target Observer, which removes itself from the
   * notifying Observable once the target has been collected
   */
  public static class WeakObserver implements Observer {
    private final WeakReference<Observer> mWeakTarget;
    private final Class mTargetClass;

    private final String mObservableName;

    public WeakObserver(String observableName, Observer target) {

      mObservableName = observableName;
      // Only a weak reference to the target is held. The class is captured now so toString can
      // still name it after the target is collected.
      mWeakTarget = new WeakReference<>(target);
      mTargetClass = target.getClass();
    }

    @Override
    public void update(Observable o, Object arg) {
      Observer target = mWeakTarget.get();
      if (target == null) {
        if (log.isLoggable(BCLog.Level.VERBOSE)) {
          log.verbose("Cleaning up", this);
        }

        // java.util.Observable notifies from a snapshot array, so removing this wrapper during
        // notification is allowed.
        o.deleteObserver(this);

      } else {
        target.update(o, arg);
      }
    }

    @Override
    public int hashCode() {
      Observer target = mWeakTarget.get();
      // Live wrappers hash like their target. Once the target is collected, the identity hash is
      // used instead.
      return (target != null) ? target.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
      boolean matches = false;

      Observer target = mWeakTarget.get();
      if (other instanceof WeakObserver) {
        WeakObserver that = (WeakObserver) other;
        Observer thatTarget = that.mWeakTarget.get();
        if (target == null || thatTarget == null) {
          // if either is null, none will match except maybe using base Object equals()
          matches = super.equals(other);
        } else {
          // Live wrappers match only when they wrap the same instance; the targets' own equals is
          // not used.
          matches = (thatTarget == target);
        }
      }
      return matches;
    }

    @Override
    public String toString() {
      return "#<WeakObserver for " + this.mObservableName + " target: " + mTargetClass.getName() + ">";
    }
  }

  private static BCLog log = BCLog.DATA_LOG;

  private final String mName;

  /**
   * Weak keys let entries vanish with their targets. The map stops the same target from being
   * wrapped twice.
   */
  private final WeakHashMap<Observer,WeakObserver> mTargetToWeakMap = new WeakHashMap<>();

  public WeakObservable(String name) {
    mName = name;
  }


  public void addStrongObserver(Observer observer) {
    super.addObserver(observer);
  }

  public synchronized void addWeakObserver(Observer observer) {
    WeakObserver weakOb = new WeakObserver(mName, observer);

    // The wrapper is built before this check and is discarded when the target is already
    // registered.
    if (!mTargetToWeakMap.containsKey(observer)) {
      mTargetToWeakMap.put(observer, weakOb);
      super.addObserver(weakOb);
    }
  }

  /**
   * Keeps a hard reference, like addStrongObserver, so an anonymous observer keeps receiving
   * notifications until deleteObserver removes it.
   */
  public void subscribe(Observer observer) {
    addStrongObserver(observer);
  }

  /**
   * Same as subscribe: the observer is held until deleteObserver removes it.
   */
  public void register(Observer observer) {
    addStrongObserver(observer);
  }

  /**
   * Same as subscribe: the observer is held until deleteObserver removes it.
   */
  public void registerObserver(Observer observer) {
    addStrongObserver(observer);
  }

  @Override
  public void addObserver(Observer observer) {
    // Plain addObserver goes through the weak path; addStrongObserver keeps a hard reference.
    addWeakObserver(observer);
  }

  /**
   * Delete an observer (or its stored weak wrapper)
   *
   * @param observer the observer to remove
   */
  @Override
  public synchronized void deleteObserver(Observer observer) {
    // Lookup by target lets callers pass the original observer. Observers that were never wrapped,
    // such as strong observers or the wrappers themselves, are removed as given.
    WeakObserver weakOb = mTargetToWeakMap.get(observer);
    if (weakOb != null) {
      mTargetToWeakMap.remove(observer);
    }
    super.deleteObserver((weakOb != null) ? weakOb : observer);
  }

  /**
   * Always reports a change, so every notifyObservers call reaches the observers
   *
   * @return true always
   */
  @Override
  public synchronized boolean hasChanged() {
    // With this always true, every notifyObservers call reaches the observers, even without
    // setChanged.
    return true;
  }

  @Override
  public void notifyObservers(Object data) {
    setChanged();
    super.notifyObservers(data);
  }

}
