/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.loading.impl;

import io.vallarel.loading.Schema;
import io.vallarel.loading.Type;

import java.util.List;

/**
 * Default {@link Schema}.
 */
public class SchemaImpl implements Schema {

  private final List<String> columnNames;
  private final List<Type> types;

  /**
   * @param columnNames the names of the columns
   * @param types the types of the columns, in the order of the names
   */
  public SchemaImpl(final String[] columnNames, final Type[] types) {
    if (columnNames.length != types.length) {
      throw new IllegalArgumentException(
          columnNames.length + " column names are given for " + types.length + " types");
    }
    this.columnNames = List.of(columnNames);
    this.types = List.of(types);
  }

  @Override
  public List<String> getColumnNames() {
    return this.columnNames;
  }

  @Override
  public List<Type> getTypes() {
    return this.types;
  }
}
