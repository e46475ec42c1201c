package com.selsaren.column;

import com.selsaren.store.impl.ChunkSet;

/**
 * Lets a caller that already knows the chunk set and position skip the mapping from row to chunk.
 */
public interface IInternalCompositeColumnCursor extends ICompositeColumnCursor {
	/**
	 * Move the cursor directly on the chunk set and position to avoid the calculations from the row id to a chunk set position.
	 *
	 * @param chunkSet the chunk set to move to
	 * @param chunkPosition the position in the chunk set
	 */
	void move(ChunkSet chunkSet, int chunkPosition);
}
