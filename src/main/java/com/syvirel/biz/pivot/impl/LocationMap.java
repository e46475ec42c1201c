package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;

import java.util.HashMap;

/**
 * A {@link HashMap} specialization that uses {@link ILocation} as Key. 
 *
 * @param <V> the type of the values
 */
@SuppressWarnings("serial")
public final class LocationMap<V> extends HashMap<ILocation, V> {

	/**
	 * Keys rely on ILocation equals and hashCode. A key changed after insertion can no longer be
	 * found.
	 */
	public LocationMap() { }
	
	public LocationMap(int initialCapacity) {
		super(initialCapacity);
	}
	
}
