package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.Registry;

/**
 * Access to the {@link ISqlReAggregationFunction re-aggregation functions} registered in the
 * {@link Registry}, by the key of the aggregation they re-aggregate.
 */
public class SqlReAggregationFunctionPlugin {

  private SqlReAggregationFunctionPlugin() {}

  /**
   * @param aggregationKey the key of an aggregation function
   * @return whether a re-aggregation is registered for it
   */
  public static boolean canReAggregate(final Object aggregationKey) {
    return Registry.getPlugin(ISqlReAggregationFunction.class).isValid(aggregationKey);
  }

  /**
   * @param aggregationKey the key of an aggregation function
   * @return the re-aggregation registered for it
   * @throws IxdaRoRuntimeException if none is registered
   */
  public static ISqlReAggregationFunction getReAggregation(final Object aggregationKey) {
    if (!canReAggregate(aggregationKey)) {
      throw new IxdaRoRuntimeException("No re-aggregation is registered for " + aggregationKey);
    }
    return Registry.getPlugin(ISqlReAggregationFunction.class).valueOf(aggregationKey);
  }
}
