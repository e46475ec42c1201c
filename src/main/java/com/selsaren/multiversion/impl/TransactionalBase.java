package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;

/**
 * Base implementation of {@link ITransactionalBase}, that holds the oldest version based on it.
 *
 * @param <V> the type of the versions
 */
public abstract class TransactionalBase<V extends IVersion> implements ITransactionalBase {

	/** The oldest version based on this base. */
	protected volatile V oldestVersion;

	/**
	 * @param <T> the expected type of the version
	 * @return the oldest version based on this base
	 */
	@SuppressWarnings("unchecked")
	public <T extends V> T getOldestVersion() {
		return (T) this.oldestVersion;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setOldestVersion(final IVersion version) {
		this.oldestVersion = (V) version;
	}

}
