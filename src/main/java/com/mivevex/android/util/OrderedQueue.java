/*
 * Orders queued items by priority value, lowest first, and by insertion order among equal
 * priorities. Each offered item is wrapped in an Element that carries a sequence index from a
 * shared counter. PriorityBlockingQueue does the ordering, and poll and peek unwrap the element.
 * The counter resets to zero whenever an item is offered to an empty queue, so indices restart and
 * do not grow for as long as the queue keeps draining.
 */
package com.mivevex.android.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class OrderedQueue<E> extends AbstractQueue<E> {

    /**
     * The single-argument offer uses this value; it is public and non-final, so changing it
     * affects later offers.
     */
    public static int DEFAULT_PRIORITY = 0;

    private final PriorityBlockingQueue<Element<E>> priorityQueue;
    private AtomicInteger currentIndex = new AtomicInteger(0);

    public OrderedQueue(int initialCapacity) {
        priorityQueue = new PriorityBlockingQueue<Element<E>>(initialCapacity);
    }

    @Override
    public Iterator<E> iterator() {
        // PriorityBlockingQueue's iterator has no defined order, so iteration may not match poll
        // order.
        final Iterator<Element<E>> iterator = priorityQueue.iterator();
        return new Iterator<E>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public E next() {
                return iterator.next().item;
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }

    @Override
    public int size() {
        return priorityQueue.size();
    }

    @Override
    public boolean offer(E e) {
        return offer(e, DEFAULT_PRIORITY);
    }

    /**
     * Synchronizing keeps the empty check, the reset and the index grab together when several
     * threads offer at once.
     */
    public synchronized boolean offer(E e, int priority) {
        // if the queue is empty, reset the index to zero.
        if (priorityQueue.isEmpty()) {
            currentIndex.set(0);
        }
        // For example, offering A at priority 0, B at priority 0 and C at priority -1 gives them
        // indices 0, 1 and 2, and polling returns C, then A, then B.
        Element<E> element = new Element<E>(e, currentIndex.getAndIncrement(), priority);
        return priorityQueue.offer(element);
    }

    @Override
    public E poll() {
        Element<E> element = priorityQueue.poll();
        return element == null ? null : element.item;
    }

    @Override
    public E peek() {
        Element<E> element = priorityQueue.peek();
        return element == null ? null : element.item;
    }

    private static class Element<E> implements Comparable<Element<E>> {

        public final E item;
        public final int index;
        public final int priority;

        public Element(E item, int index, int priority) {
            this.item = item;
            this.index = index;
            this.priority = priority;
        }

        @Override
        public int compareTo(Element<E> another) {
            if (priority == another.priority) {
                // if the priorities are the same, return in the order that they came in
                return index - another.index;
            } else {
                // if they aren't the same, lower priority values come first
                return priority - another.priority;
            }
        }

    }

}
