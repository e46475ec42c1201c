package com.ixdaro.chunk.impl;

import com.selsaren.chunk.IArrayReader;

import gnu.trove.map.TIntIntMap;

/**
 * Implementation of an {@link IArrayReader} which applies a mapping between logical indices and index of the underlying
 * {@link IArrayReader} container from which data is read.
 */
public class ArrayReaderWithMapping implements IArrayReader {

	final IArrayReader underlying;
	
	final TIntIntMap mapping;

	public ArrayReaderWithMapping(IArrayReader underlying, TIntIntMap mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	@Override
	public boolean isNull(int position) {
		// Each read first resolves the logical position through the map. A position with no entry
		// yields the map's no-entry value, so the read goes to that underlying index instead of
		// failing.
		return underlying.isNull(mapping.get(position));
	}

	@Override
	public Object read(int position) {
		return underlying.read(mapping.get(position));
	}

	@Override
	public int readInt(int position) {
		return underlying.readInt(mapping.get(position));
	}

	@Override
	public long readLong(int position) {
		return underlying.readLong(mapping.get(position));
	}

	@Override
	public float readFloat(int position) {
		return underlying.readFloat(mapping.get(position));
	}

	@Override
	public double readDouble(int position) {
		return underlying.readDouble(mapping.get(position));
	}

	@Override
	public boolean readBoolean(int position) {
		return underlying.readBoolean(mapping.get(position));
	}
}
