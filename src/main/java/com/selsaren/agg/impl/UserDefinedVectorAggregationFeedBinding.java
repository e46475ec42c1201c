package com.selsaren.agg.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.vector.IReleasableVector;

import java.util.function.BiConsumer;

/**
 * Binding used to compute a user defined aggregation from a feed.
 * It supports {@link #copy} and {@link #aggregate} methods invoking the aggregation/contribution method on the function feed.
 * <p>
 * <b>Note:</b> It is possible to have several such bindings present in the same aggregation. They will share the same external function but not share their information about the columns to manipulate.
 * More generally, aggregation functions should do their best to be stateless.
 * <p>
 * It does not support disaggregations which is equivalent to not supporting {@link IGenericAggregationFunction#getOppositeFunctionKey()}
 *
 */
public class UserDefinedVectorAggregationFeedBinding extends AAggregationBinding {
	/** Where the input data is stored. */
	protected final ITableCursor sources;
	/** Where the aggregated is stored. */
	protected final ICompositeColumnCursor outputBuffer;
	/** The contribution function. */
	protected final BiConsumer<IArrayReader, IWritableBuffer> contributor;

	/** Array of output column indexes assigned a vector */
	protected final int[] vectorIndexes;

	/**
	 * Array allocated in the constructor.
	 * Its purpose is to keep references to vectors undergoing processing, to ensure
	 * they won't be released during the function invocation.
	 * The length of this array is always the same as {@link #vectorIndexes}.
	 */
	protected final IReleasableVector[] acquiredVectors;

	/**
	 * Constructor.
	 *
	 * @param sources Where the input data is stored.
	 * @param destination Where the aggregated data will be stored.
	 * @param vectorIndexes Indexes of the columns that are supposed to receive a vector.
	 */
	public UserDefinedVectorAggregationFeedBinding(
			ITableCursor sources,
			ICompositeColumn destination, BiConsumer<IArrayReader, IWritableBuffer> contributor,
			int[] vectorIndexes) {
		this.sources = sources;
		this.contributor = contributor;
		this.outputBuffer = destination.createCursor();

		this.vectorIndexes = vectorIndexes;
		// There is one slot per vector column, null outside genericCopy.
		this.acquiredVectors = new IReleasableVector[vectorIndexes.length];
	}

	@Override
	public void copy(final int sourceOffset, final int destOffset) {
		// copy and aggregate share genericCopy. Neither resets the destination row before the
		// contributor runs.
		genericCopy(sourceOffset, destOffset);
	}

	@Override
	public void aggregate(final int sourceOffset, final int destOffset) {
		genericCopy(sourceOffset, destOffset);
	}

	/**
	 * Not supported.
	 */
	@Override
	public void disaggregate(final int sourceOffset, final int destOffset) {
		throw new IllegalStateException("Bindings for user-defined aggregations should not require to perform disaggregations");
	}

	private void genericCopy(int sourceOffset, int destOffset) {
		this.sources.moveToRow(sourceOffset); // move to the row of the feed
		this.outputBuffer.moveToRow(destOffset);

		// Retrieve all vectors and acquire references if needed
		for (int i = 0; i < this.acquiredVectors.length; i++) {
			// Only vectors in the destination row at vectorIndexes are pinned. The feed row's
			// vectors are not.
			this.acquiredVectors[i] = this.outputBuffer.readVector(this.vectorIndexes[i]);
			if (this.acquiredVectors[i] != null) {
				// The reference keeps the vector from being released while the contributor reads
				// or replaces it. Null columns are skipped.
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
					// Slots go back to null so no reference outlives the call.
					this.acquiredVectors[i] = null;
				}
			}
		}
	}

}
