package com.ixdaro.directquery.api;

import java.util.List;

/**
 * Report on the accessibility to a schema.
 *
 */
public interface ISchemaValidatorErrorReportForAccess {
  /**
   * @return true if all the tables are readable.
   */
  boolean isValid();

  /**
   * @return the list of the unreadable tables or an empty list if none are found. The tables names are
   *        prefixed with their schemas.
   */
  List<String> getUnreadableTables();
}
