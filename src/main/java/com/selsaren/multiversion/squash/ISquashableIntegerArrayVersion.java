package com.selsaren.multiversion.squash;

import com.selsaren.index.IIntegerArrayVersion;
import com.selsaren.index.IWritableIntegerArray;

/**
 * A squashable version of an integer array.
 */
public interface ISquashableIntegerArrayVersion
		extends IIntegerArrayVersion, ISquashableVersion<ISquashableIntegerArrayVersion> {

	/**
	 * @return the transition to the next version, or {@code null} if this is the latest one
	 */
	IIntegerArrayTransition getTransition();

	/**
	 * @return the array the version rests on
	 */
	IWritableIntegerArray getBase();

	/**
	 * Squashes into this version all the versions that follow it.
	 */
	void squashAllAfter();

	/**
	 * Registers this version as the oldest one of its base.
	 */
	void markAsOldestVersion();

}
