package com.ixdaro.database.sql.api.schema;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * Identifies a table of an external SQL database by its catalog, schema and name.
 */
@Value
public class SqlTableId {

  /** The catalog (database) of the table, or null if the database has none. */
  @Nullable
  String catalog;
  /** The schema of the table, or null if the database has none. */
  @Nullable
  String schema;
  /** The name of the table. */
  String tableName;
}
