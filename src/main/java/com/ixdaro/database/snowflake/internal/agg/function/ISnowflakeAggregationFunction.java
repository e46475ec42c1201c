package com.ixdaro.database.snowflake.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Interface for Snowflake aggregation functions.
 */
public interface ISnowflakeAggregationFunction extends ISqlAggregationFunction, IPluginValue {
}
