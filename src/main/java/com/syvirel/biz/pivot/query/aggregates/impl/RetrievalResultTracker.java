package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.cellset.RetrievalResultSizeException;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link IRetrievalResultTracker} implementation that is limiting the size of intermediate and retrieval results.
 */
public class RetrievalResultTracker implements IRetrievalResultTracker {
	
	/**
	 * To stop a retrieval query, an exception will be thrown when the size of its intermediate result exceeds this limit.
	 * <p>
	 * The max number of cells to be processed by a query.
	 * <p>
	 * Should be used in order to stop queries which would consume too much memory.
	 */
	protected final int intermediateLimit;
	
	/**
	 * To stop a retrieval query, an exception will be thrown when the sum of all the intermediate result size exceeds this limit.
	 * <p>
	 * The max number of cells to be processed by any set of queries at a given time.
	 * <p>
	 * Should be used in order to stop queries which would consume too much memory.
	 */
	protected final long transientLimit;
	
	/**
	 * The size of the current intermediate result
	 */
	protected int intermediateCount;
	
	/**
	 * Object used to track memory consumption of all queries.
	 * This is shared with all sub-tasks of a query.
	 */
	protected final AtomicLong transientCount;

	/** Constructor */
	public RetrievalResultTracker(int intermediateLimit, long transientLimit, int intermediateCount, AtomicLong transientCount) {
		this.intermediateLimit = intermediateLimit;
		this.transientLimit = transientLimit;
		this.intermediateCount = intermediateCount;
		this.transientCount = transientCount;
	}

	/**
	 * Factory method for an {@link IRetrievalResultTracker} without the tracking and limiting features.
	 */
	public static IRetrievalResultTracker withoutLimits() {
		// Returns a shared instance rather than a new tracker.
		return UnLimitedRetrievalResultTracker.getInstance();
	}
	
	@Override
	public void contribute(int contribution) throws RetrievalResultSizeException {
		// Both counts are raised before the check, so a rejected contribution remains counted. The
		// intermediate count belongs to this tracker. The transient count is shared by every
		// tracker spawned from it.
		intermediateCount += contribution;
		long newTransientCount = transientCount.addAndGet(contribution);
		checkContributionSize(contribution, intermediateCount, newTransientCount);
	}

	@Override
	public void contributeWithTotal(int total) throws RetrievalResultSizeException {
		// Only the difference is added to the shared count. For example, going from 40 to a total
		// of 100 adds 60. The local count changes only after the check passes.
		long newTransientCount = transientCount.addAndGet(total - intermediateCount);
		checkContributionSize(total - intermediateCount, total, newTransientCount);
		intermediateCount = total;
	}

	/**
	 * Check that the given contribution is not going to push the current retrieval over limits.
	 * <p>
	 * If it does, a runtime exception with an explicit message is thrown to give the information to the user.
	 * 
	 * @param contribution the contribution to check
	 * @param newIntermediateCount the intermediate count including the contribution
	 * @param newTransientCount the transient count including the contribution
	 * @throws RetrievalResultSizeException if this contribution exceeds a limit
	 * @throws CancellationException if the transient limit was already exceeded before this contribution
	 */
	protected void checkContributionSize(int contribution, int newIntermediateCount, long newTransientCount)
			throws RetrievalResultSizeException, CancellationException 
	{
		// is it a new intermediate limit ?
		if (newIntermediateCount > intermediateLimit) {
			// This reports the count before the contribution. From contributeWithTotal the
			// contribution is the difference, so the reported previous count is the old total.
			throw new RetrievalResultSizeException(newIntermediateCount - contribution, contribution, intermediateLimit);
		}
		// is it a transient limit ?
		if (newTransientCount > transientLimit) {
			// With a limit of 1000, a shared count going from 990 to 1010 throws the size
			// exception. A later contribution starting from 1010 is cancelled instead.
			if (newTransientCount - contribution <= transientLimit) {
				throw new RetrievalResultSizeException(newTransientCount - contribution, contribution, transientLimit);
			}
			// The limit was already exceeded before this contribution: cancel this retrieval.
			throw new CancellationException("A retrieval exceeded the limit. Cancelling this retrieval...");
		}
	}

	@Override
	public IRetrievalResultTracker spawn() {
		// The child starts at 0 cells of its own but adds to the same shared transient counter, so
		// siblings count together against the transient limit.
		return new RetrievalResultTracker(this.intermediateLimit, this.transientLimit, 0, this.transientCount);
	}

	@Override
	public IRetrievalResultTracker spawnWithCurrentCount() {
		// The copied count is already included in the shared counter and is not added to it again.
		return new RetrievalResultTracker(this.intermediateLimit, this.transientLimit, this.intermediateCount, this.transientCount);
	}

}
