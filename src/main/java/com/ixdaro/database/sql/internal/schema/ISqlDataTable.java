package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;

import java.util.List;

/**
 * A table of a SQL database, with the description of its fields and the external table it reads.
 */
public interface ISqlDataTable extends IDataTable {

  /**
   * @return the name of the table
   */
  @Override
  String getName();

  /**
   * @return the fields of the table, in order
   */
  @Override
  List<ISqlFieldDescription> getFields();

  /**
   * @return the external table this table reads from
   */
  NamedExternalTable getExternalTable();

  /**
   * @return the names of the fields the external table is clustered on
   */
  List<String> getClusteringFields();

  /**
   * @param name the name of a field
   * @return the field with the given name
   */
  @Override
  default ISqlFieldDescription getField(final String name) {
    return (ISqlFieldDescription) IDataTable.super.getField(name);
  }

  /**
   * Calls the method of the visitor that matches the kind of this table.
   *
   * @param visitor the visitor
   * @return the result of the visitor
   */
  <R> R accept(ISqlDataTableVisitor<R> visitor);
}
