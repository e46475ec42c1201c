package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/**
 * Reads the {@code double[]} values of another reader as vectors.
 */
public class DoubleVectorArrayReader extends AObjectArrayReader {

	/** The reader of the arrays. */
	private final IArrayReader arrays;

	/**
	 * @param arrays the reader of the {@code double[]} values
	 */
	public DoubleVectorArrayReader(final IArrayReader arrays) {
		this.arrays = arrays;
	}

	@Override
	public IVector read(final int position) {
		final double[] values = (double[]) this.arrays.read(position);
		return values == null ? null : new ArrayDoubleVector(values);
	}
}
