package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IPointLocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationPattern;

/**
 * Reader over one position of a point location list. setPosition moves the same instance to
 * another point, so the hashcode is cached per position and asImmutable() is needed for a stable
 * copy.
 */
public class PointLocationListReader extends APointLocationListReader {

	/** Position of the location in the list */
	protected int position;

	/** Indicates whether the hashcode of this location has been computed */
	protected volatile boolean hashCodeComputed = false;

	/** Location hashcode in the list */
	protected int hashCode;

	/**
	 * Constructor.
	 * 
	 * @param points
	 */
	public PointLocationListReader(IPointLocationList points) {
		this(points, 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param points
	 * @param initialPosition
	 */
	public PointLocationListReader(IPointLocationList points, int initialPosition) {
		super(points);
		this.position = initialPosition;
	}

	@Override
	public IPointLocationPattern getPointLocationPattern() {
		return points.getScope().getPointLocationPattern();
	}

	/**
	 * Set the current position in the list (always technical)
	 * 
	 * @param position
	 */
	public void setPosition(int position) {
		// Clear the cache before moving so the next hashCode() recomputes for the new position.
		hashCodeComputed = false;
		this.position = position;
	}

	@Override
	protected int getPosition() {
		return position;
	}

	protected static int computeHashCode(IPointLocationList pointList, int position) {
		return pointList.computeHashCode(position);
	}

	/**
	 * Hashcode of this reader.
	 * 
	 * @return the cached or computed hashcode
	 */
	@Override
	public int hashCode() {
		// hashCodeComputed is volatile and written after hashCode, so a thread that sees true also
		// sees the stored value.
		if (hashCodeComputed) {
			return hashCode;
		} else {
			hashCode = computeHashCode(points, position);
			hashCodeComputed = true;
			return hashCode;
		}
	}

	@Override
	public IPointLocation asImmutable() {
		// Freezes the current position and hashcode so the result stays valid, for example as a
		// map key, after this reader moves.
		return new ImmutablePointLocationListReader(this.points, this.position, this.hashCode());
	}

	/**
	 * Version of #PointLocationListReader with un-mutable position to maintain #hashcode.
	 */
	public static class ImmutablePointLocationListReader extends APointLocationListReader implements IPointLocation {

		/** Position of the location in the list */
		protected final int position;

		/** Location hashcode in the list */
		protected final int hashCode;

		public ImmutablePointLocationListReader(IPointLocationList points, int position, int hashCode) {
			super(points);
			this.position = position;
			this.hashCode = hashCode;
		}

		public ImmutablePointLocationListReader(IPointLocationList points, int position) {
			// Computes the hashcode from the list, the same way the mutable reader does for that
			// position.
			this(points, position, computeHashCode(points, position));
		}

		@Override
		public IPointLocationPattern getPointLocationPattern() {
			return points.getScope().getPointLocationPattern();
		}

		@Override
		public IPointLocation asImmutable() {
			return this;
		}

		@Override
		protected int getPosition() {
			return position;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

	}
}
