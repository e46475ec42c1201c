/*
 * Multi-version holder of a set of aggregate providers, narrowing the inherited transaction and
 * version accessors to holder-specific types so callers need no casts.
 */
package com.selsaren.pivot.cube.provider;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

/**
 * Multi-version holder managing a set of aggregate providers.
 *
 */
public interface IMultiVersionAggregateProviderHolder extends IAsyncTransactionalMultiVersion, ICompressibleMultiVersion, IMemoryMonitored, IMonitoredComponent {

	/**
	 * The narrowed type exposes the add and removal collectors keyed by provider coordinate.
	 */
	@Override
	IAggregateProviderHolderTransaction getTransaction();

	@Override
	IAggregateProviderHolderTransaction getOrCreateTransaction();

	/**
	 * Narrowed to a squashable holder version.
	 */
	@Override
	ISquashableAggregateProviderHolderVersion getMostRecentVersion();

	/**
	 * @return the base holder.
	 */
	public IAggregateProviderHolderBase getBase();

}
