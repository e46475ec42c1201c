package com.selsaren.store.query;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * A query manager is an object capable of running queries on a given database view. It exposes a
 * view on the database, that can be modified using transactions. It is also positioned on a given
 * epoch, which can be varied using {@link #shiftToEpochId(long)} and {@link #rollbackToEpoch(long)}
 * .
 *
 * <p>Query managers are thread-unsafe: they must be used by one thread at a time, and must tied to
 * the creation of a transaction and should be used as such:
 *
 * <pre>
 * IQueryManager manager = datastore.getQueyRunner();
 * try {
 *      // ...
 *      try (ITransactionManager transaction = datastore.getTransactionManager()) {
 *         // do some modifications
 *      }
 *      // do some reads
 * } finally {
 *      // ...
 * }
 * </pre>
 */
public interface IQueryManager extends IQueryRunner {
  /**
   * Gets the epoch that this query manager is positioned on.
   *
   * @return Current epoch
   */
  IEpoch getEpoch();

  /**
   * Compiles the given query into an executable query.
   *
   * @param query Query to compile
   * @return Compiled query, that can be executed multiple times on this query runner's database
   * @see #execute(ICompiledQuery) to execute the query on the database
   * @throws InvalidQueryException if the query is not executable on the current database schema
   */
  ICompiledQuery compile(final IQuery query) throws InvalidQueryException;

  /**
   * Executes a given compiled query on the database and yields a reader for the result. The data
   * returned by the reader may either be the up-to-date version of the query, or a snapshot at the
   * time of the {@link #compile(IQuery) compilation}. See the implementations to know which is the
   * case.
   *
   * <p>The execute method binds all SELECT statements together and performs the request on the
   * database for all selected partitions of the database.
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
   *
   * @param query Compiled query to execute
   * @return Cursor on the result of the query, based on the database of this instance.
   */
  ICursor execute(final ICompiledQuery query);

  /**
   * Gets a new {@link IDictionaryProvider} containing the dictionaries associated with all the
   * string fields present in the result of the input query
   *
   * @param query the query to compute the result dictionaries for, must not be {@code null}
   * @return the dictionary provider for the query (may return an empty provider if no string fields
   *     are queried)
   */
  IDictionaryProvider getResultDictionaries(final IRecordQuery query);

  /**
   * Narrows the return type of IQueryRunner#withQueryPlanner, so swapping the planner keeps access
   * to compile, execute and getEpoch without a cast. The returned object is itself a query
   * manager, so the one-thread-at-a-time rule applies to it too.
   */
  @Override
  IQueryManager withQueryPlanner(IQueryPlanner queryPlanner);
}
