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
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 * Aggregation function summing its int, long, float or double source, or its vectors of these
 * numbers element by element. With a nullable source, the null values are skipped, and the aggregate
 * stays null until a value is contributed.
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

	/**
	 * The numbers keep their type, and so do the vectors of numbers, summed element by element.
	 */
	@Override
	public int getAggregatedType(final int sourceType) {
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		if (Types.isOffHeapVector(sourceType)) {
			return sourceType;
		}
		if (!Types.isPrimitive(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ExtendedContentType.fromType(sourceType)) {
		case INTEGER:
			return Types.isNullable(sourceType) ? Types.TYPE_INT_NULLABLE : Types.TYPE_INT;
		case LONG:
			return Types.isNullable(sourceType) ? Types.TYPE_LONG_NULLABLE : Types.TYPE_LONG;
		case FLOAT:
			return Types.isNullable(sourceType) ? Types.TYPE_FLOAT_NULLABLE : Types.TYPE_FLOAT;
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
		final ExtendedContentType content = Types.isArray(aggregatedType) ? null : ExtendedContentType.fromType(aggregatedType);
		return new SumAggregation(fieldName, this, sourceType, aggregatedType) {
			private static final long serialVersionUID = 60000L;

			@Override
			public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
				if (content == null) {
					return ChunkFactories.chunkMarkedVectorFactory(aggregatedType, isTransient, allocationSettings);
				}
				switch (content) {
				case INTEGER:
					return ChunkFactories.intChunkFactory(isTransient, allocationSettings, nullable);
				case LONG:
					return ChunkFactories.longChunkFactory(isTransient, allocationSettings, nullable);
				case FLOAT:
					return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, nullable);
				default:
					return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, nullable);
				}
			}

			@Override
			protected IAggregationBinding bind(final IArrayReader source, final IArrayWriter aggregates) {
				if (content == null) {
					return new SumBindingVector(source, aggregates);
				}
				switch (content) {
				case INTEGER:
					return nullable ? new SumBindingNullable(new SumBindingInt(source, aggregates), source, aggregates)
							: new SumBindingInt(source, aggregates);
				case LONG:
					return nullable ? new SumBindingLongNullable(source, aggregates) : new SumBindingLong(source, aggregates);
				case FLOAT:
					return nullable ? new SumBindingNullable(new SumBindingFloat(source, aggregates), source, aggregates)
							: new SumBindingFloat(source, aggregates);
				default:
					return nullable ? new SumBindingDoubleNullable(source, aggregates) : new SumBindingDouble(source, aggregates);
				}
			}
		};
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

	/**
	 * Binding summing ints.
	 */
	public static class SumBindingInt extends AAggregationBinding {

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
		public SumBindingInt(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			this.output.addInt(to, this.input.readInt(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			this.output.addInt(to, -this.input.readInt(from));
		}

		@Override
		public void copy(final int from, final int to) {
			this.output.writeInt(to, this.input.readInt(from));
		}
	}

	/**
	 * Binding summing floats.
	 */
	public static class SumBindingFloat extends AAggregationBinding {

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
		public SumBindingFloat(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			this.output.addFloat(to, this.input.readFloat(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			this.output.addFloat(to, -this.input.readFloat(from));
		}

		@Override
		public void copy(final int from, final int to) {
			this.output.writeFloat(to, this.input.readFloat(from));
		}
	}

	/**
	 * Binding summing nullable values with another binding: null values are skipped, and a null sum
	 * takes the first value contributed to it.
	 */
	public static class SumBindingNullable extends AAggregationBinding {

		/** The binding summing the non-null values. */
		protected final IAggregationBinding sum;

		/** The values to sum. */
		protected final IArrayReader input;

		/** The sums. */
		protected final IArrayWriter output;

		/** Reads the sums. */
		protected final IArrayReader outputReader;

		/**
		 * Constructor.
		 *
		 * @param sum the binding summing the non-null values
		 * @param input the values to sum
		 * @param output the sums, also readable
		 */
		public SumBindingNullable(final IAggregationBinding sum, final IArrayReader input, final IArrayWriter output) {
			this.sum = sum;
			this.input = input;
			this.output = output;
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (this.input.isNull(from)) {
				return;
			}
			if (this.outputReader.isNull(to)) {
				this.sum.copy(from, to);
			} else {
				this.sum.aggregate(from, to);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if (!this.input.isNull(from) && !this.outputReader.isNull(to)) {
				this.sum.disaggregate(from, to);
			}
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.sum.copy(from, to);
			}
		}
	}

	/**
	 * Binding summing vectors element by element: null vectors are skipped, and a null sum takes the
	 * first vector contributed to it. A sum that an operation changes is written as a new vector, so
	 * that the vectors it was read from, that may be shared with the source, are never modified.
	 */
	public static class SumBindingVector extends AVectorAggregationBinding {

		/**
		 * Constructor.
		 *
		 * @param input the vectors to sum
		 * @param output the sums, also readable
		 */
		public SumBindingVector(final IArrayReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		protected void doCopy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				writeReadOnlyAggregate(to, readInput(from));
			}
		}

		@Override
		protected void doAggregate(final int fromPosition, final int toPosition) {
			if (this.input.isNull(fromPosition)) {
				return;
			}
			if (this.outputReader.isNull(toPosition)) {
				doCopy(fromPosition, toPosition);
			} else {
				this.output.write(toPosition, sum((IVector) this.outputReader.read(toPosition), readInput(fromPosition), 1));
			}
		}

		@Override
		protected void doDisaggregate(final int fromPosition, final int toPosition) {
			if (!this.input.isNull(fromPosition) && !this.outputReader.isNull(toPosition)) {
				this.output.write(toPosition, sum((IVector) this.outputReader.read(toPosition), readInput(fromPosition), -1));
			}
		}

		/**
		 * @param sum a sum
		 * @param vector a vector of the same type, not longer than the sum
		 * @param sign 1 to add the vector, -1 to subtract it
		 * @return a new vector holding the sum plus or minus the vector
		 */
		protected static IVector sum(final IVector sum, final IVector vector, final int sign) {
			final int contentType = Types.getContentType(sum.getComponentType());
			final IVector result;
			switch (contentType) {
			case Types.CONTENT_INT:
				result = new ArrayIntegerVector(new int[sum.size()]);
				break;
			case Types.CONTENT_LONG:
				result = new ArrayLongVector(new long[sum.size()]);
				break;
			case Types.CONTENT_FLOAT:
				result = new ArrayFloatVector(new float[sum.size()]);
				break;
			default:
				result = new ArrayDoubleVector(new double[sum.size()]);
			}
			result.copyFrom(sum);
			final boolean integral = contentType == Types.CONTENT_INT || contentType == Types.CONTENT_LONG;
			for (int i = 0; i < vector.size(); i++) {
				if (integral) {
					result.addLong(i, sign * vector.readLong(i));
				} else {
					result.addDouble(i, sign * vector.readDouble(i));
				}
			}
			return result;
		}
	}

}
