package com.ixdaro.directquery.api;

/**
 * Encapsulates one returned error report ResultSet from the query of a table validator.
 *
 */
public interface ITableValidatorErrorReport {

  /**
   * @return the SQL query used to extract the informations.
   */
  String getSqlQuery();

  /**
   * Tells whether the data quality check has found anomalies or not.
   *
   * @return true if no anomalies are found.
   */
  boolean isValid();
}
