package app.monkey;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Drives monkey mode: while enabled, a random registered {@link MonkeyHandler} is triggered every 250 ms.
 */
public class MonkeyMode implements Observer {

  /**
   * Seeded from the clock, so random picks differ between runs.
   */
  public static final Random random = new Random(System.currentTimeMillis());
  public static final BCLog logger = BCLog.UI_LOG;

  public final Object lock = new Object();
  public final HashMap<String, Date> lastFired = new HashMap<>();
  public boolean enabled = false;
  public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  /**
   * Weak keys let a handler that is never removed drop out once it is garbage collected. The
   * Boolean value is only a marker.
   */
  public final WeakHashMap<MonkeyHandler, Boolean> handlers = new WeakHashMap<>();
  public ScheduledFuture<?> scheduledTask;

  public MonkeyMode() {
    // Registers for configuration updates; update() uses them to switch the monkey off.
    Platform.getConfiguration().addSessionObserver(this);
  }

  public static Random getRandom() {
    return random;
  }

  public static BCLog getLog() {
    return logger;
  }

  public static MonkeyMode getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public void disable() {
    setEnabled(false);
  }

  public void enable() {
    setEnabled(true);
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Determine if a certain action should still be fired. Example usage might look like:
   * <pre>
   * if ( isEnabled() && shouldRun("clicksignin", 10000))
   * {
   *   // do it!
   * }
   * </pre>
   * This will give that action a 10 second cooldown (for random firing).
   *
   * @param action             must be unique for each "thing" to track
   * @param minTimeBetweenInMs minimum time between runs in ms
   * @return true if the action is appropriate to run now
   */
  public boolean shouldRun(String action, int minTimeBetweenInMs) {
    String key = "mintime_" + action;
    Date last = lastFired.get(key);
    Date now = new Date();
    // The gap must strictly exceed the minimum. If the last run was at 1000 with a minimum of
    // 10000, this returns false at 11000 and true at 11001. The time is stored only when the check
    // returns true.
    if ((last == null) || ((last.getTime() + minTimeBetweenInMs) < now.getTime())) {
      lastFired.put(key, now);
      return true;
    }
    return false;
  }

  public int nextRandomInt(int limit) {
    // Random.nextInt requires a positive limit and returns a value from 0 to limit - 1.
    return random.nextInt(limit);
  }

  /**
   * Register a handler with this monkey. See {@link MonkeyHandler} for more info.
   *
   * @param handler the handler
   */
  public void addHandler(MonkeyHandler handler) {
    synchronized (lock) {
      handlers.put(handler, true);
    }
  }

  public synchronized void setEnabled(boolean enable) {
    // Setting the current state again does nothing. This avoids a second scheduled task and a
    // cancel on a null task.
    if (enabled != enable) {
      if (enable) {
        logger.info("MonkeyMode - ON");
        // Fixed delay, so each tick starts 250 ms after the previous run finishes.
        scheduledTask = executor.scheduleWithFixedDelay(new MonkeyTask(), 250, 250, TimeUnit.MILLISECONDS);
      } else {
        scheduledTask.cancel(true);
        scheduledTask = null;
        logger.info("MonkeyMode - OFF");
      }
      enabled = enable;
      // Cooldowns restart on every switch on or off.
      lastFired.clear();
    }
  }

  /**
   * Remove a handler from the monkey.
   *
   * @param handler the handler
   */
  public void removeHandler(MonkeyHandler handler) {
    synchronized (lock) {
      handlers.remove(handler);
    }
  }

  /**
   * Holder class: the instance is created on the first getInstance call.
   */
  public static class InstanceHolder {
    public static final MonkeyMode INSTANCE = new MonkeyMode();
  }

  public class MonkeyTask implements Runnable {

    @Override
    public void run() {
      // Without this catch, an exception would stop all later fixed-delay runs. Exceptions thrown
      // inside the posted runnable happen later and are not caught here.
      try {
        MonkeyHandler handler;

        synchronized (lock) {
          // if monkey is disabled, bail
          if (!enabled) {
            return;
          }

          // choose a random handler
          Set<MonkeyHandler> handlerSet = handlers.keySet();
          if (handlerSet.isEmpty()) {
            handler = null;
          } else {
            int handlerCount = handlerSet.size();
            // The key set is copied to an array while the lock is held, because weak keys can
            // vanish. The random pick happens only when the count is above zero.
            MonkeyHandler[] handlers = new MonkeyHandler[handlerCount];
            handlerSet.toArray(handlers);
            int handlerIndex = getRandom().nextInt(handlerCount);
            handler = handlers[handlerIndex];
          }
        }

        // The handler is called after the lock is released, on whatever thread the header listener
        // runs its posts.
        final MonkeyHandler selected = handler;

        // hand the selected handler off to the platform runner
        Platform.getDispatcher().post(new Runnable() {
          @Override
          public void run() {

            // When no handlers are registered, an empty tick is still posted.
            if (selected != null) {
              selected.onMonkeyEvent(MonkeyMode.this);
            }
          }
        });

      } catch (Exception e) {
        // log and keep the monkey running
        getLog().warnException(e, "MonkeyMode - caught exception in a monkey handler");
      }
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    // shut the monkey off on auth session events
    if (arg instanceof Configuration.AuthSession) {
      // Disabling is posted, not called directly, so it runs on the same runner as the handlers.
      Platform.getDispatcher().post(new Runnable() {
        @Override
        public void run() {
          disable();
        }
      });
    }
  }
}
