/*
 * Holds a schema's tables, joins and database id, indexing the tables by name once at construction
 * so later lookups go through the map. Lombok @Data generates the getters, equals and hashCode,
 * while toString is overridden to delegate to SchemaHelper.
 */
package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Abstract implementation of {@link IDatabaseSchema}.
 */
@Data
public abstract class ADatabaseSchema<TableT extends IDataTable> implements IDatabaseSchema {

  /** Tables, indexed by name. */
  private final Map<String, ? extends TableT> tables;

  /** Joins. */
  private final Collection<? extends ITableJoin> joins;

  /** {@link DatabaseId} of this schema. */
  private final DatabaseId databaseId;

  /**
   * Constructor.
   */
  protected ADatabaseSchema(
      Collection<? extends TableT> tables,
      Collection<? extends ITableJoin> joins,
      DatabaseId databaseId) {
    // Collectors.toMap throws IllegalStateException when two tables share a name, so a schema with
    // duplicate table names cannot be built.
    this.tables = indexTablesByName(tables);
    this.joins = joins;
    this.databaseId = databaseId;
  }

  private Map<String, ? extends TableT> indexTablesByName(
      Collection<? extends TableT> tables) {
    return tables.stream().collect(Collectors.toMap(IDataTable::getName, Function.identity()));
  }

  /**
   * Replaces the Lombok toString with a short summary of class name, database id and table and
   * join counts, instead of dumping every table.
   */
  @Override
  public String toString() {
    return SchemaHelper.toString(this);
  }
}
