package app.core;

import java.util.logging.Logger;

// Creates the logger for a class on first use.
public final class LazyLogger {

  // The name for this instance.
  public final String name;

  // Guards creation of the logger.
  public final Object lock = new Object();

  public LazyLogger(Class type) {
    this.name = type.getName();
  }

  // Lazy, thread-safe getter.
  public final Logger getLogger() {
    Logger result;

    if((result = logger)!=null)
      return result;

    synchronized(lock) {
      if((result = logger)==null) {
        result = logger = Logger.getLogger(name);
      }
    }

    return result;
  }

  // Lazily instantiated.
  public volatile Logger logger;
}
