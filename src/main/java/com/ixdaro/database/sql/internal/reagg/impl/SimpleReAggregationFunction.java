package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.Types;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Re-aggregation of an aggregation that an aggregate table holds in one column, such as COUNT, SUM,
 * MIN or MAX: the column holds the aggregation of the origin fields, and is aggregated again with
 * one SQL aggregation (SUM for COUNT and SUM, MIN for MIN, MAX for MAX).
 */
@EqualsAndHashCode(callSuper = true)
public class SimpleReAggregationFunction extends ASingleFieldReAggregationFunction {

  /**
   * Constructor.
   *
   * @param key the key of the re-aggregated aggregation, which also pre-aggregates the column
   * @param reAggregationKey the key of the aggregation applied to the column
   */
  public SimpleReAggregationFunction(final String key, final String reAggregationKey) {
    super(key, reAggregationKey);
  }

  @Override
  public List<IAggregatedElement> getPreAggregations(
      final SqlDataSchema schema,
      final List<ReachableField> originFields,
      final List<String> measureNames) {
    // A count has no origin field: it counts the rows, as a long.
    final int type =
        originFields.isEmpty() ? Types.TYPE_LONG : ReAggregationUtil.getType(schema, originFields.get(0));
    return List.of(
        AggregationUtil.createAggregation(
            measureNames.get(0),
            QfsCollections.map(originFields, ReachableField::toFieldPath),
            type,
            (String) key()));
  }
}
