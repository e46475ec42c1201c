package com.selsaren.store.query;

/**
 * A visitor of the queries on a datastore.
 *
 * @param <RT> the type of the result of the visit
 */
public interface IQueryVisitor<RT> {

  /**
   * Visits a query on the records of a store.
   *
   * @param recordQuery the query
   * @return the result of the visit
   */
  RT visit(IRecordQuery recordQuery);

}
