package com.ixdaro.database.sql.internal.schema;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * A table of the external database, known by its name.
 */
@Value
public class NamedExternalTable {

  /** The full name of the table, quoted and ready to be written in a query. */
  String fullName;
  /** The catalog of the table, or null. */
  @Nullable String catalogName;
  /** The schema of the table, or null. */
  @Nullable String schemaName;
  /** The raw name of the table. */
  String tableName;

  /**
   * @return the expression that designates the table in a query
   */
  public String resolveQueryExpression() {
    return this.fullName;
  }
}
