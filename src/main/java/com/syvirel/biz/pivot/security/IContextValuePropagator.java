package com.syvirel.biz.pivot.security;

/**
 * API to set the context value for the time of the current request
 */
public interface IContextValuePropagator {
	
	/**
	 * Set the user context value
	 */
	void setUserContext();
	
	/**
	 * Clear the user context value
	 */
	void clearUserContext();
	
	/**
	 * Temporarily forbid access to all cube for user, and allow access to admin
	 */
	public void forbidAccessToAllCubes();
}
