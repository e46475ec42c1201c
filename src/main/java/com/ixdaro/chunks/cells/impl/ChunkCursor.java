package com.ixdaro.chunks.cells.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IChunk;

/**
 * Implementation of {@link AArrayCursor} that is specialized for {@link IChunk}.
 */
public class ChunkCursor extends AArrayCursor {

	/**
	 * Constructs a cursor in a chunk
	 *
	 * @param array the array to navigate in
	 * @param startingPosition the position at which the cursor will start
	 */
	public ChunkCursor(IChunk<?> array, int startingPosition) {
		// Delegates first, which leaves the position at -1, then overwrites it with the starting
		// position.
		this(array);
		this.currentPosition = startingPosition;
	}

	/**
	 * Constructs a cursor in a chunk. The initial position the cursor refers to is -1.
	 *
	 * @param array the array to navigate in
	 */
	public ChunkCursor(IChunk<?> array) {
		super(array);
	}

	/**
	 * The cast holds because both constructors only accept an IChunk. The chunk does the copy
	 * itself rather than going through read().
	 */
	@Override
	public void copyInto(IWritableCell destination) {
		((IChunk<?>) this.array).copyInto(this.currentPosition, destination);
	}
}
