package com.ixdaro.database.api.query;

/** Runs the queries on a version of a database. */
public interface IQueryRunner {

  /**
   * Runs a get-by-key query.
   *
   * @param query the query
   * @return the step waiting for the key
   */
  IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(GetByKeyQuery query);

  /**
   * Runs a prepared get-by-key query.
   *
   * @param query the prepared query
   * @return the step waiting for the key
   */
  IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query);

  /**
   * Runs a list query.
   *
   * @param query the query
   * @return the runner
   */
  IListQueryBuilder.IListQueryRunner listQuery(ListQuery query);

  /**
   * Runs a prepared list query.
   *
   * @param query the prepared query
   * @return the step waiting for the parameters
   */
  IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
      IPreparedListQuery query);

  /**
   * Runs a distinct query.
   *
   * @param query the query
   * @return the runner
   */
  IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(DistinctQuery query);

  /**
   * Runs a prepared distinct query.
   *
   * @param query the prepared query
   * @return the step waiting for the parameters
   */
  IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
      IPreparedDistinctQuery query);

  /**
   * Returns the runner of the statistics queries.
   *
   * @return the statistics query runner
   */
  IStatisticsQueryRunner statistics();
}
