package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IEpochManager;

/**
 * Default management policy for epochs.
 * <p>
 * It will do what is expected from it, i.e. nothing.
 * 
 *
 */
public abstract class ADefaultEpochPolicy implements IEpochManagementPolicy {

	/** Default invocation interval */
	public static final long DEFAULT_INVOCATION_INTERVAL = -1L;

	/** Default configuration for {@link #discardAtCommit()}. */
	public static final boolean DEFAULT_DISCARD_AT_COMMIT = false;

	/** Default configuration for {@link #discardTriggeredByGc()}. */
	public static final boolean DEFAULT_DISCARD_ON_GC = true;

	/** Invocation interval. */
	protected long invokeInterval = DEFAULT_INVOCATION_INTERVAL;

	/**
	 * Whether we should discard everything possible at commit. This can be
	 * managed through setters methods.
	 */
	protected boolean discardAtCommit = DEFAULT_DISCARD_AT_COMMIT;

	/** Whether to discard when the garbage collector notify epochs. */
	protected boolean discardTriggeredByGc = DEFAULT_DISCARD_ON_GC;

	/**
	 * {@inheritDoc} Does nothing.
	 */
	@Override
	public void invoke(IEpochManager epochManager) {
		// nothing to do here.
	}

	/**
	 * Returns -1 unless a subclass assigns invokeInterval. invoke does nothing whatever the
	 * interval.
	 */
	@Override
	public long getInvokeInterval() {
		return this.invokeInterval;
	}

	/**
	 * By default nothing is discarded at commit and discarding follows garbage collector
	 * notifications. Both fields are protected so that subclasses can change them.
	 */
	@Override
	public boolean discardAtCommit() {
		return this.discardAtCommit;
	}

	@Override
	public boolean discardTriggeredByGc() {
		return this.discardTriggeredByGc;
	}

}
