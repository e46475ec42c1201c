package com.syvirel.biz.pivot.contribution;

import com.syvirel.biz.pivot.ContributionException;

import java.util.concurrent.locks.StampedLock;

/**
 *
 * Implementation of {@link IContributionTask} which locks on a {@link StampedLock} while performing the contribution.
 *
 */
public abstract class AContributionTaskWithLock implements IContributionTask {

	/** The lock on which to acquire the write lock */
	protected final StampedLock collectorLock;

	/**
	 * Constructor.
	 *
	 * @param collectorLock The lock on which to acquire the write lock
	 */
	protected AContributionTaskWithLock(final StampedLock collectorLock) {
		this.collectorLock = collectorLock;
	}

	@Override
	public boolean tryPerform() throws ContributionException {
		final StampedLock lock = this.collectorLock;
		// tryWriteLock returns 0 when a reader or writer already holds the lock; that zero stamp
		// must never reach unlockWrite.
		final long stamp = lock.tryWriteLock();
		if (stamp != 0) {
			try {
				doPerform();
				return true;
			} finally {
				lock.unlockWrite(stamp);
			}
		}

		return false;
	}

	@Override
	public void perform() throws ContributionException {
		final StampedLock lock = this.collectorLock;
		// This blocks until every reader and writer has released the lock. StampedLock is not
		// reentrant, so doPerform must not take collectorLock again or the thread deadlocks.
		final long stamp = lock.writeLock();
		try {
			doPerform();
		} finally {
			lock.unlockWrite(stamp);
		}
	}

	/**
	 * Performs the contributions.
	 * The lock is properly acquired before this method is called and released just after.
	 * It is thus not necessary to take care of the locking concerns when overriding.
	 *
	 * @throws ContributionException If perform fails because of a contribution exception
	 */
	protected abstract void doPerform() throws ContributionException;

}
