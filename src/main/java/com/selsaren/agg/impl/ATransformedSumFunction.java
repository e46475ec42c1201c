package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;

/**
 * Base of the functions summing a transform of each value of their long or double source, such as
 * its square or its absolute value. Types and null values are handled as by the {@link SumFunction},
 * and the partial sums, already transformed, are merged as by it.
 */
public abstract class ATransformedSumFunction extends ASignedSumFunction {

	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param key the plugin key of the function
	 */
	protected ATransformedSumFunction(final String key) {
		super(key, true);
	}

	/**
	 * @param value a long value of the source
	 * @return the value to sum in its place
	 */
	protected abstract long transform(long value);

	/**
	 * @param value a double value of the source
	 * @return the value to sum in its place
	 */
	protected abstract double transform(double value);

	/**
	 * @param source the values to sum
	 * @return the transformed values, null where the source is null
	 */
	@Override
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
				return transform(source.readLong(position));
			}

			@Override
			public double readDouble(final int position) {
				return transform(source.readDouble(position));
			}
		};
	}

}
