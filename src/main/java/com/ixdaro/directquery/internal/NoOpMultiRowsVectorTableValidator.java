package com.ixdaro.directquery.internal;

import com.ixdaro.directquery.api.IMultiRowVectorTableValidator;
import com.ixdaro.directquery.api.ITableConstraintsValidator;
import com.ixdaro.directquery.api.ITableValidatorErrorReportForAccess;
import com.ixdaro.directquery.api.ITableValidatorErrorReportForStartIndex;
import com.ixdaro.directquery.api.ITableValidatorErrorReportWithRowInfo;

/**
 * A multi-rows vector table validator that reports no error for the missing index, null values and
 * start index checks, and delegates the duplicated keys and readability checks to another table
 * validator.
 *
 */
public class NoOpMultiRowsVectorTableValidator implements IMultiRowVectorTableValidator {
  /** Wrapped table validator. */
  private final ITableConstraintsValidator tableValidator;

  @Override
  public ITableValidatorErrorReportWithRowInfo checkMissingIndex() throws InterruptedException {
    // Gaps in indexes are not checked here; the report is always empty.
    return ErrorReportWithRowInfo.noError();
  }

  @Override
  public ITableValidatorErrorReportWithRowInfo checkNullValues() throws InterruptedException {
    // Null values are not checked either; the report is always empty.
    return ErrorReportWithRowInfo.noError();
  }

  @Override
  public ITableValidatorErrorReportForStartIndex checkIdenticalStartIndex() throws InterruptedException {
    // The start index check is skipped and always passes.
    return StartIndexUnnestedErrorReport.noError();
  }

  @Override
  public ITableValidatorErrorReportWithRowInfo checkDuplicatedKeys() throws InterruptedException {
    // Duplicate keys are still checked by the wrapped validator, so this check keeps running
    // queries.
    return this.tableValidator.checkDuplicatedKeys();
  }

  @Override
  public ITableValidatorErrorReportForAccess checkTableCanBeRead() {
    // Readability is also delegated, so an unreadable table is still reported.
    return this.tableValidator.checkTableCanBeRead();
  }

  /**
   * Creates a multi-rows vector table validator that decorates the input table validator.
   *
   * @param tableValidator the table validator used for the duplicated keys and readability checks.
   */
  public NoOpMultiRowsVectorTableValidator(ITableConstraintsValidator tableValidator) {
    // The wrapped validator is stored as given and used for every delegated call.
    this.tableValidator = tableValidator;
  }
}
