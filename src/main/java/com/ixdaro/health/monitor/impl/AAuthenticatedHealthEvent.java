package com.ixdaro.health.monitor.impl;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

/**
 * Base of the health events raised on behalf of a user: it records the user authenticated in the
 * thread that raised the event.
 */
public abstract class AAuthenticatedHealthEvent extends AHealthEvent {

	/** The name of the user that raised the event, or <code>null</code> if none is authenticated */
	protected final String userName;

	/**
	 * Creates an event raised now, by the current thread and its authenticated user.
	 */
	protected AAuthenticatedHealthEvent() {
		final ISecurityDetails details = Registry.create(ISecurityFacade.class).snapshotSecurityDetails();
		this.userName = details == null ? null : details.getUserName();
	}

	/**
	 * @return The name of the user that raised the event, or <code>null</code> if none was authenticated
	 */
	public String getUserName() {
		return this.userName;
	}

}
