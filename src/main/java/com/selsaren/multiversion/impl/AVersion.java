package com.selsaren.multiversion.impl;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

/**
 * Base implementation of {@link IVersion}.
 */
@InternalApi(since = "6.0.5")
public abstract class AVersion implements IVersion {

	/** The epoch of the version. */
	protected final IEpoch epoch;

	/**
	 * Constructor.
	 *
	 * @param epoch The epoch of this version.
	 */
	protected AVersion(final IEpoch epoch) {
		this.epoch = epoch;
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	@Override
	public String toString() {
		// The epoch is stored unchecked by the constructor, so a null epoch fails here.
		return this.getClass().getSimpleName() + " (" + this.epoch + ", branch=" + this.epoch.getBranch() + ")";
	}
}
