package com.selsaren.multiversion.squash;

import com.selsaren.index.ILongArrayVersion;
import com.selsaren.index.IWritableLongArray;

/**
 * A squashable version of a long array.
 */
public interface ISquashableLongArrayVersion
		extends ILongArrayVersion, ISquashableVersion<ISquashableLongArrayVersion> {

	/**
	 * @return the transition to the next version, or {@code null} if this is the latest one
	 */
	ILongArrayTransition getTransition();

	/**
	 * @return the array the version rests on
	 */
	IWritableLongArray getBase();

	/**
	 * Squashes into this version all the versions that follow it.
	 */
	void squashAllAfter();

}
