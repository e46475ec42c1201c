package com.ixdaro.directquery.api;

/**
 * This interface groups all available functions for data quality on schemas.
 *
 * <p>This interface does not provide the functions to actually run the queries. It is used as a marker
 * to differentiate from the other validators in the handled hierarchy. It may be updated as new features
 * are added to the validator APIs.
 *
 */
public interface ISchemaConstraintsValidator {
  /**
   * Checks that all the tables are readable in the underlying database.
   *
   * @return The informations on the readability of the tables.
   */
  ISchemaValidatorErrorReportForAccess checkTablesCanBeRead();
}
