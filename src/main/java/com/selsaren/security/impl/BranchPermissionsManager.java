package com.selsaren.security.impl;

import com.selsaren.security.IBranchPermissionsManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default {@link IBranchPermissionsManager}, from the users and roles that may read each branch.
 */
public class BranchPermissionsManager implements IBranchPermissionsManager {

	/** The users and roles that may read each listed branch, or <code>null</code> when any branch is readable by anyone */
	protected final Map<String, Set<String>> readersByBranch;

	/**
	 * @param readersByBranch The users and roles that may read each branch: a branch that is not listed
	 *        is readable by nobody. <code>null</code> lets anyone read any branch.
	 */
	public BranchPermissionsManager(Map<String, Set<String>> readersByBranch) {
		this.readersByBranch = readersByBranch == null ? null : new HashMap<>(readersByBranch);
	}

	/**
	 * @return A manager that lets anyone read any branch
	 */
	public static BranchPermissionsManager withoutRestrictions() {
		return new BranchPermissionsManager(null);
	}

	@Override
	public Set<String> getReadableBranches(Set<String> userNameAndRoles) {
		final Set<String> branches = new HashSet<>();
		if (this.readersByBranch != null) {
			for (final Map.Entry<String, Set<String>> e : this.readersByBranch.entrySet()) {
				if (!Collections.disjoint(e.getValue(), userNameAndRoles)) {
					branches.add(e.getKey());
				}
			}
		}
		return branches;
	}

	@Override
	public boolean canReadBranch(Set<String> userNameAndRoles, String branch) {
		if (this.readersByBranch == null) {
			return true;
		}
		final Set<String> readers = this.readersByBranch.get(branch);
		return readers != null && !Collections.disjoint(readers, userNameAndRoles);
	}

}
