package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Default visitor (extends {@link IVisitor}) for retrieved aggregates visits
 * ({@link IAggregatesRetrievalResult}).
 * <p>
 * Implementations of this interface must be reentrant.
 *
 *
 */
public interface IPointProcedure {

	/**
	 * Called with the location and value of a cell of the analyzed retrieved aggregates
	 * ({@link IAggregatesRetrievalResult}).
	 *
	 * @param point
	 *            the point in the result grid.
	 * @param rowIndex
	 *            The index of the point
	 * @return <code>true</code> if traversal is to continue, <code>false</code> to abort.
	 */
	boolean execute(IPointLocationReader point, int rowIndex);

}
