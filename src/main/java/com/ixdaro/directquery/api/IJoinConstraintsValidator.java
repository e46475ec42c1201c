package com.ixdaro.directquery.api;

/**
 * This interface groups all available functions for data quality on joins to ensure that join will be
 * usable by the aggregation engines.
 *
 * <p>This interface does not provide the functions to actually run the queries. It is used as a marker
 * to differentiate from the other validators in the handled hierarchy. It may be updated as new features
 * are added to the validator APIs.
 */
public interface IJoinConstraintsValidator {
  /**
   * Checks that the non-nullable fields on the source table are not null on the target table.
   *
   * @return The informations on the join quality.
   *
   * @throws InterruptedException If the query thread is interrupted.
   */
  ITableValidatorErrorReportWithRowInfo checkIntegrity() throws InterruptedException;
}
