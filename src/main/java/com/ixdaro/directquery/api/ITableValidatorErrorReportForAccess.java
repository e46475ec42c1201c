package com.ixdaro.directquery.api;

/**
 * Report on the accessibility to a table in the database.
 *
 */
public interface ITableValidatorErrorReportForAccess {
  /**
   * @return true if the table is readable.
   */
  boolean isReadable();

  /**
   * @return should be true if the table is readable.
   */
  default boolean isValid() {
    // An access report is valid exactly when the table is readable.
    return isReadable();
  }
}
