package com.selsaren.multiversion;

/**
 * Information about a branch of an {@link IEpochHistory}: its name, where it forked from its
 * parent branch, and the epochs it spans.
 */
public interface IBranchInfo {

	/**
	 * @return the name of the branch
	 */
	String getName();

	/**
	 * @return the name of the branch this branch forked from, or {@code null} for a root branch
	 */
	String getParentBranch();

	/**
	 * @return the id of the epoch of the parent branch this branch forked from, or
	 *         {@link IEpoch#NULL_EPOCH_ID} for a root branch
	 */
	long getForkPoint();

	/**
	 * @return the id of the first epoch of the branch
	 */
	long getStart();

	/**
	 * @return the id of the last epoch of the branch, shadow epochs included
	 */
	long getEnd();

	/**
	 * @return the id of the last non-shadow epoch of the branch
	 */
	long getHead();

}
