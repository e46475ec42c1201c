package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * Interface to write a value at a given location in a {@link ICellSet}. It should be noted that
 * cloning operations will not be deep cloning.
 *
 *
 */
public interface ICellSetWriter {
	/**
	 * Writes a value at a specific location in the {@link ICellSet}. The location will not be cloned.
	 * Consequently, further updates on this location may alter the original cellset. (i.e. users are
	 * in charge of managing the location's mutability)
	 *
	 * @param location
	 *            {@link ILocation location} of the write operation
	 * @param value
	 *            the written value
	 */
	void write(ILocation location, Object value);
}
