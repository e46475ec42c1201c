/*
 * Specializes the flag-marking wrapper for vector value chunks. It keeps the same value chunk
 * under a vector-typed reference, so vector writes, vector collection, the transient flag and
 * allocation settings go straight to it. Flags and all other behavior come from the parent class.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;
import com.selsaren.vector.IVector;

import java.util.function.IntPredicate;

/**
 * Vector chunk wrapper associating a boolean flag with each row of the wrapped chunk.
 *
 *
 * @see IChunk
 *
 */
// TODO extract common logic with ChunkMarked
public class ChunkMarkedVector extends ChunkMarked<IVector> implements IVectorChunk {


	/** Generated serial UID. */
	private static final long serialVersionUID = 2451318962208541273L;

	/**
	 * Same object as objects, typed as IVectorChunk so that each vector call needs no cast.
	 */
	protected final IVectorChunk vectors;

	/**
	 * Constructor.
	 *
	 * @param objects vectors
	 * @param flags the chunk holding the flags
	 */
	public ChunkMarkedVector(final IVectorChunk objects, final IChunkBoolean flags) {
		super(objects, flags);
		this.vectors = objects;
	}

	@Override
	public void writeVector(int position, IVector value) {
		vectors.writeVector(position, value);
	}

	@Override
	protected ChunkMarked<IVector> createChunk(IChunk<IVector> objects, IChunkBoolean flags) {
		// The cast throws ClassCastException when the value chunk given is not a vector chunk.
		return new ChunkMarkedVector((IVectorChunk) objects, flags);
	}

	@Override
	public void collectVectors(IntPredicate notPredicate, IRowMapping rowMapping, int maxRowId) {
		vectors.collectVectors(notPredicate, rowMapping, maxRowId);
	}

	@Override
	public IChunk<IVector> compress(
			IRowMapping rowMapping,
			int[] newMinRows,
			int maxRow,
			IChunkFactory<IVector> destinationChunkFactory
	) {
		// Unlike the parent, the rebuilt factory allocates vector chunks, passing the requested
		// size and the destination's allocation settings.
		final IChunkFactory<IVector> underlyingFactory = new ChunkFactory<>(
				destinationChunkFactory.getChunkAllocator(),
				destinationChunkFactory.isTransient(),
				destinationChunkFactory.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkVector(size, settings));
		return this.objects.compress(rowMapping, newMinRows, maxRow, underlyingFactory);
	}

	@Override
	public boolean isTransient() {
		return this.vectors.isTransient();
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.vectors.getAllocationSettings();
	}
}
