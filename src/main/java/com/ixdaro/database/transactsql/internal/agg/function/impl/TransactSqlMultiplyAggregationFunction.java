package com.ixdaro.database.transactsql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.ASqlMultiplyAggregationFunction;

/**
 * MULTIPLY aggregation function for TransactSql, generating the multiply operator with the LOG function.
 */
public class TransactSqlMultiplyAggregationFunction extends ASqlMultiplyAggregationFunction {
	
	@Override
	protected ISqlOperator getSqlOperator() {
		// The name passed is the T-SQL logarithm function that the shared multiply operator uses.
		return generateMultiplySqlFunction("LOG");
	}
}
