package com.selsaren.agg.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.column.ICompositeReadableColumn;
import com.selsaren.vector.IReleasableVector;

import java.util.function.BiConsumer;

/**
 * Binding used to compute a user defined aggregation.
 * It supports {@link #copy} and {@link #aggregate} methods invoking corresponding methods on the aggregation function.
 * <p>
 * <b>Note:</b> It is possible to have several such bindings present in the same aggregation. They will share the same external function but not share their information about the columns to manipulate. More generally, aggregation functions
 * should do their best to be stateless.
 * <p>
 * It does not support disaggregations which is equivalent to not supporting {@link IGenericAggregationFunction#getOppositeFunctionKey()}
 *
 */
public class UserDefinedVectorAggregationBinding extends AAggregationBinding {
	/** Where the input data is stored. */
	protected final ICompositeReadableColumn sources;
	/** Where the aggregated is stored. */
	protected final ICompositeColumn destination;
	/** The cursor to read the input data from. */
	protected final ITableCursor reader;
	/** The cursor to write the aggregated data to. */
	protected final ICompositeColumnCursor writer;

	/** The aggregator function. */
	protected final BiConsumer<IArrayReader, IWritableBuffer> merger;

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
	public UserDefinedVectorAggregationBinding(
			ICompositeReadableColumn sources,
			ICompositeColumn destination,
			BiConsumer<IArrayReader, IWritableBuffer> merger,
			int[] vectorIndexes) {
		this.sources = sources;
		this.destination = destination;
		this.merger = merger;
		this.reader = sources.createCursor();
		this.writer = destination.createCursor();

		this.vectorIndexes = vectorIndexes;
		// There is one slot per vector column. Slots are null between calls and are filled only
		// while aggregate runs.
		this.acquiredVectors = new IReleasableVector[vectorIndexes.length];
	}

	@Override
	public void copy(final int sourceOffset, final int destOffset) {
		// Vectors are not pinned in copy, because no user function runs. The row is copied by
		// destination.copy.
		this.reader.moveToRow(sourceOffset);
		this.destination.copy(destOffset, this.reader);
	}

	@Override
	public void aggregate(final int sourceOffset, final int destOffset) {
		this.reader.moveToRow(sourceOffset);
		this.writer.moveToRow(destOffset);

		// A reference is taken on each destination vector before the merger runs, so it is not
		// released while the merger uses it. Columns holding no vector return null and are
		// skipped.
		for (int i = 0; i < this.acquiredVectors.length; i++) {
			// Vectors are read through the writer, so only the destination row's vectors are
			// pinned, not the source's.
			this.acquiredVectors[i] = this.writer.readVector(this.vectorIndexes[i]);
			if (this.acquiredVectors[i] != null) {
				this.acquiredVectors[i].acquireReference();
			}
		}

		try {
			this.merger.accept(this.reader, this.writer);
		} finally {
			// Make sure references are released even if an exception
			// was thrown by the merger function call
			for (int i = 0; i < this.acquiredVectors.length; i++) {
				if (this.acquiredVectors[i] != null) {
					this.acquiredVectors[i].releaseReference();
					// Clearing the slot after release means no reference is kept past this call,
					// and a later call starts from null slots.
					this.acquiredVectors[i] = null;
				}
			}
		}
	}

	/**
	 * Not supported.
	 */
	@Override
	public void disaggregate(final int sourceOffset, final int destOffset) {
		throw new IllegalStateException("This binding does not support disaggregations");
	}

}
