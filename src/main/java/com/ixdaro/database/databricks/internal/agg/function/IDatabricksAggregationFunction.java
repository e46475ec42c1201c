package com.ixdaro.database.databricks.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Interface representing a Databricks database aggregation function.
 *
 */
public interface IDatabricksAggregationFunction extends ISqlAggregationFunction, IPluginValue {
}
