package com.selsaren.agg.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;

import java.util.function.BiConsumer;

/**
 * Same as {@link UserDefinedVectorAggregationFeedBinding} but with decontribution.
 *
 */
public class UserDefinedVectorAggregationWithRemovalFeedBinding extends UserDefinedVectorAggregationFeedBinding {

	/** The decontribution function. */
	protected final BiConsumer<IArrayReader, IWritableBuffer> decontributor;

	/**
	 * Constructor.
	 *
	 * @param sources Where the input data is stored.
	 * @param destination Where the aggregated data will be stored.
	 */
	public UserDefinedVectorAggregationWithRemovalFeedBinding(
			ITableCursor sources,
			ICompositeColumn destination,
			BiConsumer<IArrayReader, IWritableBuffer> contributor,
			BiConsumer<IArrayReader, IWritableBuffer> decontributor,
			int[] vectorIndexes) {
		super(sources, destination, contributor, vectorIndexes);
		this.decontributor = decontributor;
	}

	@Override
	public void copy(final int sourceOffset, final int destOffset) {
		this.sources.moveToRow(sourceOffset); // move to the row of the feed
		// The destination row is reset before contributing, unlike the inherited genericCopy.
		// aggregate still uses genericCopy, without a reset.
		this.outputBuffer.resetValues(destOffset);

		// Retrieve all vectors and acquire references if needed
		for (int i = 0; i < this.acquiredVectors.length; i++) {
			// Vectors are read after the reset, so the references taken are on the reset row's
			// vectors.
			this.acquiredVectors[i] = this.outputBuffer.readVector(this.vectorIndexes[i]);
			if (this.acquiredVectors[i] != null) {
				this.acquiredVectors[i].acquireReference();
			}
		}

		try {
			this.contributor.accept(this.sources, this.outputBuffer);
		} finally {
			// Make sure references are released even if an exception
			// was thrown by the contributor function call
			for (int i = 0; i < this.acquiredVectors.length; i++) {
				if (this.acquiredVectors[i] != null) {
					this.acquiredVectors[i].releaseReference();
					this.acquiredVectors[i] = null;
				}
			}
		}
	}

	@Override
	public void disaggregate(final int sourceOffset, final int destOffset) {
		// The cursor is moved without a reset, so the decontributor works on the row's current
		// values, with the same pinning as copy.
		this.sources.moveToRow(sourceOffset); // move to the row of the feed
		this.outputBuffer.moveToRow(destOffset);

		// Retrieve all vectors and acquire references if needed
		for (int i = 0; i < this.acquiredVectors.length; i++) {
			this.acquiredVectors[i] = this.outputBuffer.readVector(this.vectorIndexes[i]);
			if (this.acquiredVectors[i] != null) {
				this.acquiredVectors[i].acquireReference();
			}
		}

		try {
			this.decontributor.accept(this.sources, this.outputBuffer);
		} finally {
			// Make sure references are released even if an exception
			// was thrown by the decontributor function call
			for (int i = 0; i < this.acquiredVectors.length; i++) {
				if (this.acquiredVectors[i] != null) {
					this.acquiredVectors[i].releaseReference();
					// Clearing each slot after release leaves the array null for the next call.
					this.acquiredVectors[i] = null;
				}
			}
		}
	}

}
