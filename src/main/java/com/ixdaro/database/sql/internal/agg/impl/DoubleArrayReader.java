package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Reads, at each position, the values of several columns as one {@code double[]}, one element per
 * column. The array is null where all the columns are null; a null element reads as 0.
 */
public class DoubleArrayReader extends AObjectArrayReader {

	/** The columns, in the order of the elements. */
	private final List<IArrayReader> columns;

	/**
	 * @param columns the columns, in the order of the elements
	 */
	public DoubleArrayReader(final List<IArrayReader> columns) {
		this.columns = columns;
	}

	@Override
	public double[] read(final int position) {
		if (this.columns.stream().allMatch(c -> c.isNull(position))) {
			return null;
		}
		final double[] values = new double[this.columns.size()];
		for (int i = 0; i < values.length; i++) {
			final IArrayReader column = this.columns.get(i);
			values[i] = column.isNull(position) ? 0 : column.readDouble(position);
		}
		return values;
	}
}
