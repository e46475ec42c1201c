package com.syvirel.fwk.security.impl;

import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

/**
 * {@link ISecurityFacade} that holds the security details of the current user per thread. The
 * details are shared by all the instances of this class.
 */
public class SecurityFacade implements ISecurityFacade {

	/** The security details of the current user, per thread */
	protected static final ThreadLocal<ISecurityDetails> CURRENT = new ThreadLocal<>();

	@Override
	public ISecurityDetails snapshotSecurityDetails() {
		return CURRENT.get();
	}

	@Override
	public void setSecurityDetails(ISecurityDetails securityDetails) {
		if (securityDetails == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(securityDetails);
		}
	}

	@Override
	public void clearSecurityDetails() {
		CURRENT.remove();
	}

}
