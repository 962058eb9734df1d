package app.monkey;

/**
 * A handler that can react to random monkey actions.
 * <p>
 * Register an instance with {@link MonkeyMode#addHandler(MonkeyHandler)} and remove it with
 * {@link MonkeyMode#removeHandler(MonkeyHandler)} when finished. The handlers are kept in a WeakHashMap.
 */
public interface MonkeyHandler {

  /**
   * Don't call this. MonkeyMode will call it.
   *
   * @param monkey the monkey mode that picked this handler
   */
  void onMonkeyEvent(MonkeyMode monkey);

}
