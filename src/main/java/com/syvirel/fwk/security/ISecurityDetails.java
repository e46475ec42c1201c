package com.syvirel.fwk.security;

import java.util.Set;

/**
 * The security details of a user: the name of the user and the roles granted to the user.
 */
public interface ISecurityDetails {

	/**
	 * @return The name of the user
	 */
	public String getUserName();

	/**
	 * @return The roles granted to the user
	 */
	public Set<String> getUserRoles();

}
