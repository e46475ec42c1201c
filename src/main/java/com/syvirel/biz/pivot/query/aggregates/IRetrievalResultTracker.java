package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cellset.RetrievalResultSizeException;

/**
 * Utility to verify that the size of the global retrieval result does not grow beyond a defined limit.
 */
public interface IRetrievalResultTracker {

	/**
	 * @param allCount a value to increment the current count by
	 * @throws RetrievalResultSizeException if the new total result acquired exceeds the authorized limit
	 */
	void contribute(int allCount) throws RetrievalResultSizeException;

	/**
	 * @param totCount a value to increment the current count by
	 * @throws RetrievalResultSizeException if the new total result acquired exceeds the authorized limit
	 */
	void contributeWithTotal(int totCount) throws RetrievalResultSizeException;

	/**
	 * (non-thread-safe)
	 *
	 * @return a result tracker with same total limit and initial count to zero
	 */
	IRetrievalResultTracker spawn();

	/**
	 * (thread-safe for instance of this type)
	 *
	 * @return a result tracker with same total limit and same initial count
	 */
	IRetrievalResultTracker spawnWithCurrentCount();

}
