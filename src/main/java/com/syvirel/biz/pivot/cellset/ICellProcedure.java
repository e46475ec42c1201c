package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * Default visitor (extends {@link IVisitor}) for cell set visits.
 * 
 *
 */
@FunctionalInterface
public interface ICellProcedure {

	/**
	 * Called with the specified location (ignored) and value of a cell of the analyzed cell set.
	 *
	 * @param location
	 *            the location of the cell in the cell set.
	 * @param measure
	 *            The name of the measure being visited.
	 * @param value
	 *            the value of the cell (the value for measure of the given index).
	 * @return <code>true</code> if traversal is to continue, <code>false</code> to abort.
	 */
	boolean execute(ILocation location, String measure, Object value);

}
