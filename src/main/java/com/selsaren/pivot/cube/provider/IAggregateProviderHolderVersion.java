package com.selsaren.pivot.cube.provider;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;
import java.util.Map;

/** Interface for a version of {@link IAggregateProviderHolderBase}. */
public interface IAggregateProviderHolderVersion extends IVersion {

	/**
	 * @return the fallback provider.
	 */
	IGlobalAggregateProviderVersion getFallbackProvider();

	/**
	 * @return the partial providers of this provider.
	 */
	Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> getPartialProvidersMap();

	/**
	 *
	 * @return the partial provider selector.
	 */
	IPartialProviderSelector getPartialProviderSelector();

	/**
	 * Creates {@link IAggregateProviderExecutionContext} required to, instantiate retrievals on this provider, and
	 * execute them.
	 *
	 * @param task        The cancellable task, which will be set as parent task of the retrievals.
	 * @param cubeFilter  Filter to evaluate each cell against.
	 * @return {@link IAggregateProviderExecutionContext}s.
	 */
	IAggregateProviderExecutionContext createExecutionContext(CancellableCountedCompleter<?> task, ICubeFilter cubeFilter);
	
	/**
	 * Retrieve the specified aggregate provider if it exists.
	 * @param key coordinate of the aggregate provider
	 * @return the retrieved aggregate provider if exists
	 */
	public IAggregateProviderVersion getAggregateProvider(ProviderCoordinate key);

	/**
	 * Returns the most recent versions of all managed hierarchies.
	 *
	 * @return the most recent versions of all managed hierarchies.
	 */
	List<? extends IHierarchyVersion> getHierarchies();

	/**
	 * @return the hierarchical mapping.
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Sets the number of id accessible locally per thread in live.
	 *
	 * @param rangeSharingLimit the number of id accessible locally per thread
	 */
	void setRangeSharingLimit(final int rangeSharingLimit);

	/**
	 * @return the number of id accessible locally per thread in live.
	 */
	int getRangeSharingLimit();

}
