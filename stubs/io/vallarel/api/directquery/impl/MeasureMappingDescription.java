/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.api.directquery.impl;

import com.ixdaro.database.api.schema.StoreField;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Describes how a measure is stored in the columns of an aggregate table.
 */
@Value
@Builder
@Accessors(fluent = true)
public class MeasureMappingDescription {

  /** The key of the aggregation of the measure. */
  String aggregationKey;
  /** The aggregated columns of the base table. */
  @Builder.Default List<StoreField> originColumns = List.of();
  /** The columns of the aggregate table holding the aggregated values. */
  List<String> targetColumns;

  /**
   * @param targetColumn the column of the aggregate table holding the count of the rows
   * @return the mapping of the count of the rows
   */
  public static MeasureMappingDescription count(final String targetColumn) {
    return builder().aggregationKey("COUNT").targetColumns(List.of(targetColumn)).build();
  }
}
