package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A table of an external database holding the aggregates of a base table, grouped by some of its
 * fields.
 */
@Value
@Builder(toBuilder = true)
public class InternalAggregateTable {

  /** Name of the aggregate table in the schema; the table name when not given. */
  String name;

  /** Name of the table holding the aggregates. */
  @NonNull String tableName;

  /** Name of the base table whose rows are aggregated. */
  @NonNull String originBaseTableName;

  /** The field of the aggregate table holding each group-by field of the base table. */
  @NonNull Map<FieldPath, FieldPath> groupByFields;

  /** The measures held by the aggregate table. */
  @NonNull List<InternalMeasureMapping> measureMappings;

  /** Filters on the aggregated rows, by field of the base table. */
  @Builder.Default Map<FieldPath, IAggregateTableFilter> filters = Map.of();

  /** Builder of {@link InternalAggregateTable}. */
  public static class InternalAggregateTableBuilder {

    /**
     * Builds the aggregate table, named after its table when no name was given.
     *
     * @return the aggregate table
     */
    public InternalAggregateTable build() {
      return new InternalAggregateTable(
          this.name != null ? this.name : this.tableName,
          this.tableName,
          this.originBaseTableName,
          this.groupByFields,
          this.measureMappings,
          this.filters$set ? this.filters$value : Map.of());
    }
  }
}
