package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationWithRemovalFeedBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.chunk.impl.ColumnsReaderWithCursor;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeReadableColumn;

import java.util.List;

/**
 * Abstract class to implement a {@link IUserDefinedAggregateFunction} with support of removal
 */
public abstract class AUserDefinedAggregateFunctionWithRemoval extends AUserDefinedAggregateFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	protected AUserDefinedAggregateFunctionWithRemoval(String key, int[] bufferTypes, int outputType) {
		super(key, bufferTypes, outputType);
	}

	/**
	 * Removes data made from sources to a source buffer.
	 *
	 * @param sources buffer feeds, in the same order as declared at UDAF creation
	 * @param buffer JVM-held buffer, in the order given by {@link AUserDefinedAggregation#bufferTypes}
	 */
	protected abstract void decontribute(IArrayReader sources, IWritableBuffer buffer);


	@Override
	public IUserDefinedAggregation createAggregation(final List<String> sourceIdentifiers, int[] sourceTypes) {

		// Only the source binding differs from the parent. The terminate function, buffer types
		// and output type are passed the same way.
		return new AUserDefinedAggregation(sourceIdentifiers, sourceTypes, this, this.bufferTypes, this::terminate, this.outputType) {

			@Override
			public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
				// The feed binding also receives decontribute, so removed source rows can be taken
				// back out of the buffer.
				return new UserDefinedAggregationWithRemovalFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunctionWithRemoval.this::contribute,
						AUserDefinedAggregateFunctionWithRemoval.this::decontribute);
			}

			@Override
			public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
				// Merging pre-aggregated buffers is unchanged from the parent, and no removal
				// callback is passed here.
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunctionWithRemoval.this::merge);
			}

		};
	}

	@Override
	public IUserDefinedAggregateFunction withRemovalSupport() {
		// The function already supports removal, so it returns itself. This overrides the parent's
		// unconditional exception.
		return this;
	}

}
