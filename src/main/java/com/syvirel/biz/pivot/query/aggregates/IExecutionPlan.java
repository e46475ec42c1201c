package com.syvirel.biz.pivot.query.aggregates;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Collection;

/**
 * ExecutionPlan for a retrieval.
 */
public interface IExecutionPlan {

	IAggregatesRetrieval[] getSiblings(IAggregatesRetrieval retrieval);

	int getMaxNumPartitions();

	/**
	 * Return the partitioning used for this retrieval.
	 *
	 * @return the partitioning snapshot
	 */
	IPartitioningSnapshot getPartitioning();

	ICubeFilter getFilter();

	IMeasuresProvider getMeasuresProvider();

	IHierarchicalMapping getHierarchicalMapping();

	String printPartitioning();

	/**
	 * One writer per partition of the post-processed retrieval.
	 */
	ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IPostProcessedRetrieval postProcessedRetrieval, int partitionId);

	IInternalActivePivotAggreggatesRetriever getRetriever();

	IRetrievalResultTracker spawnRetrievalResultTracker();

	/**
	 * Save the result of a partial or full retrieval.
	 *
	 * @param scopeLocation          retrieval location
	 * @param numberOfDependencies The number of times the result of that retrieval will be read.
	 * @param result               the result to save
	 */
	void writePartitionedResults(
			ILocation scopeLocation,
			int numberOfDependencies,
			IInternalAggregatesRetrievalResult result);

	/**
	 * Counterpart of writePartitionedResults for the same scope location.
	 */
	IInternalAggregatesRetrievalResult readPartitionedResults(ILocation location, int numberOfDependencies);

	/**
	 * Increment the dependency count on the scope holder, if any corresponds to the specified measure and scope location,
	 * so that the holder is not erased when it is read.
	 *
	 * @param measure The measure.
	 * @param location The scope location.
	 * @param incrementValue The dependency count value to add.
	 */
	void incrementDependencyInHolders(IMeasureMember measure, IScopeLocation location, int incrementValue);

	/**
	 * Decrement the dependency count on the all the scope holders, if any corresponds to the specified measures.
	 *
	 * @param measures The measures.
	 * @param location The scope location.
	 * @param decrementValue The dependency count value to subtract.
	 */
	void decrementDependencyInHolder(Collection<? extends IMeasureMember> measures, ILocation location, int decrementValue);

	/**
	 * Same decrement as decrementDependencyInHolder, followed by discarding the holders.
	 */
	void decrementDependencyInHolderAndDiscard(Collection<? extends IMeasureMember> measures, ILocation location, int decrementValue);

	int getLocationId(ILocation location);

	/**
	 * Maps a location to the scope location used by the dependency-count holders.
	 */
	IScopeLocation getMatchingScope(ILocation location);
}
