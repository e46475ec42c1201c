package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/** Interface for the aggregate-query builder with steps. */
public interface IAggregateQueryBuilder {

  /**
   * Sets the base table to select from.
   *
   * @param baseTable The base table name.
   * @return The builder.
   */
  IAggregateQueryBuilderWithTable forTable(String baseTable);

  /** Builder after the base table has been set. */
  interface IAggregateQueryBuilderWithTable {

    /**
     * Sets the condition on the query.
     *
     * @param condition The condition that fields must satisfy.
     * @return The builder.
     */
    IAggregateQueryBuilderWithCondition withCondition(ICondition condition);

    /**
     * Build the query that should keep all selected rows.
     *
     * @return The builder.
     */
    IAggregateQueryBuilderWithCondition withoutCondition();
  }

  /** Builder after the condition has been set. */
  interface IAggregateQueryBuilderWithCondition {

    /**
     * Sets the aggregations to apply.
     *
     * @param aggregations The aggregations to apply.
     * @return The builder.
     */
    IAggregateQueryBuilderWithElement aggregate(
        final List<? extends IAggregatedElement> aggregations);

    /**
     * Same as {@link #aggregate(List)}.
     *
     * @param aggregations The aggregations to apply.
     * @return The builder.
     */
    default IAggregateQueryBuilderWithElement aggregate(IAggregatedElement... aggregations) {
      // Arrays.asList wraps the varargs array as a fixed-size list backed by that array, without
      // copying it. Calling with no arguments gives an empty list. A null array throws
      // NullPointerException.
      return aggregate(Arrays.asList(aggregations));
    }
  }

  /** Builder with the quantities to aggregate. */
  interface IAggregateQueryBuilderWithElement {

    /**
     * Sets the group-by fields for this query.
     *
     * @param groupByFields The field paths to use as coordinates.
     * @return The builder.
     */
    IAggregateQueryCompiler groupBy(final List<AliasedField> groupByFields);

    /**
     * Same as {@link #groupBy(List)}.
     *
     * @param groupByFields The field paths to use as coordinates.
     * @return The builder.
     */
    default IAggregateQueryCompiler groupBy(final AliasedField... groupByFields) {
      // Calling with no arguments gives an empty list. groupBy is the last required step. The
      // returned compiler lets tags, chunk size, partitioning and NUMA selector be chained before
      // compile() or toQuery().
      return groupBy(Arrays.asList(groupByFields));
    }
  }

  /** Builder when we can customize the chunk-size. */
  interface INeedChunkSize {
    /**
     * Configures the chunk size of the returned query.
     *
     * @param chunkSize The chunk size.
     * @return The builder.
     */
    IAggregateQueryCompiler withChunkSize(int chunkSize);
  }

  /** Builder when we can customize the partitioning. */
  interface INeedPartitioning {

    /**
     * Forces the partitioning of the query to be the provided one.
     *
     * @param partitioning The partitioning to use.
     * @return The builder.
     */
    INeedNumaNodeSelector withCustomPartitioning(IPartitioning partitioning);
  }

  /** Builder when we can customize the NUMA-node selector. */
  interface INeedNumaNodeSelector {

    /**
     * Forces the NUMA-node selector to be the provided one.
     *
     * @param numaNodeSelector The NUMA-node selector to use.
     * @return The builder.
     */
    IAggregateQueryCompiler withCustomNumaNodeSelector(INumaNodeSelector numaNodeSelector);

    /**
     * Forces the usage of the {@link INumaNodeSelector#identity()} selector.
     *
     * @return The builder.
     */
    default IAggregateQueryCompiler withAutoNumaNodeSelector() {
      // withCustomPartitioning returns INeedNumaNodeSelector, so a custom partitioning must be
      // followed by a selector choice before compiling. This shortcut supplies the identity
      // selector, which is also AggregateQuery's default.
      return withCustomNumaNodeSelector(INumaNodeSelector.identity());
    }
  }

  /** Builder that can extended with query-tags. */
  interface ICanAddTags<R> {

    /**
     * Sets the tags of the query.
     *
     * @param queryTags Tags of the query.
     * @return The builder.
     */
    R withQueryTags(Map<String, String> queryTags);
  }

  /**
   * Configuration stage where an agg query compiler can be built, and the user can configure
   * additional optional configuration options.
   */
  interface IAggregateQueryCompiler
      extends ICanAddTags<IAggregateQueryCompiler>,
      INeedChunkSize,
      INeedPartitioning,
      INeedNumaNodeSelector {

    /**
     * Compiles the query that was created.
     *
     * @return The query, prepared for execution.
     */
    IPreparedAggregateQuery compile();

    /**
     * Returns the equivalent {@link AggregateQuery}.
     *
     * @return The equivalent {@link AggregateQuery}.
     */
    AggregateQuery toQuery();
  }

  /**
   * Interface capable of having a {@link IRetrievalResultTracker}.
   *
   * @param <R> The type of the returned builder.
   */
  interface ICanHaveSizeTracker<R> {

    /**
     * Sets the tracker used when running the query.
     *
     * @param tracker The supplier of the tracker.
     * @return The builder.
     */
    R withSizeTracker(final Supplier<IRetrievalResultTracker> tracker);
  }

  /**
   * Query ready to be executed.
   */
  interface IAggregateQueryRunner
      extends ICanHaveSizeTracker<IAggregateQueryRunner>, ICanAddTags<IAggregateQueryRunner> {

    /**
     * Sets the acceptor receiving the results of the query.
     *
     * @param acceptor The acceptor of the results.
     * @return The query runner.
     */
    IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor acceptor);

    /**
     * Executes the query and waits for its result.
     *
     * @return The corresponding aggregate query result.
     */
    IAggregateQueryResult run();

    /**
     * Returns the query runner with a timeout when running the query.
     *
     * @param timeout The request timeout.
     * @return The query runner with a timeout.
     */
    IAggregateQueryRunnerWithTimeout withTimeout(Duration timeout);
  }

  /**
   * Aggregate query runner ready to execute once a timeout has been added.
   */
  interface IAggregateQueryRunnerWithTimeout {

    /**
     * Sets the acceptor receiving the results of the query.
     *
     * @param acceptor The acceptor of the results.
     * @return The query runner.
     */
    IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor acceptor);

    /**
     * Runs the query within the configured timeout.
     *
     * @return The corresponding aggregate query result.
     * @throws TimeoutException When timeout is reached.
     */
    IAggregateQueryResult run() throws TimeoutException;
  }

  /**
   * Aggregate query runner with a result consumer (acceptor).
   */
  interface IAggregateQueryRunnerWithAcceptor {

    /**
     * Runs the query, feeding its results to the acceptor.
     *
     * @return The completion sync of the execution.
     */
    ICompletionSync run();

    /**
     * Runs the query asynchronously, feeding its results to the acceptor.
     *
     * @param completer the job to complete once the query is executed.
     */
    void runAsync(CountedCompleter<?> completer);
  }

  /** Stage when ready to add the quantities to aggregate. */
  interface INeedValues<R> extends IListQueryBuilder.INeedValues<R> {}
}
