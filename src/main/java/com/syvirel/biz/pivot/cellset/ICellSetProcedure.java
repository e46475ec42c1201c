package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * Default visitor (extends {@link IVisitor}) for {@link ICellSet cellsets} visits.
 * <p>
 * This visitor provides connected data such as locationId and associated values to optimize
 * performance.
 * 
 *
 */
public interface ICellSetProcedure {
	/**
	 * Called with the location and value of a cell of the analyzed {@link ICellSet cellset}.
	 *
	 * @param location
	 *            the location of the cell in the cell set.
	 * @param rowId
	 *            the rowId of the visited location
	 * @param values
	 *            the values of the cell (the value for measure of the given index) in the ordering of
	 *            measures provided in
	 *            {@link ICellSet#forEachLocation(ICellSetProcedure, String...)}
	 * @return <code>true</code> if traversal is to continue, <code>false</code> to abort.
	 */
	boolean execute(ILocation location, int rowId, Object[] values);
}
