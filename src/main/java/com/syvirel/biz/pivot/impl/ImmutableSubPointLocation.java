package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IPointLocation;

/**
 * 
 * Class designed to represent fully a point (a leaf).
 * 
 * 
 */
public class ImmutableSubPointLocation
		extends
		ASubPointLocation implements IPointLocation {

	/** The hash code value for this object. */
	protected final int hashCode;

	/**
	 * 
	 * Constructor.
	 * 
	 * Creates a point from its builder.
	 *
	 * @param pointBuilder
	 * @param rangeCoordValues
	 */
	public ImmutableSubPointLocation(PointLocationBuilder pointBuilder, int[] rangeCoordValues) {
		// Do a defensive copy of coordValues array
		super(pointBuilder, rangeCoordValues.clone());

		// Compute the hashcode on creation.
		this.hashCode = computeHashCode();
	}

	/**
	 * The hash is computed once in the constructor, over a cloned array. Later changes to the
	 * caller's array do not affect it.
	 */
	@Override
	public int hashCode() {
		return hashCode;
	}
	
	/**
	 * This instance is already immutable, so it is returned as is.
	 */
	@Override
	public IPointLocation asImmutable() {
		return this;
	}

}
