package com.ixdaro.directquery.internal;

import com.ixdaro.directquery.api.ISchemaValidatorErrorReportForAccess;

import java.util.List;

/**
 * Error report for the schema accessibility check. Stores the names of tables that cannot be
 * read by the database user.
 *
 */
public final class InaccessibleTablesErrorReport
    implements ISchemaValidatorErrorReportForAccess {

  /** The names of the tables that cannot be read by the database user. */
  private final List<String> unreadableTables;

  @Override
  public boolean isValid() {
    // The list must not be null here; an empty list means every table could be read.
    return this.unreadableTables.isEmpty();
  }

  /**
   * Creates an error report for a schema tables accessibility test.
   *
   * @param unreadableTables the names of tables that cannot be read
   */
  public InaccessibleTablesErrorReport(final List<String> unreadableTables) {
    super();
    // The list is kept as given, so isValid and the equality checks follow any later change to it.
    this.unreadableTables = unreadableTables;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof InaccessibleTablesErrorReport)) return false;
    InaccessibleTablesErrorReport other = (InaccessibleTablesErrorReport) o;
    final Object this$unreadableTables = this.getUnreadableTables();
    final Object other$unreadableTables = other.getUnreadableTables();
    // List equality depends on order, so the same tables listed in another order give unequal
    // reports.
    if (this$unreadableTables == null ? other$unreadableTables != null
        : !this$unreadableTables.equals(other$unreadableTables)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $unreadableTables = this.getUnreadableTables();
    // Null is hashed as 43, which matches equals treating two null lists as equal.
    result = result * PRIME + ($unreadableTables == null ? 43 : $unreadableTables.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "InaccessibleTablesErrorReport(unreadableTables=" + this.getUnreadableTables() + ")";
  }

  @Override
  public List<String> getUnreadableTables() {
    return this.unreadableTables;
  }
}
