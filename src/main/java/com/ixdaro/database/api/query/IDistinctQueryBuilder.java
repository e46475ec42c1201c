package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.condition.ICondition;
import com.selsaren.store.query.ICursor;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/** Builder of a {@link DistinctQuery}, step by step. */
public interface IDistinctQueryBuilder {

  /**
   * Sets the base table to select from.
   *
   * @param tableName the base table name
   * @return the builder
   */
  IBuilderForCondition<IDistinctQueryCompiler> forTable(String tableName);

  /**
   * Step setting the condition of the query.
   *
   * @param <R> the type of the builder returned once the fields are set
   */
  interface IBuilderForCondition<R> {

    /**
     * Sets the condition that the returned rows satisfy.
     *
     * @param condition the condition
     * @return the builder
     */
    IBuilderForFields<R> withCondition(ICondition condition);

    /**
     * Keeps all the rows.
     *
     * @return the builder
     */
    IBuilderForFields<R> withoutCondition();
  }

  /**
   * Step setting the selected fields.
   *
   * @param <R> the type of the returned builder
   */
  interface IBuilderForFields<R> {

    /**
     * Selects the given fields, returned under their aliases.
     *
     * @param fields the selected fields
     * @return the builder
     */
    R withAliasedFields(List<AliasedField> fields);

    /**
     * Same as {@link #withAliasedFields(List)}.
     *
     * @param fields the selected fields
     * @return the builder
     */
    default R withAliasedFields(final AliasedField... fields) {
      return withAliasedFields(Arrays.asList(fields));
    }

    /**
     * Selects the given fields, with aliases made from their positions.
     *
     * @param fields the selected fields
     * @return the builder
     */
    R withFields(List<FieldPath> fields);

    /**
     * Same as {@link #withFields(List)}.
     *
     * @param fields the selected fields
     * @return the builder
     */
    default R withFields(final FieldPath... fields) {
      return withFields(Arrays.asList(fields));
    }
  }

  /** Last step, where the options can be set before the query is compiled. */
  interface IDistinctQueryCompiler {

    /**
     * Limits the number of rows returned by the query.
     *
     * @param limit the maximum number of rows, {@link ListQuery#NO_LIMIT} for no limit
     * @return the builder
     */
    IDistinctQueryCompiler withResultsLimit(int limit);

    /**
     * Sets the tags of the query.
     *
     * @param queryTags the tags of the query
     * @return the builder
     */
    IDistinctQueryCompiler withQueryTags(Map<String, String> queryTags);

    /**
     * Compiles the query that was built.
     *
     * @return the query, prepared for execution
     */
    IPreparedDistinctQuery compile();

    /**
     * Returns the built query.
     *
     * @return the query
     */
    DistinctQuery toQuery();
  }

  /**
   * Step giving the values of the parameters of a prepared query.
   *
   * @param <R> the type of the returned runner
   */
  interface INeedValues<R> extends IListQueryBuilder.INeedValues<R> {}

  /** Distinct query ready to be run. */
  interface IDistinctQueryRunner {

    /**
     * Runs the query within a timeout.
     *
     * @param timeout the timeout
     * @return the runner
     */
    IDistinctQueryRunnerWithTimeout withTimeout(Duration timeout);

    /**
     * Gives the result to an acceptor.
     *
     * @param acceptor the acceptor of the result
     * @return the runner
     */
    IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);

    /**
     * Runs the query and waits for its result.
     *
     * @return the cursor over the result
     */
    ICursor run();

    /**
     * Runs the query in the current thread.
     *
     * @return the cursor over the result
     */
    ICursor runCurrentThread();
  }

  /** Distinct query ready to be run within a timeout. */
  interface IDistinctQueryRunnerWithTimeout {

    /**
     * Gives the result to an acceptor.
     *
     * @param acceptor the acceptor of the result
     * @return the runner
     */
    IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);

    /**
     * Runs the query and waits for its result.
     *
     * @return the cursor over the result
     * @throws TimeoutException when the timeout is reached
     */
    ICursor run() throws TimeoutException;
  }

  /** Distinct query giving its result to an acceptor. */
  interface IDistinctQueryBuilderWithAcceptor {

    /**
     * Runs the query.
     *
     * @return the completion sync of the execution
     */
    ICompletionSync run();

    /**
     * Runs the query asynchronously.
     *
     * @param completer the job to complete once the query is executed
     */
    void runAsync(CountedCompleter<?> completer);
  }
}
