package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * How an aggregate table holds a measure: the aggregation, the fields of the base table it
 * aggregates and the fields of the aggregate table holding the result.
 */
@Value
public class InternalMeasureMapping {

  /** Key of the count aggregation. */
  public static final String COUNT = "COUNT";

  /** Key of the aggregation. */
  String aggregationKey;

  /** The aggregated fields, reached from the base table. */
  List<FieldPath> originFields;

  /** The fields of the aggregate table holding the result. */
  List<FieldPath> targetFields;

  /**
   * Creates the mapping of the count of the aggregated rows.
   *
   * @param targetField the field of the aggregate table holding the count
   * @return the mapping
   */
  public static InternalMeasureMapping count(final FieldPath targetField) {
    return new InternalMeasureMapping(COUNT, List.of(), List.of(targetField));
  }

  /**
   * Creates the mapping of an aggregation.
   *
   * @param aggregationKey the key of the aggregation
   * @param originFields the aggregated fields
   * @param targetFields the fields holding the result
   * @return the mapping
   */
  public static InternalMeasureMapping agg(
      final String aggregationKey, final List<FieldPath> originFields, final List<FieldPath> targetFields) {
    return new InternalMeasureMapping(aggregationKey, List.copyOf(originFields), List.copyOf(targetFields));
  }

  /**
   * Tells whether an aggregation of a query can be read from this measure: it uses the same
   * aggregation function on the same fields, any count of the rows matching the count.
   *
   * @param aggregation the aggregation of the query
   * @return true if the aggregation can be read from this measure
   */
  public boolean matches(final IAggregatedElement aggregation) {
    if (!this.aggregationKey.equals(aggregation.getAggregationFunction().key())) {
      return false;
    }
    return COUNT.equals(this.aggregationKey)
        || this.originFields.stream()
            .map(DeprecatedDatabaseApi::getExpression)
            .collect(Collectors.toList())
            .equals(aggregation.getFieldNames());
  }
}
