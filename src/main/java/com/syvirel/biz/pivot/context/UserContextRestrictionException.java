/*
 * Runtime exception for when the execution context forbids reading user context values, either all
 * of them or those of one context value type.
 */
package com.syvirel.biz.pivot.context;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Indicates that the current execution context does
 * not allow access to user context values.
 */
public class UserContextRestrictionException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = -2008062249953373105L;
	
	/**
	 * Null when the restriction is global, set by the no-argument constructor; otherwise the
	 * refused context value type.
	 */
	protected final Class<? extends IContextValue> contextType;

	public UserContextRestrictionException() {
		super("The current execution context does not allow global access to user context values.");
		this.contextType = null;
	}
	
	public UserContextRestrictionException(Class<? extends IContextValue> contextType) {
		// contextType must not be null, because its canonical name is read to build the message.
		super("The current execution context does not allow access to context values of type: " + contextType.getCanonicalName());
		this.contextType = contextType;
	}

	public Class<? extends IContextValue> getContextType() {
		return contextType;
	}
}
