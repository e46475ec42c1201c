package com.selsaren.agg.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;

import java.util.function.BiConsumer;

/**
 * Same as {@link UserDefinedAggregationFeedBinding} but with decontribution.
 *
 */
public class UserDefinedAggregationWithRemovalFeedBinding extends UserDefinedAggregationFeedBinding {

	/** The decontribution function. */
	protected final BiConsumer<IArrayReader, IWritableBuffer> decontributor;

	/**
	 * Constructor.
	 *
	 * @param sources Where the input data is stored.
	 * @param destination Where the aggregated data will be stored.
	 */
	public UserDefinedAggregationWithRemovalFeedBinding(
			ITableCursor sources,
			ICompositeColumn destination,
			BiConsumer<IArrayReader, IWritableBuffer> contributor,
			BiConsumer<IArrayReader, IWritableBuffer> decontributor) {
		super(sources, destination, contributor);
		this.decontributor = decontributor;
	}

	@Override
	public void copy(final int sourceOffset, final int destOffset) {
		this.sources.moveToRow(sourceOffset); // move to the row of the feed
		// Unlike the parent, copy resets the destination row before contributing. The row then
		// reflects only this feed row, not earlier values.
		this.outputBuffer.resetValues(destOffset);
		this.contributor.accept(this.sources, this.outputBuffer);
	}

	@Override
	public void disaggregate(final int sourceOffset, final int destOffset) {
		// aggregate is inherited and still calls the contributor. Only disaggregate uses the
		// decontributor, on the destination row as it stands.
		this.sources.moveToRow(sourceOffset); // move to the row of the feed
		this.outputBuffer.moveToRow(destOffset);
		this.decontributor.accept(this.sources, this.outputBuffer);
	}

}
