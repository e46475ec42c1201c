package com.ixdaro.database.sql.internal.schema;

/**
 * A column of a table of the external database.
 */
public interface IExternalColumn {

  /**
   * @return the name of the column in the external database
   */
  String getName();

  /**
   * @return whether the external database allows null values in this column
   */
  boolean isNullable();
}
