package com.syvirel.fwk.security;

/**
 * Gives access to the security details of the current user, which follow the work of the user
 * from thread to thread: they are snapshot where the work is submitted, then set on the thread
 * that runs it, and cleared afterwards.
 */
public interface ISecurityFacade {

	/**
	 * @return The security details of the current user, or <code>null</code> if none is set
	 */
	public ISecurityDetails snapshotSecurityDetails();

	/**
	 * Sets the security details of the current user of this thread.
	 *
	 * @param securityDetails The security details, may be <code>null</code>
	 */
	public void setSecurityDetails(ISecurityDetails securityDetails);

	/**
	 * Clears the security details of the current user of this thread.
	 */
	public void clearSecurityDetails();

}
