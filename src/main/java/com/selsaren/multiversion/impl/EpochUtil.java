package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

/**
 * Utilities on {@link IEpoch epochs}.
 */
public class EpochUtil {

	private EpochUtil() {}

	/**
	 * @param epoch an epoch
	 * @param branch a branch name
	 * @return {@code true} if the epoch is on the given branch
	 */
	public static boolean belongsTo(final IEpoch epoch, final String branch) {
		return branch.equals(epoch.getBranch());
	}

	/**
	 * A what-if epoch is a simulation: it is either shadow, or on another branch than the master one.
	 *
	 * @param branch the branch of the epoch
	 * @param shadow whether the epoch is shadow
	 * @return {@code true} if the epoch is a what-if one
	 */
	public static boolean isWhatIf(final String branch, final boolean shadow) {
		return shadow || !IEpoch.MASTER_BRANCH_NAME.equals(branch);
	}

}
