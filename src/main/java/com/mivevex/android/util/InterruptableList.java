/*
 * Records the threads that are between enter and leave, so that interrupt can interrupt all of
 * them at once.
 */
package com.mivevex.android.util;

import java.util.HashSet;
import java.util.Set;

public class InterruptableList {

	private final Set<Thread> threads = new HashSet<Thread>();

	public void enter() {
		synchronized (threads) {
			threads.add(Thread.currentThread());
		}
	}

	public void leave() {
		synchronized (threads) {
			threads.remove(Thread.currentThread());
		}
	}

	public void interrupt() {
		Thread[] capture;
		synchronized (threads) {
			// The set is copied and cleared under the lock, and the threads are interrupted
			// outside it, so a later leave from those threads finds nothing to remove.
			capture = threads.toArray(new Thread[]{});
			threads.clear();
		}
		for (Thread thread : capture) {
			thread.interrupt();
		}
	}

	public void assertNone() {
		if (!threads.isEmpty()) {
			if (BCLog.on()) {
				BCLog.e("InterruptableList should be empty!");
			}
		}
	}

}
