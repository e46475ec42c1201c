/*
 * Holds the outcome of a start-index check: the SQL query that was run and a map keyed by the
 * distinct start indexes it found. `noError` builds the report used when no query ran, made of a
 * marker query text and an empty map.
 */
package com.ixdaro.directquery.internal;

import com.ixdaro.directquery.api.ITableValidatorErrorReportForStartIndex;

import java.util.Map;

public class StartIndexUnnestedErrorReport implements ITableValidatorErrorReportForStartIndex {

  private static final String NO_QUERY = "No query performed";

  private final String sqlQuery;

  private final Map<Integer, Integer> distinctStartIndexes;

  public StartIndexUnnestedErrorReport(
      String sqlQuery, Map<Integer, Integer> distinctStartIndexes) {
    this.sqlQuery = sqlQuery;
    this.distinctStartIndexes = distinctStartIndexes;
  }

  public static StartIndexUnnestedErrorReport noError() {
    return new StartIndexUnnestedErrorReport(NO_QUERY, Map.of());
  }

  @Override
  public String getSqlQuery() {
    return sqlQuery;
  }

  @Override
  public boolean isValid() {
    // A report is valid when exactly one distinct start index was found, or when it came from
    // `noError`. An empty map with a real query, or two indexes, makes it invalid.
    return distinctStartIndexes.size() == 1
        || this.sqlQuery.equals(NO_QUERY);
  }

  @Override
  public Map<Integer, Integer> getDistinctStartIndexes() {
    return distinctStartIndexes;
  }
}
