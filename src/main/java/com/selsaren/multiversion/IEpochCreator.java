package com.selsaren.multiversion;

/**
 * Interface for generating epochs.
 *
 *
 */
public interface IEpochCreator {

	/**
	 * Create a new epoch based on the given parameters.
	 *
	 * @param branch the epoch branch.
	 * @param shadow whether the new epoch is shadow or not.
	 * @return the new epoch.
	 */
	IEpoch createNewEpoch(String branch, boolean shadow);
}
