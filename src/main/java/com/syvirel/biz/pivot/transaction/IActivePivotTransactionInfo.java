package com.syvirel.biz.pivot.transaction;

import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IActivePivotVersionAware;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.query.aggregates.IAsyncProcessedEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Any information related to a transaction on an {@link IActivePivot}, typically sent to {@link ITransactionListener}s.
 * 
 */
public interface IActivePivotTransactionInfo extends ITransactionInfo, IActivePivotVersionAware, IAsyncProcessedEvent {

	/**
	 * @return The {@link IActivePivotVersion} representing the state of the {@link IActivePivot} at the end of the transaction.
	 */
	@Override
	IActivePivotVersion getActivePivotVersion();

	/**
	 * @return The number of added facts.
	 */
	long getNbAddedFacts();

	/**
	 * @return The number of removed facts.
	 */
	long getNbRemovedFacts();


	/**
	 * Computes a set of {@link ILocation} that is affected by the added objects in this transaction.
	 * This set always include the input base location.
	 *
	 * @param initialLocations a collection of partial {@link ILocation}s
	 * @return a set of <code>locations</code> including the input locations whose aggregates are impacted by the added objects
	 *
	 * @deprecated in favor of {@link #expandImpactedLocationsAsync(CountedCompleter, Collection, com.selsaren.pivot.cube.provider.IExpandLocationsResult)}
	 */
	@Deprecated
	Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> initialLocations) throws ActivePivotTransactionException;

	/**
	 * Computes a set of {@link ILocation} that is affected by the removed objects in this transaction.
	 * This set always include the input base location.
	 *
	 * @param initialLocations a collection of partial {@link ILocation}s
	 * @return a set of <code>locations</code> including the input locations whose aggregates are impacted by the removed objects
	 *
	 * @deprecated in favor of {@link #expandImpactedLocationsAsync(CountedCompleter, Collection, com.selsaren.pivot.cube.provider.IExpandLocationsResult)}
	 */
	@Deprecated
	Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> initialLocations) throws ActivePivotTransactionException;


	/**
	 * Computes a set of {@link ILocation} that is affected by the added and removed objects in this transaction asynchronously.
	 * This set always include the input base locations.
	 * For each initial location, each coordinate on a hierarchy is translated onto every aggregation basis of the impacted hierarchy.
	 * In other words, locations obtained this way are fully aggregated (all coordinates map on base hierarchies aggregation bases). The number or results
	 * may be big as it is obtained by computing products of multiplications.
	 *
	 * @param task parent task to run the expansion task into.
	 * @param impactedSubLocations a set of partial locations to perform aggregation expansion from.
	 * @param result result handler handling the computation outcome.
	 */
	void expandImpactedLocationsAsync(CountedCompleter<?> task, Collection<ILocation> impactedSubLocations, IExpandLocationsResult result);

	/**
	 * List of {@link IHierarchy}s in which an added fact resulted in the creation of a new {@link IMember}
	 * 
	 */
	int[] getHierarchiesWithNewMember();

	/**
	 * List of {@link IHierarchy}s impacted by the removal of a fact
	 * 
	 */
	int[] getHierarchiesWithRemovedMember();
	
	/**
	 * @return the newly created {@link IMember}s.
	 */
	Map<IHierarchy, List<? extends IMember>> getNewMembers();

	/**
	 * @return the removed {@link IMember}s.
	 */
	Map<IHierarchy, List<? extends IMember>> getRemovedMembers();
	
}
