package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.DatabaseId;

/** Thrown when a join links tables of two different databases. */
public class IncompatibleDatabasesForJoinException extends IllegalArgumentException {

  private static final long serialVersionUID = 60_000L;

  /**
   * Constructor.
   *
   * @param sourceTable the table the join starts from
   * @param sourceDatabase the database of the source table
   * @param targetTable the table the join leads to
   * @param targetDatabase the database of the target table
   */
  public IncompatibleDatabasesForJoinException(
      final String sourceTable,
      final DatabaseId sourceDatabase,
      final String targetTable,
      final DatabaseId targetDatabase) {
    super(
        "Cannot join the table " + sourceTable + " of the database " + sourceDatabase
            + " to the table " + targetTable + " of the database " + targetDatabase);
  }
}
