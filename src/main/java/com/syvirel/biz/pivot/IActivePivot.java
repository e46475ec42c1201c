package com.syvirel.biz.pivot;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.selsaren.pivot.cube.provider.IAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.IQueryable;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * ActivePivot cube. Provides means to access all the different sub-components of an ActivePivot instance.
 *
 */
public interface IActivePivot extends IQueryable {

    /**
     * The identifier of this active pivot.
     *
     * @return the identifier
     */
    String getId();

    /**
     * Getter for the list of dimensions in the pivot.
     *
     * @return The dimension list.
     */
    List<? extends IDimension<? extends IHierarchy>> getDimensions();

    /**
     * Getter for the list of all the hierarchies of all the dimensions.
     *
     * @return The hierarchy list.
     */
    List<? extends IHierarchy> getHierarchies();

    /**
     * Getter for the list of analysis aggregation procedures.
     *
     * @return The list of analysis aggregation procedures.
     */
    @InternalApi(since = "6.0.5")
    List<IAnalysisAggregationProcedure<?>> getAnalysisAggregationProcedures();

    /**
     * Whether the pivot has any data or not.
     *
     * @return {@code true} if there is no data, {@code false} otherwise.
     */
    default boolean isEmpty() {
        // Same as isEmpty(false): facts are left out of the check. Use isEmpty(true) when facts
        // must count too, since the two calls can give different answers.
        return isEmpty(false);
    }

    /**
     * Whether the pivot has any data or not.
     *
     * @param includeFacts whether to include facts (if any).
     *
     * @return {@code true} if there is no data, {@code false} otherwise.
     */
    boolean isEmpty(boolean includeFacts);

    /**
     * Getter for the measure provider.
     *
     * @return The measure provider instance.
     */
    IMeasuresProvider getMeasuresProvider();

    /**
     * Getter for the aggregate provider
     *
     * @return The aggregate provider instance.
     *
     * @deprecated Since 6.0.0, to be removed in 6.1.0.
     */
    @DeprecatedApi(forRemoval = "6.1.0")
    @Deprecated(since = "6.0.0", forRemoval = true)
    IAggregateProvider getAggregateProvider();



    /**
     * The default goes through getAggregateProvider, which is deprecated for removal. An
     * implementation that stops providing a real aggregate provider must override this method as
     * well, or the mapping lookup fails.
     */
    default IHierarchicalMapping getHierarchicalMapping() {
        // A null provider makes this call throw NullPointerException rather than return null.
        return this.getAggregateProvider().getHierarchicalMapping();
    }

    /**
     * Getter for the aggregate cache
     *
     * @return The aggregate cache instance.
     */
    IAggregatesCache<ICachedAggregates> getAggregatesCache();

    IActivePivotDescription getDescription();

    /**
     * Getter for the context of this pivot.
     *
     * @return The context value.
     *
     */
    IActivePivotContext getContext();

    /**
     * Return the manager of partitions in the pivot.
     *
     * @return The manager of partitions.
     */
    @InternalApi(since = "6.0.5")
    IPartitioningManager getPartitioningManager();

    /**
     * Execute a query in an asynchronous way.
     *
     * @param parent The parent fork join task
     * @param query The query to execute
     * @return A future for the query result
     * @throws UnsupportedQueryException if the input query is not supported
     * @throws QueryException - if an unexpected error occurs during the query, or if it concurrently cancelled.
     */
    <ResultT> IFutureQueryResult<ResultT> executeAsync(CountedCompleter<?> parent, IQuery<ResultT> query)
            throws UnsupportedQueryException, QueryException;

    /**
     * Executes a query asynchronously an return a {@link CompletionStage}.
     *
     * @param query The query to execute
     * @return A {@link CompletionStage} for the query result
     * @throws UnsupportedQueryException when the input query is not supported
     * @throws QueryException if an unexpected error occurs during the query
     */
    <ResultT> CompletionStage<ResultT> executeAsync(IQuery<ResultT> query)
            throws UnsupportedQueryException, QueryException;

    /**
     * Package where supported queries reside.
     */
    String SUPPORTED_QUERIES_PACKAGE = "com.syvirel.biz.pivot.query";
}
