package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.bigquery.internal.agg.function.IBigqueryAggregationFunction;
import com.ixdaro.database.clickhouse.internal.agg.function.IClickhouseAggregationFunction;
import com.ixdaro.database.databricks.internal.agg.function.IDatabricksAggregationFunction;
import com.ixdaro.database.redshift.internal.agg.function.IRedshiftAggregationFunction;
import com.ixdaro.database.snowflake.internal.agg.function.ISnowflakeAggregationFunction;
import com.ixdaro.database.transactsql.internal.agg.function.ITransactSqlAggregationFunction;

/**
 * The aggregation functions.
 *
 */
public interface IGlobalSqlAggregationFunction
		extends IBigqueryAggregationFunction,
				IClickhouseAggregationFunction,
				IRedshiftAggregationFunction,
				IDatabricksAggregationFunction,
				ISnowflakeAggregationFunction,
				ITransactSqlAggregationFunction {
}
