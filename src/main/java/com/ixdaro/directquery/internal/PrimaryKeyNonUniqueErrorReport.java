package com.ixdaro.directquery.internal;

import com.ixdaro.directquery.api.ITableValidatorErrorReportWithRowInfo;

import java.util.List;
import java.util.Set;

/**
 * {@link ITableValidatorErrorReportWithRowInfo} that indicates that the key used to create a joined
 * cube or the key needed for a multivectoring cube is not unique.
 *
 */
public class PrimaryKeyNonUniqueErrorReport implements ITableValidatorErrorReportWithRowInfo {
  private final String sqlQuery;
  /**
   * Stored as given. equals is not overridden, so two reports holding the same data are still
   * unequal.
   */
  private final Set<List<Object>> keyFieldsOfRowsWithError;

  public PrimaryKeyNonUniqueErrorReport(
      final String sqlQuery, final Set<List<Object>> keyFieldsOfRowsWithError) {
    this.sqlQuery = sqlQuery;
    this.keyFieldsOfRowsWithError = keyFieldsOfRowsWithError;
  }

  @Override
  public String getSqlQuery() {
    return this.sqlQuery;
  }

  @Override
  public Set<List<Object>> getKeyFieldsOfRowsWithError() {
    return this.keyFieldsOfRowsWithError;
  }
}
