package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Visits an {@link IAggregatesRetrievalResult} location and the values associated with it.
 * <p>
 * Implementations of this interface must be reentrant.
 */
public interface IValueProcedure {

	/**
	 * @param point
	 *            the point in the result grid
	 * @param index
	 *            The index of the visited row (useful for e.g. aggregation).
	 * @param measure
	 *            the current measure
	 * @param measureIndex
	 *            The index of this measure in the result, which can be used to call
	 *            {@link IArrayReader#getObject(int)} and retrieve the value.
	 * @return {@code false} if the visit can stop.
	 */
	boolean execute(IPointLocationReader point, int index, String measure, int measureIndex);
}
