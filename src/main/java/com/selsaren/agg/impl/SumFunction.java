package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

/**
 * Aggregation function summing its long or double source. With a nullable source, the null values
 * are skipped, and the aggregate stays null until a value is contributed.
 */
public class SumFunction extends AAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "SUM";

	/** Constructor. */
	public SumFunction() {
		super(PLUGIN_KEY);
	}

	/**
	 * Constructor of the variants, reporting their own name.
	 *
	 * @param name the name of the function, its plugin key
	 */
	protected SumFunction(final String name) {
		super(name);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		if (Types.isDictionary(sourceType) || !Types.isPrimitive(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ExtendedContentType.fromType(sourceType)) {
		case LONG:
			return Types.isNullable(sourceType) ? Types.TYPE_LONG_NULLABLE : Types.TYPE_LONG;
		case DOUBLE:
			return Types.isNullable(sourceType) ? Types.TYPE_DOUBLE_NULLABLE : Types.TYPE_DOUBLE;
		default:
			throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int sourceType) {
		final int aggregatedType = getAggregatedType(sourceType);
		final boolean nullable = Types.isNullable(aggregatedType);
		if (ExtendedContentType.fromType(aggregatedType) == ExtendedContentType.LONG) {
			return new SumAggregation(fieldName, this, sourceType, aggregatedType) {
				private static final long serialVersionUID = 60000L;

				@Override
				public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
					return ChunkFactories.longChunkFactory(isTransient, allocationSettings, nullable);
				}

				@Override
				protected IAggregationBinding bind(final IArrayReader source, final IArrayWriter aggregates) {
					return nullable ? new SumBindingLongNullable(source, aggregates) : new SumBindingLong(source, aggregates);
				}
			};
		} else {
			return new SumAggregation(fieldName, this, sourceType, aggregatedType) {
				private static final long serialVersionUID = 60000L;

				@Override
				public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
					return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, nullable);
				}

				@Override
				protected IAggregationBinding bind(final IArrayReader source, final IArrayWriter aggregates) {
					return nullable ? new SumBindingDoubleNullable(source, aggregates) : new SumBindingDouble(source, aggregates);
				}
			};
		}
	}

	/**
	 * Sum aggregation: sources and partial sums are bound the same way.
	 */
	protected abstract static class SumAggregation extends AAggregation<SumFunction> {

		private static final long serialVersionUID = 60000L;

		/**
		 * Constructor.
		 *
		 * @param fieldName the identifier of the source
		 * @param aggFun the function
		 * @param sourceType the type of the source
		 * @param aggregatedType the type of the sums
		 */
		protected SumAggregation(final String fieldName, final SumFunction aggFun, final int sourceType, final int aggregatedType) {
			super(fieldName, aggFun, sourceType, aggregatedType);
		}

		/**
		 * @param source the values to sum
		 * @param aggregates the sums
		 * @return the binding
		 */
		protected abstract IAggregationBinding bind(IArrayReader source, IArrayWriter aggregates);

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter aggregates) {
			return bind(source, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
			return bind(source, aggregates);
		}
	}

	/**
	 * Binding summing longs.
	 */
	public static class SumBindingLong extends AAggregationBinding {

		/** The values to sum. */
		protected final IArrayReader input;

		/** The sums. */
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 *
		 * @param input the values to sum
		 * @param output the sums
		 */
		public SumBindingLong(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			this.output.addLong(to, this.input.readLong(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			this.output.addLong(to, -this.input.readLong(from));
		}

		@Override
		public void copy(final int from, final int to) {
			this.output.writeLong(to, this.input.readLong(from));
		}
	}

	/**
	 * Binding summing nullable longs: null values are skipped, and a null sum takes the first value
	 * contributed to it.
	 */
	public static class SumBindingLongNullable extends SumBindingLong {

		/** Reads the sums. */
		protected final IArrayReader outputReader;

		/**
		 * Constructor.
		 *
		 * @param input the values to sum
		 * @param output the sums, also readable
		 */
		public SumBindingLongNullable(final IArrayReader input, final IArrayWriter output) {
			super(input, output);
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (this.input.isNull(from)) {
				return;
			}
			if (this.outputReader.isNull(to)) {
				this.output.writeLong(to, this.input.readLong(from));
			} else {
				super.aggregate(from, to);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if (!this.input.isNull(from) && !this.outputReader.isNull(to)) {
				super.disaggregate(from, to);
			}
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				super.copy(from, to);
			}
		}
	}

	/**
	 * Binding summing doubles.
	 */
	public static class SumBindingDouble extends AAggregationBinding {

		/** The values to sum. */
		protected final IArrayReader input;

		/** The sums. */
		protected final IArrayWriter output;

		/** Reads the sums. */
		protected final IArrayReader outputReader;

		/**
		 * Constructor.
		 *
		 * @param input the values to sum
		 * @param output the sums, also readable
		 */
		public SumBindingDouble(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			this.output.addDouble(to, this.input.readDouble(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			this.output.addDouble(to, -this.input.readDouble(from));
		}

		@Override
		public void copy(final int from, final int to) {
			this.output.writeDouble(to, this.input.readDouble(from));
		}
	}

	/**
	 * Binding summing nullable doubles: null values are skipped, and a null sum takes the first value
	 * contributed to it.
	 */
	public static class SumBindingDoubleNullable extends SumBindingDouble {

		/**
		 * Constructor.
		 *
		 * @param input the values to sum
		 * @param output the sums, also readable
		 */
		public SumBindingDoubleNullable(final IArrayReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (this.input.isNull(from)) {
				return;
			}
			if (this.outputReader.isNull(to)) {
				this.output.writeDouble(to, this.input.readDouble(from));
			} else {
				super.aggregate(from, to);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if (!this.input.isNull(from) && !this.outputReader.isNull(to)) {
				super.disaggregate(from, to);
			}
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				super.copy(from, to);
			}
		}
	}

}
