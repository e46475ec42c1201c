package com.ixdaro.database.api.query;

/** Builds and prepares the queries on a database. */
public interface IQueryManager {

  /**
   * Starts building a get-by-key query.
   *
   * @return the builder
   */
  IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery();

  /**
   * Starts building a list query.
   *
   * @return the builder
   */
  IListQueryBuilder listQuery();

  /**
   * Starts building a distinct query.
   *
   * @return the builder
   */
  IDistinctQueryBuilder distinctQuery();

  /**
   * Prepares a list query.
   *
   * @param query the query
   * @return the prepared query
   */
  IPreparedListQuery prepare(ListQuery query);

  /**
   * Prepares a distinct query.
   *
   * @param query the query
   * @return the prepared query
   */
  IPreparedDistinctQuery prepare(DistinctQuery query);
}
