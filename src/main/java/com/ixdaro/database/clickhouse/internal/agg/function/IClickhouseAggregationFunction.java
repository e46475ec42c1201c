package com.ixdaro.database.clickhouse.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Interface for supported aggregation functions in Clickhouse Direct Query.
 *
 */
public interface IClickhouseAggregationFunction extends ISqlAggregationFunction, IPluginValue {

}
