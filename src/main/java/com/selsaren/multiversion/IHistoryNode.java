package com.selsaren.multiversion;

/**
 * A node of an {@link IEpochHistory}: an epoch, with the branch it belongs to and the parent of
 * that branch.
 */
public interface IHistoryNode {

	/**
	 * @return the epoch held by this node
	 */
	IEpoch getEpoch();

	/**
	 * @return the branch of the epoch
	 */
	default String getBranch() {
		return getEpoch().getBranch();
	}

	/**
	 * @return the parent branch of the epoch's branch, or {@code null} if it has none
	 */
	String getParentBranch();

}
