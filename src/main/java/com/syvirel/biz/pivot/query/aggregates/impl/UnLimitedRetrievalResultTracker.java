/*
 * Provides one shared tracker with no state: both contribution methods accept any count without
 * throwing, and both spawn methods return that same instance, so it can stand in wherever no
 * result size limit applies.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.cellset.RetrievalResultSizeException;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

/**
 * {@link IRetrievalResultTracker} used when no limiter is to be anticipated.
 *
 */
public class UnLimitedRetrievalResultTracker implements IRetrievalResultTracker {

	private static final UnLimitedRetrievalResultTracker INSTANCE = new UnLimitedRetrievalResultTracker();

	private UnLimitedRetrievalResultTracker() {
	}

	public static UnLimitedRetrievalResultTracker getInstance() {
		return INSTANCE;
	}

	@Override
	public void contribute(int points) throws RetrievalResultSizeException {
		// Nothing.
	}
	
	@Override
	public void contributeWithTotal(int total) throws RetrievalResultSizeException {
		// Nothing.
	}

	@Override
	public IRetrievalResultTracker spawn() {
		// No count needs carrying over, so the shared instance serves as the child tracker.
		return INSTANCE;
	}
	
	@Override
	public IRetrievalResultTracker spawnWithCurrentCount() {
		return INSTANCE;
	}

}
