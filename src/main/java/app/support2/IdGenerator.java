/*
 * Hands out increasing int ids from two independent thread-safe counters, each starting at 10 and
 * advancing by one per call.
 */
package app.support2;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    public static final AtomicInteger idCounter = new AtomicInteger(10);
    public static final AtomicInteger altIdCounter = new AtomicInteger(10);

    public static int nextId() {
        return idCounter.getAndIncrement();
    }

    public static int nextAltId() {
        return altIdCounter.getAndIncrement();
    }
}
