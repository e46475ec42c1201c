/*
 * Wraps another IArrayReader and forwards each call to it at the same position, except read, which
 * first checks isNull and then returns null instead of calling the wrapped read.
 */
package com.ixdaro.chunk.impl;

import com.selsaren.chunk.IArrayReader;

public class NullableArrayReader implements IArrayReader {
	
	protected final IArrayReader underlying;

	@Override
	public boolean isNull(int position) {
		return underlying.isNull(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return underlying.readBoolean(position);
	}

	@Override
	public int readInt(int position) {
		return underlying.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return underlying.readLong(position);
	}

	@Override
	public float readFloat(int position) {
		return underlying.readFloat(position);
	}

	@Override
	public double readDouble(int position) {
		return underlying.readDouble(position);
	}

	@Override
	public Object read(int position) {
		// This calls this.isNull rather than underlying.isNull, so a subclass that overrides
		// isNull also changes which positions read reports as null.
		if (isNull(position)) {
			return null;
		}
		
		return underlying.read(position);
	}

	/**
	 * Constructor.
	 * 
	 * @param reader the base reader to decorate
	 */
	public NullableArrayReader(IArrayReader reader) {
		this.underlying = reader;
	}

}
