/*
 * A monitor-based lock with one holder and a count of waiting non-notification requests. A
 * notification request waits while the lock is held or any non-notification request is waiting. A
 * non-notification request waits only for the holder. Every wait shares one deadline and ends in
 * TimeoutException when it passes.
 */
package com.draledor.mocospace.android.api.service.impl;

import java.util.concurrent.TimeoutException;

/**
 * A lock held by one thread at a time. A request that is not from a notification goes before any
 * waiting notification request. release() by a thread that does not hold it does nothing, so it
 * can be called in finally blocks whether or not the lock was taken.
 */
public class PrioritySemaphore {
	private final String name;
	private Thread holder;
	private int waitingNonNotification;

	public PrioritySemaphore(String name) {
		this.name = name;
	}

	/**
	 * Waits at most ConnectionServiceImpl.TIME_OUT units of ConnectionServiceImpl.timeUnit.
	 */
	public synchronized void acquire(boolean fromNotification) throws InterruptedException, TimeoutException {
		long deadline = System.currentTimeMillis()
				+ ConnectionServiceImpl.timeUnit.toMillis(ConnectionServiceImpl.TIME_OUT);
		if (!fromNotification) {
			// Counted before waiting, so notification requests that arrive meanwhile stand aside.
			waitingNonNotification++;
		}
		try {
			while (holder != null || (fromNotification && waitingNonNotification > 0)) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					throw new TimeoutException("Timed out waiting for " + name);
				}
				// wait can return early or spuriously, so the loop rechecks both the condition and
				// the deadline.
				wait(remaining);
			}
			// Not reentrant: a second acquire by the holder waits on itself until the time-out.
			holder = Thread.currentThread();
		} finally {
			if (!fromNotification) {
				waitingNonNotification--;
				// waiting notification requests may go now
				notifyAll();
			}
		}
	}

	public synchronized void release() {
		if (holder == Thread.currentThread()) {
			holder = null;
			notifyAll();
		}
	}
}
