package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * Interface to write numerical values at a given position represented by a cell identifier.
 * <p>
 * The cell identifier can be seen as an identifier of a couple {@link Location} and measure.
 *
 * @see IScopedCellSet#createDirectCellSetWriter(ILocation,
 *      com.selsaren.pivot.agg.IAggregateStore)
 *
 *
 */
public interface IDirectCellSetWriter {
	/**
	 * Writes the given long value into the given cell.
	 *
	 * @param location
	 *            {@link ILocation location} of the write operation
	 * @param cellId
	 *            The cell identifier to write into
	 */
	void write(ILocation location, int cellId);
}
