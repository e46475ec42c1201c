package com.ixdaro.database.redshift.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Interface for Redshift aggregation functions.
 */
public interface IRedshiftAggregationFunction extends ISqlAggregationFunction, IPluginValue {
}
