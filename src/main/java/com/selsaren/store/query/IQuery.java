package com.selsaren.store.query;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreSchemaVersion;

/**
 * Defines a database query.
 *
 * <p>There are two generic types of queries: {@link IRecordQuery} and {@link IAggregateQuery}.
 */
public interface IQuery {

  /**
   * Preferred separator for field paths.
   *
   * @see IDatastoreSchemaVersion
   */
  String PATH_SEPARATOR = IDatastoreSchemaVersion.PATH_SEPARATOR;
  /** Id of the partition to run this aggregate on to query the whole store (all partitions). */
  int WHOLE_STORE = -1;

  /**
   * Return the id of the partition to run this query on, or {@link IQuery#WHOLE_STORE} to query the
   * whole store.
   *
   * @return the id of the partition to run this query on, or {@link IQuery#WHOLE_STORE} to query
   *     the whole store.
   */
  int getPartitionId();

  /**
   * Return the first/base store of the query.
   *
   * @return the first/base store of the query.
   */
  String getStoreName();

  /**
   * Return the condition used to select the a predetermined set of rows related to the sotre
   * defined through {@link #getStoreName()} or null if not defined.
   *
   * @return the condition used to select the a predetermined set of rows related to the store
   *     defined through {@link #getStoreName()} or null if not defined.
   */
  ICondition getCondition();

  /**
   * Gets the policy for outer reference resolution.
   *
   * @return the policy for outer reference resolution.
   */
  IOuterReferencePolicy getOuterReferencePolicy();

  /**
   * Triggers the query visit.
   *
   * @param visitor the visitor applied on the query and who is responsible to enhance its returning
   *     object
   * @param <RT> the type of the returning object
   * @return the adapted object after the visit
   */
  <RT> RT accept(IQueryVisitor<RT> visitor);
}
