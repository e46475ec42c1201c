package com.selsaren.chunk.impl;

import com.selsaren.agg.ITimestamp;

/**
 * Single value chunk holding an {@link ITimestamp}, with a capacity of {@link Integer#MAX_VALUE}.
 * 
 */
public class ChunkSingleTimestamp extends ChunkSingleObject<ITimestamp> {

	/**
	 * Constructor.
	 * 
	 * @param currentTimestamp The timestamp
	 */
	public ChunkSingleTimestamp(ITimestamp currentTimestamp) {
		// The capacity is Integer.MAX_VALUE, so any non-negative int row index falls within it.
		super(Integer.MAX_VALUE, currentTimestamp);
	}

}
