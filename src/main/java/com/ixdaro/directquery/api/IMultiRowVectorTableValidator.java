package com.ixdaro.directquery.api;

/**
 * This interface groups all available functions for data quality checks on relational database
 * tables. Some functions may ignore this implementation and do more thorough check using more optimized queries.
 *
 * <p>This interface does not provide the functions to actually run the queries. It is used as a marker
 * to differentiate from the other validators in the handled hierarchy. It may be updated as new features
 * are added to the validator APIs.
 */
public interface IMultiRowVectorTableValidator extends ITableConstraintsValidator {

  /**
   * Checks that there are no missing indexes in each vector. A missing index is considered to be one missing
   * between the minimum and maximum index present in the vector.
   *
   * @return The informations on the table quality.
   *
   * @throws InterruptedException if the query thread is interrupted.
   */
  ITableValidatorErrorReportWithRowInfo checkMissingIndex() throws InterruptedException;

  /**
   * Checks that there are no nulls in vectors if contained fields are not tagged as nullable.
   *
   * @return The informations on the table quality.
   *
   * @throws InterruptedException if the query thread is interrupted.
   */
  ITableValidatorErrorReportWithRowInfo checkNullValues() throws InterruptedException;

  /**
   * Checks if multiple vectors have the same start index.
   *
   * @return The informations on the table quality.
   *
   * @throws InterruptedException If the query thread is interrupted.
   */
  ITableValidatorErrorReportForStartIndex checkIdenticalStartIndex() throws InterruptedException;

}
