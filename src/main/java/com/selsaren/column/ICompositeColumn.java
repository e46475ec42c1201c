package com.selsaren.column;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunkComposite;

/**
 * ICompositeColumn is a column made of {@link IChunkComposite} chunks, and which provides access to these chunks.
 */
public interface ICompositeColumn extends ICompositeReadableColumn {

	/**
	 * @return a new {@link ICompositeColumnCursor} on this column.
	 */
	@Override
	ICompositeColumnCursor createCursor();

	/**
	 * Retrieve the chunkId'th chunk.
	 *
	 * @param chunkId
	 *            ID of the chunk.
	 * @return the chunk with given ID.
	 */
	IChunkComposite getChunk(int chunkId);

	/**
	 * Copies values from the source array into the chunk with the given ID.
	 *
	 * @param chunkId ID of the chunk
	 * @param source the array to read the values from
	 */
	void copy(int chunkId, IArrayReader source);
}
