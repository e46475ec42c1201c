package com.selsaren.store.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.ListQueryOptionsBuilders;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.condition.ICondition;
import com.selsaren.store.query.plan.IQueryPlanner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Interface used to create queries in a fluent style and run them. It also declares some helper
 * methods to manipulate the identifiers to be used when performing queries.
 *
 * @see IBaseQueryRunner
 * @see IQueryManager
 */
public interface IQueryRunner {
  /**
   * Returns a new {@link IQueryRunner} with the given {@link IQueryPlanner}.
   *
   * @param queryPlanner the planner to use with the returned query runner
   * @return a query runner with selection statement this new query planner
   */
  IQueryRunner withQueryPlanner(IQueryPlanner queryPlanner);

  /**
   * Step 1. Defines the store this query will be applied to. This step can be skipped by passing a
   * compiled query directly to the execute method of a query runner.
   *
   * @param baseStore The name of the base store to query, e.g. "Trade".
   * @return A continuation of the builder that allows querying the given base store.
   *
   * @see #forQuery(ICompiledQuery) to execute a compiled query instead
   */
  IHasStore forStore(String baseStore);

  /**
   * Alternative API of {@link #forStore(String)} for the case where the developer already has a
   * query definition.
   *
   * @param query The query to run.
   * @return A continuation of the builder that is able to run the given query.
   */
  IHasRunnableQuery forQuery(IQuery query);

  /**
   * Alternative API of {@link #forStore(String)} for the case where the developer has already
   * compiled a query using a {@link #compile(IQuery)} method, e.g. {@link
   * IQueryManager#compile(IQuery)}.
   *
   * @param query The compiled query to run. Its parameters will need to be supplied later on.
   * @return The base of a fluent API that allows running the given query.
   */
  IHasCompiledQuery<IHasRunnableQuery> forQuery(ICompiledQuery query);

  /**
   * The base of a fluent API that can be used to set up a query runner. This API must be used to
   * wrap a compiled query.
   */
  interface IHasCompiledQuery<T> {
    /**
     * Run the query with no parameters. Only to use if the query does not contain any wildcards.
     *
     * @return A continuation of the builder that is able to run the given query.
     */
    T withoutParameters();

    /**
     * Run the query with the provided parameters.
     *
     * @param parameters The values to supply to the query's wildcards. Beware that the expected
     *     names of the wildcards will depend on the mechanism used to create the query in the first
     *     place. For instance {@link IPreparedListQuery#with(Object[])} will expect the parameter
     *     map to be keyed using "0, 1, 2, ...".
     * @return A continuation of the builder that is able to run the given query.
     * @see IPreparedListQuery#with(Object[]) to understand how wildcard names may be generated
     */
    T withParameters(Map<String, Object> parameters);
  }

  /**
   * The base of a fluent API that can be used to set up a query runner. The developer may choose to
   * build a query using the {@link IQueryManager#createListQuery(String)} API, or use an existing
   * compiled query.
   */
  interface IHasStore {

    /**
     * Step 2. Defines a condition on the base store used for filtering. This step can be skipped if
     * no filtering is needed.
     *
     * @param condition The selection query to use for filtering the base store's content before
     *     executing the rest of the query. Note that a query itself cannot contain join
     *     conditions.
     * @return An intermediate type in the query construction, applying a selection on the base
     *     store, prior to the construction of the final query itself.
     *
     * @see #withoutCondition() to skip this step
     */
    IHasCondition withCondition(ICondition condition);

    /**
     * Step 2 - alternative. Defines that no condition will be used on the base store. This is
     * the same as passing a selection query that selects the whole store.
     *
     * <p>Note that this step is optional. One may still add conditions along the joined tables on
     * the resulting query object.
     *
     * @return An intermediate type in the query construction, applying a selection on the base
     *     store, prior to the construction of the final query itself.
     *
     * @see #withCondition(ICondition) to filter on the base store
     */
    IHasCondition withoutCondition();
  }

  /**
   * Third API of the multi-step process to build a query runner. At this stage, it is possible to
   * define the fields that should be part of the query result, by specifying them.
   */
  interface IHasCondition {

    /**
     * Step 3.a Instructs the query to return ALL the fields present in its base store.
     *
     * @return An intermediate type in the query construction.
     *
     * @see #selectingAllReachableFields() to append all reachable stores as well
     */
    IHasRunnableQuery selectingAllStoreFields();

    /**
     * Step 3.b Instructs the query to return ALL the fields present in all of its stores. This
     * clause is very inefficient as it transitively inner joins with all related tables.
     * Use with great care.
     *
     * @return An intermediate type in the query construction.
     *
     * @see #selectingAllStoreFields() to only add the base store fields
     */
    IHasRunnableQuery selectingAllReachableFields();

    /**
     * Step 3.c Defines which field to return in the query result, by specifying them by name.
     * Reachable fields are specified using field path notation, e.g. "Trade.START_DATE". If a field
     * reachable more than once from the query store is specified without any store prefix,
     * ambiguity errors will occur. In this case, an explicit path must be provided. Similarly to
     * "SELECT *" in SQL, this body can be skipped altogether to return all the fields present in
     * all of the joined stores.
     *
     * @param fieldsPaths list of field names
     * @return An intermediate type in the query construction.
     *
     * @see #selecting(String...) to provide an array instead of a list
     */
    default IHasRunnableQuery selecting(List<String> fieldsPaths) {
      // Converts plain paths to AliasedField and delegates. Implementations therefore only need to
      // provide withAliasedFields(List), and all selecting variants behave the same.
      return withAliasedFields(DeprecatedDatabaseApi.convert(fieldsPaths));
    }

    /**
     * Step 3.c Defines which field to return in the query result, by specifying them by name.
     * Reachable fields are specified using field path notation, e.g. "Trade.START_DATE". If a field
     * reachable more than once from the query store is specified without any store prefix,
     * ambiguity errors will occur. In this case, an explicit path must be provided. Similarly to
     * "SELECT *" in SQL, this body can be skipped altogether to return all the fields present in
     * all of the joined stores.
     *
     * @param fieldsPaths the list of field names
     * @return An intermediate type in the query construction.
     *
     * @see #selecting(List) to provide a list instead of an array
     */
    default IHasRunnableQuery selecting(String... fieldsPaths) {
      // Arrays.asList wraps the varargs array as a fixed-size list view. A null array passed
      // explicitly throws NullPointerException here.
      return selecting(Arrays.asList(fieldsPaths));
    }

    /**
     * Step 3.c Defines which field to return in the query result.
     * Reachable fields are specified using field path notation, e.g. "Trade.START_DATE".
     * It is also possible to define an alias. If a field
     * reachable more than once from the query store is specified without any store prefix,
     * ambiguity errors will occur. In this case, an explicit path must be provided. Similarly to
     * "SELECT *" in SQL, this body can be skipped altogether to return all the fields present in
     * all of the joined stores.
     *
     * @param fieldsPaths the list of field names
     * @return An intermediate type in the query construction.
     *
     * @see AliasedField
     */
    IHasRunnableQuery withAliasedFields(List<AliasedField> fieldsPaths);

    /**
     * Step 3.c Defines which field to return in the query result.
     * Reachable fields are specified using field path notation, e.g. "Trade.START_DATE".
     * It is also possible to define an alias. If a field
     * reachable more than once from the query store is specified without any store prefix,
     * ambiguity errors will occur. In this case, an explicit path must be provided. Similarly to
     * "SELECT *" in SQL, this body can be skipped altogether to return all the fields present in
     * all of the joined stores.
     *
     * @param fieldsPaths the list of field names
     * @return An intermediate type in the query construction.
     *
     * @see #withAliasedFields(List) to provide a list instead of an array
     */
    default IHasRunnableQuery withAliasedFields(AliasedField... fieldsPaths) {
      // Same wrapping as selecting(String...), so only the list overload needs implementing. A
      // null array throws NullPointerException.
      return withAliasedFields(Arrays.asList(fieldsPaths));
    }

    /**
     * Specifies a limit on the number of records that will be fetched. Set to 0 to specify no limit
     * (this is the default).
     *
     * @param limit the maximum number of rows in the record set. Set to 0 for no limit
     * @return the query runner to continue building this query
     */
    IHasCondition withResultsLimit(int limit);

    /**
     * Configures the outer reference resolution policy of the query.
     *
     * @param autoDetectSimple whether or not the query planner should attempt to resolve outer
     *     references by itself (this only concerns the "simple" forms, e.g.  "boolean returnData"
     *     column when partitioning by date on a related store.
     * @param forcedOuterReferences a set of field qualified names (e.g. [Store.field1,
     *     Store.field2, ...]) that should always be considered to have an outer reference. Set to
     *     {@code null} to specify an empty set (possibly overriding an existing forced
     *     configuration for the runner).
     * @return this runner for syntactic sugar.
     */
    IHasCondition withOuterReferencePolicy(boolean autoDetectSimple, Collection<String> forcedOuterReferences);

    /**
     * Configures the outer reference resolution policy of the query.
     *
     * @param policy the policy used to resolve outer references, must not be {@code null}.
     * @return this runner for syntactic sugar.
     */
    IHasCondition withOuterReferencePolicy(IOuterReferencePolicy policy);
  }

  /**
   * The final phase of constructing a query runner. All appropriate parameters can be set, and this
   * instance can be used to execute the resulting query.
   */
  interface IHasRunnableQuery extends ICursorRunner {

    /**
     * Setup the query to be evaluated on the current thread.
     *
     * @return the runner to use to actually run the query.
     */
    ICursorRunner onCurrentThread();

    /**
     * Indicates that the result must not have its dictionarized values undictionarized. Beware that
     * the undictionarization does not occur on the current thread but on the thread calling the
     * methods iterator, it implies reiterating on the entire loop again without using the iterator
     * multiple times.
     *
     * @return the runner to use to actually run the query.
     */
    @Override
    IHasRunnableQuery withDictionarizedValues();

    /**
     * Moves the builder onto the timeout branch. From here run() declares TimeoutException, and
     * converters chosen afterwards yield an ITimeoutIterableRunner. The limit is timeout expressed
     * in unit.
     */
    IHasRunnableQueryWithTimeout withTimeout(long timeout, TimeUnit unit);

    /**
     * Narrowed to IHasAcceptor so that, after an acceptor is set, onCurrentThread returns an
     * IVoidRunner instead of a cursor runner.
     */
    @Override
    IHasAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);

    /**
     * Spcifies records should be handled and collected by the given converter.
     *
     * @param converter The converter to use to handle the processing of records yielded by the
     *     query.
     * @param <T> The type returned by the converter
     * @return the runner to use to actually run the query.
     * @see FunctionalCursorConverter utility to adapt a converter from a Function
     * @see FunctionalDictionarizedCursorConverter utility to adapt a converter from a Function,
     *     without undictionarization
     * @see ListCursorConverter utility to convert query result to a List
     * @see SetCursorConverter utility to convert query result to a Set
     */
    <T> IHasConverterWithoutTimeout<T> withConverter(ICursorConverter<T> converter);

    /**
     * Specifies records should be handled and collected in maps. Each map will be keyed with {@link
     * String}s that represent fields and valued by the field values.
     *
     * @return the runner to use to actually run the query.
     */
    IHasConverterWithoutTimeout<Map<String, Object>> withMapConverter();
  }

  /**
   * Stage reached after withTimeout. It inherits a run() that throws TimeoutException. Its
   * converter methods also return timeout runners, so the checked exception stays visible in the
   * types whatever is chosen next.
   */
  interface IHasRunnableQueryWithTimeout extends ITimeoutCursorRunner {

    /**
     * Specifies records should be handled and collected by the given converter.
     *
     * @param converter The converter to use to handle the processing of records yielded by the
     *     query.
     * @param <T> The type returned by the converter
     * @return the runner to use to actually run the query.
     * @see FunctionalCursorConverter utility to adapt a converter from a Function
     * @see FunctionalDictionarizedCursorConverter utility to adapt a converter from a Function,
     *     without undictionarization
     * @see ListCursorConverter utility to convert query result to a List
     * @see SetCursorConverter utility to convert query result to a Set
     */
    <T> ITimeoutIterableRunner<T> withConverter(ICursorConverter<T> converter);

    /**
     * Specifies records should be handled and collected in maps. Each map will be keyed with {@link
     * String}s that represent fields and valued by the field values.
     *
     * @return the runner to use to actually run the query.
     */
    ITimeoutIterableRunner<Map<String, Object>> withMapConverter();
  }

  /**
   * Interface definition of runnable queries performing the execution the request on the database
   * for all selected partitions of the database.
   *
   * <p>Returned cursor(s) must be iterated and then must be closed.
   *
   * <p>Closing cursor can be done through try-with-resources blocks.
   *
   * <pre>
   *   ICursor cursor = queryManager.execute(aQuery);
   *   try {
   *     while(cursor.next()){
   *       // Use the current record of the cursor
   *       cursor.getRecord();
   *     }
   *   } finally {
   *     cursor.close();
   *   }
   * </pre>
   */
  interface ICursorRunner extends ITimeoutCursorRunner {

    /**
     * @return the cursor returned by the execution of the request on the database.
     */
    @Override
    ICursor run();
  }

  /**
   * Interface definition of runnable queries performing the execution the request on the database
   * for all selected partitions of the database.
   *
   * <p>Returned cursor(s) need to be iterated.
   */
  interface ITimeoutCursorRunner
      extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<ITimeoutCursorRunner> {

    /**
     * Alternative API that triggers the query and returns a {@link FuturePartitionedCursor}. There
     * is a cursor per partition.
     *
     * @param partitionedResultAcceptor Acceptor of query results. It should copy it's acceptance in
     *     the {@link IPartitionedResultAcceptor#accept(int, ICursor)} method. The cursor will
     *     automatically be closed by the transaction.
     *     <p>When running on the current thread this is quite prohibitive due to not closing the
     *     cursor after the method execution. When running it in a different thread the cursor is
     *     already closed when returning.
     *     <p>When this is null an acceptor being a composition and ordering of the following is
     *     provided:
     *     <ol>
     *       <li>a {@link PartitionCursorAcceptor} that stores all cursors in a Future result
     *       <li>a {@link UndictionarizingAcceptor} if the query option {@link
     *           ListQueryOptionsBuilder#withDictionarizedValues()} is called
     *       <li>an object that will either close the cursor in the transaction (if {@link
     *           ListQueryOptionsBuilder#onCurrentThread()}` is not called) or let it open for the
     *           application
     *       <li>a {@link VoidAcceptor} that encapsulate the exception with a feature of {@link
     *           AutoCloseable}
     *     </ol>
     *
     * @return the completion sync associated to the query on a partitioned store
     * @see IPartitionedResultAcceptor
     */
    ICompletionRunner withAcceptor(IPartitionedResultAcceptor partitionedResultAcceptor);

    /**
     * @return the cursor returned by the execution of the request on the database.
     */
    ICursor run() throws TimeoutException;
  }

  /**
   * Terminal stage once an acceptor is set. Results go to the acceptor rather than being returned,
   * so the caller only gets a completion handle or a completer to track.
   */
  interface ICompletionRunner {
    /**
     * Run the request on the database for all its selected partitions of the database.
     *
     * <p>Data results must be accessible in order to use the {@link ICompletionSync} object. It can
     * use calls such as {@link ICompletionSync#join()}.
     *
     * <p>For each partition an acceptor will be called through {@link
     * IPartitionedResultAcceptor#accept(int, ICursor)}. This acceptor can be changed thanks to
     * {@link ListQueryOptionsBuilder#withAcceptor(IPartitionedResultAcceptor)} and is put in a
     * statement order that prevent cursors results to be closed by the transaction.
     *
     * <p>Such an acceptor must be called for each partition thanks to the {@link
     * ICompletionSync#areCompleted()} method and {@link #isDone()}.
     *
     * <p>When the acceptance logic is done on a cursor, you must closed it. You can either call the
     * {@link ICursor#close()} method or put the logic in a {@link
     * ListQueryOptionsBuilder#onCurrentThread()} context. It costs the creation of a {@link
     * Future#get()} request and the execution of a so called offer method that was executed during
     * the future call with a {@link
     * ListQueryOptionsBuilder#runAsync(CountedCompleter)} strategy.
     *
     * <p>{@link ICursor#close()} can never be called twice. Moreover if all data from an iterable
     * requested thanks to {@link ICursor#iterator()} must be exhausted. For best performance
     * practices we recommend {@link ListQueryOptions#sequential()} option along with {@link
     * ListQueryOptions#onCurrentThread()}.
     *
     * @return the completion sync associated to the query on a partitioned store
     * @see IPartitionedResultAcceptor
     */
    ICompletionSync run();

    /**
     * Alternative API to {@link #run()} that automatically adds a countdown to the specified task.
     * There is nothing to wait for. The query is still executed after this method. The query is
     * considered over when the completer is fully completed.
     *
     * <p>Data results must be accessible. Such task must be provided in the options or else the
     * results cannot be consumed in the completer task.
     *
     * <p>It enables other task to keep one counter for all async request attached to one counter.
     *
     * <p>Following the same rules as {@link #run()}, for post-acceptance clean-up. In addition,
     * exceptions an be passed using {@link CountedCompleter#setRawResult(Throwable)}. As per
     * javadoc, it will "abort the potential execution of the completer and associated tasks. If
     * this task (or any associated one) throws an unchecked exception, it is propagated instead."
     *
     * @param countedCompleter the ill-named future on which to attach dependent operations.
     */
    void runAsync(CountedCompleter<?> countedCompleter);
  }

  /**
   * Runner whose run() may throw TimeoutException. It is reached whenever a timeout was set,
   * whether before or after choosing a converter.
   */
  interface ITimeoutIterableRunner<T> {
    /**
     * Runs the query as a {@link ICursor} with the {@link ICursor#hasNext()} verification before
     * calling {@link ICursor#getRecord()}.
     *
     * @return iterable result from the query evaluation over every partition
     */
    Iterable<T> run() throws TimeoutException;
  }

  /**
   * Overrides run() without the throws clause. Callers that never set a timeout therefore need not
   * catch the checked TimeoutException.
   */
  interface IIterableRunner<T> extends ITimeoutIterableRunner<T> {
    /**
     * Runs the query as a {@link ICursor} with the {@link ICursor#hasNext()} verification before
     * calling {@link ICursor#getRecord()}.
     *
     * @return iterable result from the query evaluation over every partition
     */
    @Override
    Iterable<T> run();
  }

  /**
   * Stage reached after choosing a converter without a timeout. It offers three ways to finish:
   * add a timeout, run on the current thread, or run directly.
   */
  interface IHasConverterWithoutTimeout<T> {
    /**
     * Returns the same type as choosing a converter after withTimeout, so the order of the two
     * calls does not change what can follow.
     */
    ITimeoutIterableRunner<T> withTimeout(long timeout, TimeUnit unit);

    /**
     * Returns IIterableRunner, whose run() declares no checked exception.
     */
    IIterableRunner<T> onCurrentThread();

    /**
     * Runs directly and returns the converted rows. Unlike the timeout variants, no
     * TimeoutException is declared.
     */
    Iterable<T> run();
  }

  /**
   * Inherits run() returning ICompletionSync and runAsync from ICompletionRunner. onCurrentThread
   * switches to a runner that returns nothing.
   */
  interface IHasAcceptor extends ICompletionRunner {

    /**
     * Setup the query to be evaluated on the current thread.
     *
     * @return the runner to use to actually run the query.
     */
    IVoidRunner onCurrentThread();
  }

  /**
   * Runner for acceptor-based queries evaluated on the calling thread. Results reach the caller
   * only through the acceptor.
   */
  interface IVoidRunner {
    /**
     * Returns nothing. Everything the query produces has already been handed to the acceptor.
     */
    void run();
  }
}
