package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationBinding;
import com.selsaren.agg.impl.UserDefinedAggregationFeedBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.chunk.impl.ColumnsReaderWithCursor;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeReadableColumn;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.List;

/**
 * Abstract class to implement a {@link IUserDefinedAggregateFunction}
 */
public abstract class AUserDefinedAggregateFunction extends PluginValue implements IUserDefinedAggregateFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	/** UDAF identifier */
	protected final String key;
	/** Types of the buffered data, a mixed of {@link IType#getType()} fields */
	protected final int[] bufferTypes;
	/** type of the final aggregate in the store */
	protected final int outputType;

	/**
	 * bufferTypes is kept by reference, not copied. outputType serves as both the aggregated type
	 * and the data type.
	 */
	protected AUserDefinedAggregateFunction(String key, int[] bufferTypes, int outputType) {
		this.key = key;
		this.bufferTypes = bufferTypes;
		this.outputType = outputType;
	}

	@Override
	public int getAggregatedType(int[] sourceTypes) {
		// The output type is fixed at construction and does not depend on the source types.
		return this.outputType;
	}

	/**
	 * Returns the type of the aggregate as {@link IDoubleVector}, {@link IShortVector}..
	 *
	 * @return the type of aggregate as one of the {@link IType}
	 */
	@Override
	public int getAggregatedDataType() {
		return this.outputType;
	}

	/**
	 * Contributes the given sources to the buffer.
	 *
	 * @param sources buffer feeds, in the same order as declared at UDAF creation
	 * @param buffer JVM-held buffer, in the order given by {@link AUserDefinedAggregation#bufferTypes}
	 */
	protected abstract void contribute(IArrayReader sources, IWritableBuffer buffer);

	/**
	 * Merge all data of the source buffer into the target one.
	 *
	 * @param source embedded aggregate or field aggregates
	 * @param buffer JVM-held buffer, in the order given by {@link AUserDefinedAggregation#bufferTypes}
	 */
	protected abstract void merge(IArrayReader source, IWritableBuffer buffer);

	/**
	 * Transforms a buffer aggregate into a final aggregated value.
	 *
	 * @param buffer source to contribute to
	 * @return the terminated aggregate value
	 */
	protected abstract Object terminate(final IArrayReader buffer);

	@Override
	public IUserDefinedAggregation createAggregation(final List<String> sourceIdentifiers, int[] sourceTypes) {

		// The anonymous aggregation ties both paths to this function. Raw sources feed the buffer
		// through contribute, pre-aggregated buffers combine through merge, and terminate turns a
		// buffer into the value read.
		return new AUserDefinedAggregation(sourceIdentifiers, sourceTypes, this, this.bufferTypes, this::terminate, this.outputType) {

			@Override
			public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
				// The aggregate writer must be a composite column. All source readers are combined
				// into one reader handed to contribute.
				return new UserDefinedAggregationFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunction.this::contribute);
			}

			@Override
			public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
				// Both the source and the target of a merge must be composite columns, or the
				// casts throw.
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunction.this::merge);
			}

		};
	}

	@Override
	public Object key() {
		return this.key;
	}

	@Override
	public IUserDefinedAggregateFunction withRemovalSupport() {
		// This always throws. Functions that can undo a contribution extend
		// AUserDefinedAggregateFunctionWithRemoval, which returns itself instead.
		throw new RuntimeException("This UDAF does not support removal operations. Please define it. " + this.key);
	}
}
