package com.ixdaro.directquery.api;

/**
 * This interface groups all available functions for data quality checks on relational database
 * tables. Some functions may ignore this implementation and do more thorough check using more optimized queries.
 *
 * <p>This interface does not provide the functions to actually run the queries. It is used as a marker
 * to differentiate from the other validators in the handled hierarchy. It may be updated as new features
 * are added to the validator APIs.
 */
public interface IMultiColumnsVectorTableValidator {

  /**
   * Checks that there are no nulls in vectors if contained fields have primitive types.
   *
   * @return The informations on the table quality.
   *
   * @throws InterruptedException if the query thread is interrupted.
   */
  ITableValidatorErrorReportWithRowInfo checkNullValuesInVectorsOfPrimitives() throws InterruptedException;

}
