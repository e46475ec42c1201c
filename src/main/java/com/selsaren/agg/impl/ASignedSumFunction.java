package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;

/**
 * Base of the functions summing only the values of one sign of their long or double source: the
 * values of the other sign count as zero. Types and null values are handled as by the
 * {@link SumFunction}, and the partial sums, all of that sign, are merged as by it.
 */
public abstract class ASignedSumFunction extends SumFunction {

	private static final long serialVersionUID = 60000L;

	/** The plugin key of the function. */
	protected final String key;

	/** Whether the positive values are summed, else the negative ones. */
	protected final boolean positive;

	/**
	 * Constructor.
	 *
	 * @param key the plugin key of the function
	 * @param positive whether the positive values are summed, else the negative ones
	 */
	protected ASignedSumFunction(final String key, final boolean positive) {
		super(key);
		this.key = key;
		this.positive = positive;
	}

	@Override
	public Object key() {
		return this.key;
	}

	@Override
	public String description() {
		return this.key + " aggregation function";
	}

	/**
	 * Only long and double sources are summed, as {@link #signFilter(IArrayReader)} reads them.
	 */
	@Override
	public int getAggregatedType(final int sourceType) {
		final int aggregatedType = super.getAggregatedType(sourceType);
		switch (ExtendedContentType.fromType(aggregatedType)) {
		case LONG:
		case DOUBLE:
			return aggregatedType;
		default:
			throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int sourceType) {
		final SumAggregation sum = (SumAggregation) super.createAggregation(fieldName, sourceType);
		return new SumAggregation(fieldName, this, sourceType, sum.getAggregatedDataType()) {
			private static final long serialVersionUID = 60000L;

			@Override
			public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
				return sum.createChunkFactory(isTransient, allocationSettings);
			}

			@Override
			protected IAggregationBinding bind(final IArrayReader source, final IArrayWriter aggregates) {
				return sum.bind(source, aggregates);
			}

			@Override
			public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter aggregates) {
				return sum.bind(signFilter(source), aggregates);
			}
		};
	}

	/**
	 * @param source the values to sum
	 * @return the same values, the ones of the other sign read as zero
	 */
	protected IArrayReader signFilter(final IArrayReader source) {
		return new IArrayReader() {

			@Override
			public boolean isNull(final int position) {
				return source.isNull(position);
			}

			@Override
			public Object read(final int position) {
				final Object value = source.read(position);
				if (value == null) {
					return null;
				}
				return value instanceof Double ? (Object) readDouble(position) : (Object) readLong(position);
			}

			@Override
			public long readLong(final int position) {
				final long value = source.readLong(position);
				return ASignedSumFunction.this.positive ? Math.max(value, 0L) : Math.min(value, 0L);
			}

			@Override
			public double readDouble(final int position) {
				final double value = source.readDouble(position);
				return ASignedSumFunction.this.positive ? Math.max(value, 0d) : Math.min(value, 0d);
			}
		};
	}

}
