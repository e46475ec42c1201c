package com.syvirel.biz.pivot.query.aggregates;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProviderVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link IActivePivotAggregatesRetriever} duplication for internal use.
 */
public interface IInternalActivePivotAggreggatesRetriever extends IActivePivotAggregatesRetriever {
	
	/**
	 * Complete or join the planning on behalf of a {@link CancellableCountedCompleter}.
	 * If it has not been completed yet, it must be completed upon the execution of the retriever.
	 *
	 * @param planningExecutor Completer able to handle multithreading on behalf of the current thread
	 */
	void completePlanning(final CancellableCountedCompleter<?> planningExecutor);

	/**
	 * @return the active pivot associated with this aggregates retriever
	 */
	IActivePivotVersion getActivePivot();
	
	/**
	 * Prefetches the {@code retrievalDescriptions} for the provided {@code measures}
	 * 
	 * @param measures the measures
	 * @param retrievalDescriptions the retrievals to prefetch
	 */
	void prefetch(IMeasuresProvider measures, Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions);
	
	/**
	 * Executes the plan generated during the planning, on behalf of a {@link CancellableCountedCompleter}.
	 * The planning is done by {@link #completePlanning(CancellableCountedCompleter)}.
	 */
	void executeAll(final CancellableCountedCompleter<?> executionExecutor);
	
	/**
	 * Complete or join the planning, and then the execution on behalf of a {@link CancellableCountedCompleter}.
	 * If it has not been completed yet, it must be completed upon the execution of the retriever.
	 *
	 * @param executionExecutor Completer able to handle multithreading on behalf of the current thread
	 */
	default void executeAllPlanned(final CancellableCountedCompleter<?> executionExecutor) {
		// Planning has to be completed or joined first, because executeAll runs the plan that
		// completePlanning builds. Both steps use the same completer, so the work runs on behalf
		// of the calling thread.
		this.completePlanning(executionExecutor);
		// Reached only once completePlanning has returned. If planning throws, nothing is
		// executed.
		this.executeAll(executionExecutor);
	}

	/**
	 * Gets the number of currently planned retrievals.
	 *
	 * @return the number of retrievals
	 */
	int getNumPlannedRetrievals();

	/**
	 * Ensures the execution context is available.
	 *
	 * @return a snapshot of the context
	 */
	IContextSnapshot ensureContext();
	/**
	 * Restores a context snapshot.
	 *
	 * @param ctx the previous snapshot
	 */
	void restoreContext(final IContextSnapshot ctx);

	/**
	 * @return the measures provider being retrieved
	 */
	IMeasuresProvider getMeasuresProvider();

	/**
	 * Returns the partial providers that must be taken into account for this execution.
	 *
	 * @return the map between the aggregates provider and the provider version
	 */
	Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> getPartialProviders();
	
	/**
	 * Extracts the retrieved locations for the given {@link ILocation}.
	 *
	 * @param baseLocations the locations whose retrieval must be performed
	 * @param baseMeasures the measures to retrieve
	 * @param measuresProvider the measures provider
	 * @param cubeFilter the cube filter
	 * @param retrievals collection to fill with the result
	 */
	void getRetrievals(Collection<ILocation> baseLocations, Collection<IMeasureMember> baseMeasures, IMeasuresProvider measuresProvider, ICubeFilter cubeFilter, Set<IAggregatesRetrieval> retrievals);

	/**
	 * Visit the sub graph whose ancestors are the {@code roots}.
	 *
	 * @param visitor the visitor
	 * @param roots   the roots to start the visit from
	 * @param <C>     the type of the context
	 */
	<C extends IGraphVisitor.IVisitorContext<IRetrieval>> void visitFromRoots(final IRetrievalGraphVisitor<C> visitor, final Object... roots);

	/**
	 * Appends to a StringBuilder, the current plan with details or not.
	 *
	 * @param sb the current string builder
	 * @param indent the number of spaces used for the indentation
	 * @param withDetails should use minimum or detailed version
	 */
	void appendCurrentPlan(StringBuilder sb, int indent, boolean withDetails);
	
	/**
	 * Retrieves the aggregate.
	 *
	 * @param plan the locations of interest
	 * @param planNames   the alternative measure names
	 * @return cellSet
	 */
	ICellSet retrieveAggregates(Collection<ILocation> plan, Collection<String> planNames) throws RetrievalException;

	/**
	 * Gets a description of the query which was executed.
	 *
	 * @return the query description
	 */
	IQueryPlan getQueryPlan();

	/**
	 * Returns the query plans of underlying retrievals, or {@code null} if there are none, or the underlying retrievals are not {@link IExternalRetrieval}s.
	 *
	 * @return any underlying query plans
	 */
	List<IQueryPlan> getUnderlyingQueryPlans();
	
	/**
	 * @return true is the query plan must be reported.
	 */
	boolean queryPlanExport();
	
	/**
	 * @return true if it is necessary to keep sizes of the result on retrievals.
	 */
	boolean needsResultSizes();
	
	/**
	 * Gets an execution plan for a given {@link ICubeFilter} and {@link IMeasuresProvider}
	 * @param partitioningSnapshot the active partitioning on which the execution plan will be executed
	 * @param cubeFilter the cube filter
	 * @param measuresProvider the applicable measures provider
	 * @param last should the last version be used
	 * @return the execution plan
	 */
	IExecutionPlan getOrCreateExecutionPlan(IPartitioningSnapshot partitioningSnapshot, ICubeFilter cubeFilter, IMeasuresProvider measuresProvider, boolean last);
}
