package com.ixdaro.directquery.internal;

import com.ixdaro.directquery.api.ITableValidatorErrorReportForAccess;

/**
 * Error report for the check whether a table can be read.
 * Stores whether the table can be read or not. If {@code isReadable} is {@code true} and no error
 * occurred, then the table is valid.
 *
 */
public final class InaccessibleTableErrorReport
    implements ITableValidatorErrorReportForAccess {
  /** True if the table can be read by the database user. */
  private final boolean isReadable;

  /**
   * Creates an error report for a table accessibility test.
   *
   * @param isReadable whether the table can be read
   */
  public InaccessibleTableErrorReport(boolean isReadable) {
    this.isReadable = isReadable;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof InaccessibleTableErrorReport)) return false;
    InaccessibleTableErrorReport other = (InaccessibleTableErrorReport) o;
    // Two reports are equal exactly when both have the same readability, since it is the only
    // state.
    if (this.isReadable() != other.isReadable()) return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // The two distinct constants keep the hash in line with equals: readable and unreadable
    // reports hash differently.
    result = result * PRIME + (this.isReadable() ? 79 : 97);
    return result;
  }

  @Override
  public String toString() {
    return "InaccessibleTableErrorReport(isReadable=" + this.isReadable() + ")";
  }

  @Override
  public boolean isReadable() {
    return this.isReadable;
  }
}
