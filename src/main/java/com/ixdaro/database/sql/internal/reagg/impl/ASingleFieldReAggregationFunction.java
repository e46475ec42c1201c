package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Re-aggregation of an aggregation pre-aggregated into a single column of an aggregate table: it
 * is computed back by aggregating that column with one SQL aggregation.
 */
@EqualsAndHashCode(callSuper = false)
public abstract class ASingleFieldReAggregationFunction extends PluginValue implements ISqlReAggregationFunction {

  /** The key of the re-aggregated aggregation. */
  private final String key;
  /** The plugin key of the aggregation applied to the column of the aggregate table. */
  protected final String reAggregationKey;

  /**
   * Constructor.
   *
   * @param key the key of the re-aggregated aggregation
   * @param reAggregationKey the plugin key of the aggregation applied to the column
   */
  protected ASingleFieldReAggregationFunction(final String key, final String reAggregationKey) {
    this.key = key;
    this.reAggregationKey = reAggregationKey;
  }

  @Override
  public Object key() {
    return this.key;
  }

  @Override
  public String description() {
    return "Re-aggregation of " + this.key + " with " + this.reAggregationKey;
  }

  @Override
  public List<IAggregatedElement> reAggregate(
      final IAggregatedElement aggElement, final List<FieldPath> preAggFields) {
    ReAggregationUtil.ensureAggregateTableFieldsCount(preAggFields, getPreAggregationSize());
    return List.of(AggregationUtil.createAggregation(
        aggElement.getName(), preAggFields, aggElement.getDataType(), this.reAggregationKey));
  }

  @Override
  public int getPreAggregationSize() {
    return 1;
  }
}
