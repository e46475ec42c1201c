package com.selsaren.multiversion.impl;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.multiversion.IMultiVersion;

/**
 * Base implementation of {@link IMultiVersion}.
 * 
 * @param <V> type of the versions of this multi-version
 */
@InternalApi(since = "6.0.5")
public abstract class AMultiVersion<V extends AVersion> implements IMultiVersion {
	
	/**
	 * The most recent version of this multi-version
	 */
	private volatile V latest;
	
	
	@Override
	public V getMostRecentVersion() {
		// latest is volatile, so a version published by setLatest on another thread is seen here.
		return this.latest;
	}
	
	/**
	 * Updates the current version of this multi-version
	 * @param newLatest the version to publish
	 */
	protected void setLatest(final V newLatest) {
		this.latest = newLatest;
	}
	
}
