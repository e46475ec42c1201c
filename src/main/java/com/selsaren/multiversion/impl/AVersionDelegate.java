package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

/**
 * Base wrapper for {@link IVersion}
 * A delegate version handles a single delegate version, but the actual IVersion type is the type of the delegate
 * @param <V> type of the delegate
 */
public abstract class AVersionDelegate<V extends IVersion> implements IVersion {

	/**
	 * The encapsulated delegate
	 */
	protected final V delegate;
	
	/**
	 * Constructor.
	 * @param delegateVersion the delegate version
	 */
	protected AVersionDelegate(final V delegateVersion) {
		this.delegate = delegateVersion;
	}
	
	/**
	 * Retrieves the delegate version to wrap
	 * @return the delegate 
	 */
	public V getDelegate() {
		return this.delegate;
	}
	
	@Override
	public final IEpoch getEpoch() {
		// Final and always read from the delegate, so a wrapper and its delegate always report the
		// same epoch.
		return this.delegate.getEpoch();
	}
}
