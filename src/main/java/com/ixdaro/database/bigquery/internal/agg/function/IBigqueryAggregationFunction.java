package com.ixdaro.database.bigquery.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Interface for supported aggregation functions in Bigquery Direct Query.
 *
 */
public interface IBigqueryAggregationFunction extends ISqlAggregationFunction, IPluginValue {

}
