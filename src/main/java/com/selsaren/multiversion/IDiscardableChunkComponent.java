package com.selsaren.multiversion;

import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * {@link IMemoryMonitored} component containing chunks, discardable by epoch for garbage collection
 *
 *
 */
public interface IDiscardableChunkComponent extends IMemoryMonitored, ICompressible {

	/**
	 * Return a runnable that will discard a chunk.
	 *
	 * @param index the index of the chunk to discard.
	 *
	 * @return a runnable that will discard the chunk on call.
	 */
	Runnable discardChunk(int index);

	/**
	 * @param index the index of the chunk to check
	 * @return true if the chunk is currently discarded
	 */
	public boolean isChunkDiscarded(int index);
}
