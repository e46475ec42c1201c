package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.impl.Dictionary;
import com.syvirel.biz.pivot.ILocation;
import java.util.Arrays;

/**
 * A dictionary of locations that tells locations apart by their coordinates only, whatever their
 * implementation: two equal locations of different classes, which may have different hash codes,
 * get the same position.
 */
public class LocationDictionary extends Dictionary<ILocation> {

	private static final long serialVersionUID = 1L;

	@Override
	protected int hashCode(final ILocation key) {
		// The table slots use the low bits only, so the high bits are mixed in
		final int h = Arrays.deepHashCode(key.arrayCopy()) * 0x9E3779B9;
		return h ^ (h >>> 16);
	}

	@Override
	protected boolean equals(final ILocation key, final int address) {
		final ILocation recorded = read(address);
		return recorded == key || LocationUtil.equals(key, recorded);
	}

}
