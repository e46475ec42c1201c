package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;

/**
 * Epoch management policy that keeps only the head of each branch: at each commit, the epochs of
 * the committed branch older than its head are released. Marked epochs are kept until they are
 * unmarked.
 */
public class KeepLastEpochPolicy extends ADefaultEpochPolicy {

	@Override
	public void onCommit(final IEpoch committedEpoch, final IEpochHistory history) {
		// A shadow epoch does not replace the head of its branch
		if (committedEpoch.isShadow()) {
			return;
		}
		final String branch = committedEpoch.getBranch();
		final IBranchInfo info = BranchInfo.asMap(history.getBranches()).get(branch);
		if (info == null) {
			return;
		}
		// The head of the branch in this history may be older than the committed epoch
		final long keptEpoch = Math.min(info.getHead(), committedEpoch.getId());
		history.releaseEpochs(branch, node -> node.getEpoch().getId() < keptEpoch);
	}

}
