/*
 * Wraps a user name as the context value stored under IUserAuthentication; equality, hashing and
 * text depend on the name alone, and a null name is accepted and equals another null name.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IUserAuthentication;
import java.util.Objects;

/**
 * Default {@link IUserAuthentication}: the name of the authenticated user.
 */
public class UserAuthentication extends AContextValue implements IUserAuthentication {

	private static final long serialVersionUID = 1L;

	/** The user name. */
	protected final String name;

	/**
	 * @param name the user name
	 */
	public UserAuthentication(String name) {
		this.name = name;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IUserAuthentication.class;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IUserAuthentication clone() {
		// Narrows the clone returned by the parent class to IUserAuthentication, so callers need
		// no cast.
		return (IUserAuthentication) super.clone();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		// An IUserAuthentication that is not a UserAuthentication never compares equal, even with
		// the same name.
		return obj instanceof UserAuthentication && Objects.equals(name, ((UserAuthentication) obj).name);
	}

	@Override
	public String toString() {
		return "UserAuthentication [name=" + name + "]";
	}

}
