package com.selsaren.security;

import java.util.Set;

/**
 * Tells which users and roles may read which branches.
 */
public interface IBranchPermissionsManager {

	/**
	 * @param userNameAndRoles The name of a user and its roles
	 * @return A new mutable set of the branches that the manager lists as readable by any of them
	 */
	Set<String> getReadableBranches(Set<String> userNameAndRoles);

	/**
	 * @param userNameAndRoles The name of a user and its roles
	 * @param branch The name of a branch
	 * @return <code>true</code> if any of them may read the branch
	 */
	boolean canReadBranch(Set<String> userNameAndRoles, String branch);

}
