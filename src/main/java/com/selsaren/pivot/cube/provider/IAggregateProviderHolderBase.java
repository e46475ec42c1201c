package com.selsaren.pivot.cube.provider;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Map;

/**
 * Manages underlying aggregate providers.
 *
 */
public interface IAggregateProviderHolderBase {

	/**
	 * Default number of contiguous ids per range during the sharing of ids between ranges.
	 */
	public static final int DEFAULT_RANGE_SHARING = 1_000_000;
	/**
	 * Property to set the number of contiguous ids per range during the sharing of the ids between ranges.
	 */
	public static final String RANGE_SHARING = "rangeSharing";

	/**
	 * Returns the underlying active pivot context.
	 *
	 * @return the underlying active pivot context.
	 */
	@SuppressWarnings("javadoc")
	IActivePivotContext getContext();

	/**
	 * @return the fallback provider.
	 */
	IMultiVersionGlobalAggregateProvider getFallbackProvider();

	/**
	 * @return the partial providers of this holder.
	 */
	Map<ProviderCoordinate, ? extends IPartialAggregateProvider> getPartialProviders();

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

	/**
	 * @return the hierarchical mapping.
	 */
	@SuppressWarnings("javadoc")
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * @return the coordinate of the fallback provider.
	 */
	ProviderCoordinate getFallbackProviderCoordinate();

}
