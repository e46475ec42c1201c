package com.selsaren.multiversion;

/**
 * The head of a branch: its latest version, and the branch it forked from.
 *
 * @param <V> the type of the version
 */
public interface IHeadInfo<V extends IVersion> {

	/**
	 * @return the head version of the branch
	 */
	V getVersion();

	/**
	 * @return the branch of the head version
	 */
	default String getBranch() {
		return getVersion().getEpoch().getBranch();
	}

	/**
	 * @return the parent branch of the branch, or {@code null} if it has none
	 */
	String getParentBranch();

}
