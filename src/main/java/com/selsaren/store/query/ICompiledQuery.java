package com.selsaren.store.query;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.store.IDatastoreView;
import com.ixdaro.util.function.IOptionalEither;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.query.plan.IMatchingRowsHolder;

import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Compiled query that can be run on a partition. This interface does not depend on what kind of
 * query was compiled.
 *
 * @see IQueryManager#compile(IQuery)
 */
public interface ICompiledQuery extends IPreparedListQuery, IPreparedDistinctQuery {
  /**
   * Exists because we cannot distinguish between a null argument and a non-specified argument when
   * using {@code Object[]} as {@code parameters}: a null array used as argument is considered type
   * {@code Object} when calling a method and the instruction {@code execute(partitionId, null)}
   * matches the {@code execute(partitionId, Object)} method instead of the {@code
   * execute(partitionId, Object[])} method.
   */
  Object[] WITHOUT_PARAMETER = null;

  /**
   * @return the {@link IRecordQuery} that was used to compile this query.
   */
  IRecordQuery getOriginatingQuery();

  /**
   * Executes the compiled query without parameters on the store partition on which the compiled
   * query was compiled.
   *
   * @param datastoreView The view onto which the query is run.
   * @param localPartitionId Identifier of the partition inside the store on which the query is run.
   *
   * @return Cursor over the result of the query
   */
  default ICursor runOnPartition(final IDatastoreView datastoreView, final int localPartitionId) {
    // WITHOUT_PARAMETER is a typed null Object[], so this call stays on the Object[] overload. Its
    // own comment explains why a bare null literal could resolve to a different method.
    return this.runOnPartition(datastoreView, localPartitionId, WITHOUT_PARAMETER);
  }

  /**
   * Executes the compiled query on the store partition on which the compiled query was compiled.
   *
   * @param datastoreView The view onto which the query is run.
   * @param localPartitionId Identifier of the partition inside the store on which the query is run.
   * @param parameters the value to use for the wildcards.
   *
   * @return Cursor over the result of the query
   */
  default ICursor runOnPartition(
      final IDatastoreView datastoreView,
      final int localPartitionId,
      final Object[] parameters) {
    // Allocates a fresh holder on every call. Code that runs the same query repeatedly can call
    // createResultHolder once and pass the holder to the four-argument form to avoid the
    // allocation.
    return this.runOnPartition(datastoreView, localPartitionId, parameters, this.createResultHolder());
  }

  /**
   * Executes the compiled query on the store partition on which the compiled query was compiled.
   *
   * @param datastoreView The view onto which the query is run.
   * @param localPartitionId Identifier of the partition inside the store on which the query is run.
   * @param parameters the value to use for the wildcards.
   * @param reuseableHolder an holder to place the results in, to avoid extra allocation of memory
   *     when using {@link #createResultHolder()}
   * @return Cursor over the result of the query
   */
  ICursor runOnPartition(
      final IDatastoreView datastoreView,
      final int localPartitionId,
      final Object[] parameters,
      final IMatchingRowsHolder reuseableHolder);

  /**
   * Runs the query and hands each partition's cursor to resultAcceptor. Wildcard values arrive
   * either by name in a map or by position in an array, and may be absent when the query has no
   * wildcards.
   */
  void run(
      final IDatastoreView datastoreView,
      final IPartitionedResultAcceptor resultAcceptor,
      final IOptionalEither<Map<String, Object>, Object[]> parameters);

  /**
   * Like run, but returns an ICompletionSync that callers wait on to know when every partition has
   * been accepted.
   */
  ICompletionSync submit(
      final IDatastoreView datastoreView,
      final IPartitionedResultAcceptor resultAcceptor,
      final IOptionalEither<Map<String, Object>, Object[]> parameters);

  /**
   * Like submit, but completion is reported through the given completer instead of a returned
   * sync. This lets several queries share one counter.
   */
  void submit(
      final CountedCompleter<?> completer,
      final IDatastoreView datastoreView,
      final IPartitionedResultAcceptor resultAcceptor,
      final IOptionalEither<Map<String, Object>, Object[]> parameters);

  IPartitionSelector getPartitionSelector();

  /**
   * Creates a holder suited to this query. It can be reused across calls to the four-argument
   * runOnPartition.
   */
  IMatchingRowsHolder createResultHolder();

  /**
   * Returns an undictionarizer that can undictionarize a {@link ICursor}.
   *
   * @return an undictionarizer that can undictionarize a {@link ICursor}
   */
  IUndictionarizer getUndictionarizer();

  /** Undictionarizer associated to some query. */
  interface IUndictionarizer {
    /**
     * Undictionarizes the given cursor.
     *
     * @param cursor the cursor to undictionarize
     * @return the undictionarize cursor
     * @throws IllegalArgumentException when a cursor is from a different query.
     */
    ICursor undictionarize(ICursor cursor) throws IllegalArgumentException;
  }
}
