package com.ixdaro.tech.concurrency.internal.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A {@link ReadWriteLock} whose read lock can be held many times, by many threads at once, while
 * its write lock is exclusive and is owned by no thread: any thread may release it, and a thread
 * that takes it twice waits for itself.
 * <p>
 * A thread that holds the read lock can take it again even while a writer waits, so nested reads
 * never block; the writer waits until no read lock is held.
 */
public class ReentrantReadNonReentrantWriteLock implements ReadWriteLock {

	/** The number of read holds, guarded by this lock */
	private int readHolds;
	/** Whether the write lock is held, guarded by this lock */
	private boolean writeHeld;

	private final Lock readLock = new Side(true);
	private final Lock writeLock = new Side(false);

	@Override
	public Lock readLock() {
		return this.readLock;
	}

	@Override
	public Lock writeLock() {
		return this.writeLock;
	}

	private synchronized boolean tryAcquire(final boolean read) {
		if (read ? this.writeHeld : (this.writeHeld || this.readHolds > 0)) {
			return false;
		}
		if (read) {
			this.readHolds++;
		} else {
			this.writeHeld = true;
		}
		return true;
	}

	private synchronized boolean acquire(final boolean read, final long timeoutNanos) throws InterruptedException {
		final long deadline = System.nanoTime() + timeoutNanos;
		while (!tryAcquire(read)) {
			if (timeoutNanos < 0) {
				wait();
			} else {
				final long left = deadline - System.nanoTime();
				if (left <= 0) {
					return false;
				}
				TimeUnit.NANOSECONDS.timedWait(this, left);
			}
		}
		return true;
	}

	private synchronized void release(final boolean read) {
		if (read) {
			if (this.readHolds == 0) {
				throw new IllegalMonitorStateException("The read lock is not held");
			}
			if (--this.readHolds == 0) {
				notifyAll();
			}
		} else {
			if (!this.writeHeld) {
				throw new IllegalMonitorStateException("The write lock is not held");
			}
			this.writeHeld = false;
			notifyAll();
		}
	}

	/** One side, read or write, of the lock */
	private final class Side implements Lock {

		private final boolean read;

		Side(final boolean read) {
			this.read = read;
		}

		@Override
		public void lock() {
			boolean interrupted = false;
			while (true) {
				try {
					acquire(this.read, -1);
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			acquire(this.read, -1);
		}

		@Override
		public boolean tryLock() {
			return tryAcquire(this.read);
		}

		@Override
		public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
			return acquire(this.read, Math.max(0, unit.toNanos(time)));
		}

		@Override
		public void unlock() {
			release(this.read);
		}

		/** Conditions are not supported, as the locks have no owner thread. */
		@Override
		public Condition newCondition() {
			throw new UnsupportedOperationException("Conditions are not supported");
		}
	}
}
