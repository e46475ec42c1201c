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

/** Builder of a {@link ListQuery}, step by step. */
public interface IListQueryBuilder {

  /**
   * Sets the base table to select from.
   *
   * @param tableName the base table name
   * @return the builder
   */
  IBuilderForCondition<IListQueryCompiler> forTable(String tableName);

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

    /**
     * Selects all the fields of the base table, under their own names.
     *
     * @return the builder
     */
    R selectingAllTableFields();
  }

  /** Last step, where the options can be set before the query is compiled. */
  interface IListQueryCompiler
      extends ListQueryOptionsBuilders.IBuilderWithResultLimit<IListQueryCompiler>,
          ListQueryOptionsBuilders.IBuilderSettingPartitioning<IListQueryCompiler>,
          ListQueryOptionsBuilders.IBuilderForTags<IListQueryCompiler> {

    /**
     * Compiles the query that was built.
     *
     * @return the query, prepared for execution
     */
    IPreparedListQuery compile();

    /**
     * Returns the built query.
     *
     * @return the query
     */
    ListQuery toQuery();
  }

  /**
   * Step giving the values of the parameters of a prepared query.
   *
   * @param <R> the type of the returned runner
   */
  interface INeedValues<R> {

    /**
     * Runs the query with no parameter.
     *
     * @return the runner
     */
    R withoutParameters();

    /**
     * Runs the query with the given values of its parameters.
     *
     * @param parameters the values of the parameters, by name
     * @return the runner
     */
    R withParameters(Map<String, Object> parameters);
  }

  /** List query ready to be run. */
  interface IListQueryRunner
      extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryRunner> {

    /**
     * Runs the query within a timeout.
     *
     * @param timeout the timeout
     * @return the runner
     */
    IListQueryRunnerWithTimeout withTimeout(Duration timeout);

    /**
     * Gives the results to an acceptor, partition by partition.
     *
     * @param acceptor the acceptor of the results
     * @return the runner
     */
    IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);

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

  /** List query ready to be run within a timeout. */
  interface IListQueryRunnerWithTimeout
      extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryRunnerWithTimeout> {

    /**
     * Gives the results to an acceptor, partition by partition.
     *
     * @param acceptor the acceptor of the results
     * @return the runner
     */
    IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);

    /**
     * Runs the query and waits for its result.
     *
     * @return the cursor over the result
     * @throws TimeoutException when the timeout is reached
     */
    ICursor run() throws TimeoutException;
  }

  /** List query giving its results to an acceptor. */
  interface IListQueryBuilderWithAcceptor
      extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryBuilderWithAcceptor> {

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
