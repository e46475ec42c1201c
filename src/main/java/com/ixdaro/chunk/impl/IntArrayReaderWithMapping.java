package com.ixdaro.chunk.impl;

import com.selsaren.chunk.IArrayReader;

import gnu.trove.map.TIntIntMap;

/**
 * Implementation of {@link IArrayReader} which decorates an array of integer to apply
 * <b>a mapping between logical position and base array index</b>.
 * The {@link #read(int)} and {@link #readInt(int)} method both access the base array using the specified
 * base array index for a given logical position, which is obtained through a {@link TIntIntMap}.
 */
public class IntArrayReaderWithMapping implements IArrayReader {

	final int[] underlying;
	
	final TIntIntMap mapping;

	public IntArrayReaderWithMapping(int[] underlying, TIntIntMap mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	@Override
	public boolean isNull(int position) {
		// A primitive int array cannot hold null, so no position is ever null.
		return false;
	}

	@Override
	public Object read(int position) {
		return readInt(position);
	}

	@Override
	public int readInt(int position) {
		// An unmapped position resolves to the map's no-entry value. An index outside the array
		// throws ArrayIndexOutOfBoundsException.
		return underlying[mapping.get(position)];
	}

}
