package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IPointLocation;

/**
 * Implementation of {@link IPointLocation} for {@link PointLocationBuilder}. This class can be reused by
 * modifying the range coordinate values.
 *
 *
 */
public class MutableSubPointLocation extends ASubPointLocation {

	/** Flag saying if the hash code has been computed */
	protected volatile boolean hashCodeComputed;
	/** hash code */
	protected int hashCode;

	/**
	 * Constructor.
	 *
	 * @param writer The writer containing the location pattern and the range coordinate values.
	 */
	public MutableSubPointLocation(final PointLocationBuilder writer) {
		super(writer, writer.rangeCoordValues);
		this.hashCodeComputed = false;
	}

	/**
	 * Reset the location. Must be called after the change of the range coordinate is modified.
	 */
	public void resetLocation() {
		// Without this, hashCode() keeps returning the value computed for the old range values.
		this.hashCodeComputed = false;
	}

	/**
	 * Generates an immutable copy of this location.
	 *
	 * @return the immutable copy
	 */
	@Override
	public IPointLocation asImmutable() {
		return new ImmutableSubPointLocation(this.builder, this.rangeCoordValues);
	}

	/**
	 * Returns a hash code for this point location. The hash code is computed once, its value is then kept for subsequent
	 * calls.
	 */
	@Override
	public int hashCode() {
		if (!this.hashCodeComputed) {
			// We use the fact that hash computation is costly and idempotent by
			// not protecting it with a lock. The worst case is that 2 threads
			// compute the hash code at same time.
			this.hashCode = this.computeHashCode();
			// Don't forget to set the hashCodeComputed flag *after* the hash
			// has been computed.
			this.hashCodeComputed = true;
		}
		// The plain hashCode write happens before the volatile flag write. A thread that reads the
		// flag as true therefore also sees the hash.
		return this.hashCode;
	}

}
