package com.ixdaro.directquery.api;

/**
 * This interface groups all available functions for data quality checks on relational database
 * tables. Some functions may ignore this implementation and do more thorough check using more optimized queries.
 *
 * <p>This interface does not provide the functions to actually run the queries. It is used as a marker
 * to differentiate from the other validators in the handled hierarchy. It may be updated as new features
 * are added to the validator APIs.
 */
public interface ITableConstraintsValidator {

  /**
   * Checks that there are no duplicated keys in primary or unique keys of the table.
   * Duplicated keys would lead to table inconsistency if they were used in a direct query cube.
   *
   * @return The informations on the table quality.
   *
   * @throws InterruptedException if the query thread is interrupted.
   */
  ITableValidatorErrorReportWithRowInfo checkDuplicatedKeys() throws InterruptedException;

  /**
   * Checks that the table can be read with an SQL request.
   * If the table cannot be read, it means it is not usable neither in direct query, nor in Massive mode.
   *
   * @return The informations on the table readability.
   */
  ITableValidatorErrorReportForAccess checkTableCanBeRead();
}
