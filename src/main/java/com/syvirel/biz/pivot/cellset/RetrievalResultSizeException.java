package com.syvirel.biz.pivot.cellset;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when trying to create a retrieval result confirmed to be larger than the
 * configured maximum size, in particular, after the grand total of a hierarchy.
 * 
 */
public class RetrievalResultSizeException extends IxdaRoRuntimeException {

	/** Size of the result before the contribution. */
	protected final long originalCount;

	/** Size of the incoming contribution. */
	protected final int contribution;

	/** Maximum capacity authorized. */
	protected final long limit;

	/**
	 * Constructor.
	 *
	 * @param originalCount
	 *            the size of the result before propagation
	 * @param contribution
	 *            the size of the contribution
	 * @param limit
	 *            the maximum size authorized
	 */
	public RetrievalResultSizeException(long originalCount, int contribution, long limit) {
		// All three numbers are embedded in the message as given. For example, (900, 200, 1000)
		// yields "points size before contribution = 900, contribution size = 200, max limit =
		// 1000".
		super(
				"The query result exceeded the size limit due to either an intermediate or the total result exceeding the limit." +
						" Please increase the IQueriesResultLimit context value accordingly." +
						"[points size before contribution = " + originalCount + ", contribution size = " + contribution + ", max limit = " + limit + "]");
		// The fields are assigned after super(...), so they are also available to callers through
		// the getters below, not only in the message text.
		this.originalCount = originalCount;
		this.contribution = contribution;
		this.limit = limit;
	}

	public long getOriginalCount() {
		return originalCount;
	}

	public int getContribution() {
		return contribution;
	}

	public long getLimit() {
		return limit;
	}
}
