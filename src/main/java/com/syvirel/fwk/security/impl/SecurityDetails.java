package com.syvirel.fwk.security.impl;

import com.syvirel.fwk.security.ISecurityDetails;

import java.io.Serializable;
import java.util.Set;

/**
 * Immutable {@link ISecurityDetails}.
 */
public class SecurityDetails implements ISecurityDetails, Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = -417346315522094312L;

	/** The name of the user */
	protected final String userName;

	/** The roles of the user */
	protected final Set<String> userRoles;

	/**
	 * @param userName The name of the user
	 * @param userRoles The roles of the user
	 */
	public SecurityDetails(String userName, Set<String> userRoles) {
		this.userName = userName;
		this.userRoles = userRoles == null ? Set.of() : Set.copyOf(userRoles);
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public Set<String> getUserRoles() {
		return userRoles;
	}

	@Override
	public String toString() {
		return userName + " " + userRoles;
	}

}
