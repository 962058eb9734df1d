package app.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An LRU map of lists of objects that are grouped by a key and also have the ability to
 * offer keys to a pool to be reused.
 * @param <K> The type of key to look up objects in this map grouped by.
 * @param <V> The type of object being stored in the map.
 */
public class GroupedLinkedMap<K extends Poolable, V> {

  /**
   * Sentinel of a circular list. head.next is the most recently used group and head.prev the
   * least.
   */
  public final LinkedEntry<K, V> head = new LinkedEntry<>();
  public final Map<K, LinkedEntry<K, V>> keyToEntries = new HashMap<>();

  /**
   * Works on a self-linked new entry, which simply stays linked to itself.
   */
  public static <K, V> void removeEntry(LinkedEntry<K, V> entry) {
    LinkedEntry<K, V> prev = entry.prev;
    LinkedEntry<K, V> next = entry.next;
    prev.next = next;
    next.prev = prev;
  }

  public static <K, V> void linkEntry(LinkedEntry<K, V> entry) {
    entry.next.prev = entry;
    entry.prev.next = entry;
  }

  /**
   * An existing group keeps its stored key, so the caller's key goes back to its pool. The group
   * moves to the front even when empty, and then null is returned.
   */
  public V get(K key) {
    LinkedEntry<K, V> entry = keyToEntries.get(key);
    if (entry == null) {
      entry = new LinkedEntry<>(key);
      keyToEntries.put(key, entry);
    } else {
      key.offer();
    }

    insertAtHead(entry);
    return entry.removeLast();
  }

  public final void insertAtHead(LinkedEntry<K, V> entry) {
    removeEntry(entry);
    entry.prev = head;
    entry.next = head.next;
    linkEntry(entry);
  }

  public final void insertAtTail(LinkedEntry<K, V> entry) {
    removeEntry(entry);
    entry.prev = head.prev;
    entry.next = head;
    linkEntry(entry);
  }

  /**
   * New groups go to the tail, so removeLast drains them first until a get moves them forward.
   */
  public void put(K key, V value) {
    LinkedEntry<K, V> entry = keyToEntries.get(key);
    if (entry == null) {
      entry = new LinkedEntry<>(key);
      insertAtTail(entry);
      keyToEntries.put(key, entry);
    } else {
      key.offer();
    }
    entry.add(value);
  }

  /**
   * Takes one value from the least recently used non-empty group. Empty groups met on the way are
   * dropped and their keys offered back.
   */
  public V removeLast() {
    for (LinkedEntry<K, V> last = head.prev; !last.equals(head); last = last.prev) {
      V removed = last.removeLast();
      if (removed != null) {
        return removed;
      }
      // We will clean up empty lists found along the way, catching any cases we might have missed
      // otherwise.
      removeEntry(last);
      keyToEntries.remove(last.key);
      last.key.offer();
    }

    return null;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("GroupedLinkedMap( ");
    boolean hadAnyEntries = false;
    for (LinkedEntry<K, V> current = head.next; !current.equals(head); current = current.next) {
      hadAnyEntries = true;
      result.append('{').append(current.key).append(':').append(current.size()).append("}, ");
    }
    if (hadAnyEntries) {
      result.delete(result.length() - 2, result.length());
    }
    return result.append(" )").toString();
  }

  /**
   * Starts self-linked. The no-argument form with a null key is used only for head.
   */
  public static class LinkedEntry<K, V> {
    public final K key;
    public LinkedEntry<K, V> next;
    public LinkedEntry<K, V> prev;
    public List<V> values;

    public LinkedEntry() {
      this(null);
    }

    public LinkedEntry(K key) {
      this.next = this;
      this.prev = this;
      this.key = key;
    }

    public void add(V value) {
      if (values == null) {
        values = new ArrayList<>();
      }
      values.add(value);
    }

    /**
     * Within a group, values come back last in, first out.
     */
    public V removeLast() {
      int valueSize = size();
      return (valueSize > 0) ? values.remove(valueSize - 1) : null;
    }

    public int size() {
      return (values != null) ? values.size() : 0;
    }
  }

}
