package com.selsaren.agg.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.column.ICompositeReadableColumn;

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
public class UserDefinedAggregationBinding extends AAggregationBinding {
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

	/**
	 * Constructor.
	 *
	 * @param sources Where the input data is stored.
	 * @param destination Where the aggregated data will be stored.
	 */
	public UserDefinedAggregationBinding(
			ICompositeReadableColumn sources,
			ICompositeColumn destination,
			BiConsumer<IArrayReader, IWritableBuffer> merger) {
		this.sources = sources;
		this.destination = destination;
		this.merger = merger;
		// Each binding creates its own cursors once and moves them on every call. This is why
		// bindings of the same aggregation do not share column state.
		this.reader = sources.createCursor();
		this.writer = destination.createCursor();
	}

	@Override
	public void copy(final int sourceOffset, final int destOffset) {
		// copy does not call the merger. It copies the whole source row over the destination row
		// through destination.copy.
		this.reader.moveToRow(sourceOffset);
		this.destination.copy(destOffset, this.reader);
	}

	@Override
	public void aggregate(final int sourceOffset, final int destOffset) {
		// Both cursors must be on their rows before the merger runs. The merger reads the source
		// row from the reader and writes the merged result through the writer.
		this.reader.moveToRow(sourceOffset);
		this.writer.moveToRow(destOffset);
		this.merger.accept(this.reader, this.writer);
	}

	/**
	 * Not supported.
	 */
	@Override
	public void disaggregate(final int sourceOffset, final int destOffset) {
		throw new IllegalStateException("This binding does not support disaggregations");
	}

}
