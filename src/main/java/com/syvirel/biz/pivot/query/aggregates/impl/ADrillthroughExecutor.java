package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;

/**
 * Abstract implementation of {@link IDrillthroughExecutor}
 *
 * @param <ContextT>
 *            An extension of {@link IDrillthroughSession}
 *
 */
public abstract class ADrillthroughExecutor<ContextT extends IDrillthroughSession> implements IDrillthroughExecutor {

	/** Current drill through session */
	protected final ContextT context;

	/**
	 * Constructor
	 */
	protected ADrillthroughExecutor(ContextT context) {
		// Stored without a null check; subclasses read the session through this field for the
		// whole execution.
		this.context = context;
	}

}
