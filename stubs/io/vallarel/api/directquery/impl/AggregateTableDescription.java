/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.api.directquery.impl;

import com.ixdaro.database.api.schema.StoreField;
import io.vallarel.api.directquery.ExternalTableId;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Describes an aggregate table: the table of the external database holding it, and how its
 * columns derive from its base table.
 */
@Value
@Builder
@Accessors(fluent = true)
public class AggregateTableDescription {

  /** The base table the aggregate table is computed from. */
  String originBaseTableName;
  /** The table of the external database holding the aggregate table. */
  ExternalTableId tableId;
  /** The grouping fields of the base table, with the columns of the aggregate table holding them. */
  @Builder.Default Map<StoreField, String> groupByFields = Map.of();
  /** The measures stored in the aggregate table. */
  @Builder.Default List<MeasureMappingDescription> measureMappings = List.of();
  /** The values kept of each filtered field. */
  @Builder.Default Map<String, List<Object>> filters = Map.of();
}
