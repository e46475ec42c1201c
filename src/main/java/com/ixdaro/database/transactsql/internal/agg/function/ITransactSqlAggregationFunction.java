package com.ixdaro.database.transactsql.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Interface for all aggregation function implementations that translates into TransactSql.
 */
public interface ITransactSqlAggregationFunction extends ISqlAggregationFunction, IPluginValue {
}
