package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IAsyncTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Collection;
import java.util.List;

/**
 * Interface for a transaction on an aggregate provider.
 */
public interface IAggregateProviderTransaction extends IAsyncTransaction {

	/** @return the addition collector. */
	public IAggregateCollector getContributionCollector();

	/** @return the removal collector. */
	public IAggregateCollector getRemovalCollector();

	/**
	 * Expands the provided locations in the base and store them in the given result.
	 *
	 * @param previousTransactionExpansionContext Expansion context used by the base.
	 * @param addCollectors Addition collectors of the previous transactions.
	 * @param removalCollectors Removal collectors of the previous transactions.
	 * @param hierarchies Hierarchies used for location expansion.
	 * @param locations Location to expand.
	 * @param isTransactionOfAddLocation Whether the location is an add or a removal.
	 * @param result Storage for the result.
	 */
	void expandLocations(
			IAggregateCollector.IAggregateCollectorExpansionContext previousTransactionExpansionContext,
			List<? extends IAggregateCollector> addCollectors,
			List<? extends IAggregateCollector> removalCollectors,
			List<? extends IHierarchy> hierarchies,
			Collection<? extends ILocation> locations,
			boolean isTransactionOfAddLocation,
			IExpandLocationsResult result);

}
