package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;

import java.util.Collection;
import java.util.List;

/**
 * Mutable view over a SqlDataSchema. getCurrentSchema is narrowed from the parent interface so
 * callers get the SQL schema type directly.
 */
public interface ISqlSchemaUpdater extends IDatabaseSchemaUpdater {

  @Override
  SqlDataSchema getCurrentSchema();

  void addTable(ISqlDataTable table);

  void addField(ISqlFieldDescription field);

  void addJoin(SqlJoin join);

  void clearAggregateTables();

  /**
   * Removes aggregate tables from the schema based on their names.
   *
   * @param aggregateTableToRemoveName the names of the aggregate tables to remove
   */
  void removeAggregateTables(Collection<String> aggregateTableToRemoveName);

  /**
   * Adds one aggregate table. setAggregateTables takes the whole list at once, and
   * removeAggregateTables matches tables by name.
   */
  void addAggregateTable(InternalAggregateTable table);

  void setAggregateTables(List<InternalAggregateTable> aggregateTables);

  /** Refer to {@link UnnestedVectorTable}. */
  void convertToUnnestedVectorTable(
      String mainTableName, List<UnnestedVectorColumn> vectorColumns, String suffix);

  /** Refer to {@link MultiColumnVectorTable}. */
  void convertToMultiColumnVectorTable(String baseTableName, List<String> vectorFields);

  /** Refer to {@link MultiColumnVectorTable}. */
  void convertToMultiColumnVectorTable(String baseTableName, String vectorField);

  void setAsClusteringField(StoreField clusterField);

  /**
   * Returns the schema as a SqlDataSchema. hasChanged compares against the initial state, not
   * against this result.
   */
  SqlDataSchema freeze();

  /**
   * Return true of the schema has changed compared to its initial state, false otherwise.
   *
   * @return true of the schema has changed compared to its initial state, false otherwise
   */
  boolean hasChanged();
}
