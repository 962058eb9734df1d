package app.pool;

import java.util.Queue;

import util.CollectionUtil;

/**
 * An abstract class for pooling and reusing Objects of a given type.
 * @param <T> The type of object to pool.
 */
public abstract class ObjectPool<T extends Poolable> {
  private static final int MAX_SIZE = 20;
  public final Queue<T> pool = CollectionUtil.createQueue(MAX_SIZE);

  /**
   * Reuses a pooled object if one exists, otherwise creates a new one.
   */
  public T acquire() {
    T result = pool.poll();
    if (result == null) {
      result = create();
    }
    return result;
  }

  /**
   * Offers the object to the pool to be reused if there is room in the pool, or discarded otherwise.
   * @param object The object to offer the pool.
   */
  public void release(T object) {
    // At most 20 objects are kept, and extra releases are dropped.
    if (pool.size() < MAX_SIZE) {
      pool.offer(object);
    }
  }

  public abstract T create();

}
