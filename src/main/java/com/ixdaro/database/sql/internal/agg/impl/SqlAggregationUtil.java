package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.List;

/**
 * Utilities for the SQL aggregations.
 */
public class SqlAggregationUtil {

	private SqlAggregationUtil() {}

	/**
	 * Gives a reader of the vectors whose elements were computed in several columns, one column per
	 * element. A vector is null where all its columns are null; a null element reads as 0.
	 *
	 * @param columns the columns, in the order of the elements
	 * @param vectorType the type of the vectors
	 * @return the reader of the vectors
	 */
	public static IArrayReader createMultiColumnVectorReader(
			final List<IArrayReader> columns,
			final IFieldType vectorType) {
		switch (vectorType.getContentType()) {
			case DOUBLE_ARRAY:
				return new DoubleVectorArrayReader(new DoubleArrayReader(columns));
			case FLOAT_ARRAY:
				return new MultiColumnVectorReader(columns) {
					@Override
					protected IVector toVector(final int position) {
						final float[] values = new float[columns.size()];
						for (int i = 0; i < values.length; i++) {
							values[i] = columns.get(i).isNull(position) ? 0 : columns.get(i).readFloat(position);
						}
						return new ArrayFloatVector(values);
					}
				};
			case LONG_ARRAY:
				return new MultiColumnVectorReader(columns) {
					@Override
					protected IVector toVector(final int position) {
						final long[] values = new long[columns.size()];
						for (int i = 0; i < values.length; i++) {
							values[i] = columns.get(i).isNull(position) ? 0 : columns.get(i).readLong(position);
						}
						return new ArrayLongVector(values);
					}
				};
			case INTEGER_ARRAY:
				return new MultiColumnVectorReader(columns) {
					@Override
					protected IVector toVector(final int position) {
						final int[] values = new int[columns.size()];
						for (int i = 0; i < values.length; i++) {
							values[i] = columns.get(i).isNull(position) ? 0 : columns.get(i).readInt(position);
						}
						return new ArrayIntegerVector(values);
					}
				};
			default:
				throw new IllegalArgumentException("Cannot build vectors of type " + vectorType + " from several columns");
		}
	}

	/** Reader of vectors built from several columns. */
	private abstract static class MultiColumnVectorReader extends AObjectArrayReader {

		/** The columns, in the order of the elements. */
		private final List<IArrayReader> columns;

		private MultiColumnVectorReader(final List<IArrayReader> columns) {
			this.columns = columns;
		}

		@Override
		public IVector read(final int position) {
			return this.columns.stream().allMatch(c -> c.isNull(position)) ? null : toVector(position);
		}

		/**
		 * @param position a position where a column is not null
		 * @return the vector at this position
		 */
		protected abstract IVector toVector(int position);
	}
}
