package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;

/**
 * Base of the {@link IArrayReader readers} whose values are objects: the primitive reads convert
 * the object read.
 */
abstract class AObjectArrayReader implements IArrayReader {

	@Override
	public boolean isNull(final int position) {
		return read(position) == null;
	}

	@Override
	public boolean readBoolean(final int position) {
		return (Boolean) read(position);
	}

	@Override
	public int readInt(final int position) {
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}
}
