package com.selsaren.pivot.cube.provider;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.multiversion.IAsyncTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/** Interface for transaction made to an {@link IGlobalAggregateProviderBase}. */
public interface IGlobalAggregateProviderTransaction extends IAsyncTransaction {

	/**
	 * Returns the addition collector of the global provider.
	 *
	 * @return the addition collector.
	 */
	public IGlobalAggregateCollector getAddsCollector();

	/**
	 * Returns the removal collector of the global provider.
	 *
	 * @return the removal collector.
	 */
	public IGlobalAggregateCollector getRemovalsCollector();

	/**
	 * Returns all the addition collectors (including the fallback aggregate provider's).
	 *
	 * @return addition collectors.
	 */
	Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors();

	/**
	 * Returns all the removal collectors (including the fallback aggregate provider's).
	 *
	 * @return removal collectors.
	 */
	Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors();

	/**
	 * @return The base of the aggregate provider.
	 */
	public IGlobalAggregateProviderBase getBase();

	/**
	 * Expands a set of locations on the provider.
	 *
	 * @param executor                  Executor for the task.
	 * @param transactions              Transactions (might be the current one).
	 * @param addHierarchies            The hierarchies whose versions are the addition ones pre-changes.
	 * @param removalHierarchies        The hierarchies whose versions are the removal ones pre-changes.
	 * @param nThreads                  The maximum number of threads that can be used during the expansion.
	 * @param hierarchies               Remaining hierarchies of the provider manager, whose version is the one
	 *                                  commited before the changes.
	 * @param maxExpandedLocations      The maximum number of expanded locations in each provider.
	 * @param locations                 Location to expand and to update.
	 * @param isTransactionOfAddLocation Whether the location to expand is added or removed.
	 * @param result                    Storage for the result.
	 */
	void expandLocationsAsync(
			CountedCompleter<?> executor,
			List<? extends IGlobalAggregateProviderTransaction> transactions,
			List<? extends IHierarchy> addHierarchies,
			List<? extends IHierarchy> removalHierarchies,
			long nThreads,
			List<? extends IHierarchy> hierarchies,
			long maxExpandedLocations,
			Collection<ILocation> locations,
			boolean isTransactionOfAddLocation,
			IExpandLocationsResult result);
}
