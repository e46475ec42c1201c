/*
 * Builds a JMX tree of table DTOs, keyed by table name, from in-memory and external table lists,
 * handing the joins to each table, and renders them as one text block. The map is filled once in
 * the constructor and then read by both getChildren and displayStructure.
 */
package com.ixdaro.directquery.internal;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MBean providing information about the database's schema. This MBean does NOT provide any
 * information about the data of the database.
 *
 */
public class SchemaMBeanDto implements IMBeanDto {
  final private Map<String, IMBeanDto> children = new HashMap<>();

  public SchemaMBeanDto(
      final List<IStoreDescription> inMemoryTables,
      final List<ISqlDataTable> externalTables,
      final List<ITableJoin> joins) {

    for (IStoreDescription table : inMemoryTables) {
      children.put(table.getName(), TableMBeanDto.fromInMemoryTable(table, joins));
    }

    // External tables are added second, so one sharing a name with an in-memory table replaces
    // that entry.
    for (ISqlDataTable table : externalTables) {
      children.put(table.getName(), TableMBeanDto.fromExternalTable(table, joins));
    }
  }

  @JmxChildren
  public Map<String, IMBeanDto> getChildren() {
    return this.children;
  }

  @Override
  @JmxOperation(desc = "Display schema structure", params = {})
  public String displayStructure() {
    StringBuilder sb = new StringBuilder();
    sb.append("Schema:\n");

    // The map is a HashMap, so tables are printed in no fixed order.
    this.getChildren().values().forEach(table -> {
      sb.append("\n************************\n");
      sb.append(table.displayStructure());
    });

    return sb.toString();
  }
}
