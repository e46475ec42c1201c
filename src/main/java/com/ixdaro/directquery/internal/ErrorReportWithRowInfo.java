package com.ixdaro.directquery.internal;

import com.ixdaro.directquery.api.ITableValidatorErrorReport;
import com.ixdaro.directquery.api.ITableValidatorErrorReportWithRowInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of an {@link ITableValidatorErrorReport} which also stores the row indexes that
 * have errors.
 *
 */
public class ErrorReportWithRowInfo implements ITableValidatorErrorReportWithRowInfo {

  /** The text of the SQL query which was used to find the error. */
  private final String sqlQuery;
  /** List of keys for each row that has the errors. */
  private final Set<List<Object>> keyFieldsOfRowsWithError;

  /**
   * Creates a new error report.
   *
   * @param sqlQuery the text of the SQL query used to perform the validation.
   * @param keyFieldsOfRowsWithError the list of keys of the rows with errors
   */
  public ErrorReportWithRowInfo(
      String sqlQuery, Set<List<Object>> keyFieldsOfRowsWithError) {
    this.sqlQuery = sqlQuery;
    // The set is stored as given; later changes made by the caller show through this report.
    this.keyFieldsOfRowsWithError = keyFieldsOfRowsWithError;
  }

  /**
   * Returns a report with no errors.
   *
   * @return the no error report.
   */
  public static ErrorReportWithRowInfo noError() {
    // The query text is a fixed placeholder and the key set is empty and immutable.
    return new ErrorReportWithRowInfo("No query performed", Set.of());
  }

  /**
   * Returns the text of the SQL query the produced the errors.
   *
   * @return the text of the SQL query the produced the errors.
   */
  @Override
  public String getSqlQuery() {
    return sqlQuery;
  }

  /**
   * Returns the list of keys of the rows with error described by this report.
   *
   * @return the list of keys of the rows with error described by this report.
   */
  @Override
  public Set<List<Object>> getKeyFieldsOfRowsWithError() {
    return keyFieldsOfRowsWithError;
  }

  /**
   * Creates a report from several others. The SQL queries are combined with a separator. The lists
   * of keys of the rows with errors are computed by appending all the ones given.
   *
   * <p>If the combined reports have no errors, the resulting report has no errors.
   *
   * @param reports the reports to combine.
   * @return a new report describing all the values that had errors in all the combined reports.
   * @throws IllegalArgumentException if the list is empty
   */
  public static ErrorReportWithRowInfo combine(List<? extends ITableValidatorErrorReportWithRowInfo> reports) {
    // An empty list is rejected instead of yielding a no-error report.
    if (reports.isEmpty()) {
      throw new IllegalArgumentException("No reports to combine");
    }
    // A single report is returned unchanged if it already has this type; otherwise its query and
    // key set are wrapped without copying.
    if (reports.size() == 1) {
      ITableValidatorErrorReportWithRowInfo report = reports.get(0);
      if (report instanceof ErrorReportWithRowInfo) {
        return (ErrorReportWithRowInfo) report;
      }
      return new ErrorReportWithRowInfo(report.getSqlQuery(), report.getKeyFieldsOfRowsWithError());
    }

    // Queries are joined in list order. Keys go into one unmodifiable set, so a row reported by
    // several checks appears once; a null key list in any report makes this collector throw.
    return new ErrorReportWithRowInfo(
        reports.stream()
            .map(ITableValidatorErrorReport::getSqlQuery)
            .collect(Collectors.joining("\n----\n")),
        reports.stream()
            .map(ITableValidatorErrorReportWithRowInfo::getKeyFieldsOfRowsWithError)
            .flatMap(Collection::stream)
            .collect(Collectors.toUnmodifiableSet()));
  }
}
