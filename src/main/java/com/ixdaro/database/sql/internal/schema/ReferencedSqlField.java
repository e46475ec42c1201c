package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;

import lombok.Value;

/**
 * A field of a SQL table, along with the reference to its table as reached from a query.
 */
@Value
public class ReferencedSqlField {

  /** The referenced table holding the field. */
  ReferencedTable table;
  /** The description of the field. */
  ISqlFieldDescription field;
}
