package com.selsaren.agg.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;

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
public class UserDefinedAggregationFeedBinding extends AAggregationBinding {
	/** Where the input data is stored. */
	protected final ITableCursor sources;
	/** Where the aggregated is stored. */
	protected final ICompositeColumnCursor outputBuffer;
	/** The contribution function. */
	protected final BiConsumer<IArrayReader, IWritableBuffer> contributor;

	/**
	 * Constructor.
	 *
	 * @param sources Where the input data is stored.
	 * @param destination Where the aggregated data will be stored.
	 */
	public UserDefinedAggregationFeedBinding(
			ITableCursor sources,
			ICompositeColumn destination, BiConsumer<IArrayReader, IWritableBuffer> contributor) {
		this.sources = sources;
		this.contributor = contributor;
		// Only the destination gets a new cursor. The source cursor is stored as passed and moved
		// by this binding, so its position changes for anyone else holding it.
		this.outputBuffer = destination.createCursor();
	}

	@Override
	public void copy(final int sourceOffset, final int destOffset) {
		// copy and aggregate do the same thing. Neither resets the destination row, so the
		// contributor always sees whatever that row already holds.
		this.sources.moveToRow(sourceOffset); // move to the row of the feed
		this.outputBuffer.moveToRow(destOffset);
		// The contributor receives the feed row first and the destination row second.
		this.contributor.accept(this.sources, this.outputBuffer);
	}

	@Override
	public void aggregate(final int sourceOffset, final int destOffset) {
		this.sources.moveToRow(sourceOffset); // move to the row of the feed
		this.outputBuffer.moveToRow(destOffset);
		this.contributor.accept(this.sources, this.outputBuffer);
	}

	/**
	 * Not supported.
	 */
	@Override
	public void disaggregate(final int sourceOffset, final int destOffset) {
		throw new IllegalStateException("Bindings for user-defined aggregations should not require to perform disaggregations");
	}

}
