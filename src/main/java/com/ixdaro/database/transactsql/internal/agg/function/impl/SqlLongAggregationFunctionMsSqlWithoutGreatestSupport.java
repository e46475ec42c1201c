package com.ixdaro.database.transactsql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.AVectorizableSingleColumnSqlAggregationFunction;

/** Long aggregation function for MsSql versions without GREATEST support */
public class SqlLongAggregationFunctionMsSqlWithoutGreatestSupport
		extends AVectorizableSingleColumnSqlAggregationFunction {

	/**
	 * This is the same key as the default LONG function. The plugin can therefore return it in
	 * place of the default when GREATEST is unavailable.
	 */
	public static final String PLUGIN_KEY = "LONG";

	/**
	 * SQL operator valid for MsSql versions without GREATEST support
	 */
	public static final ISqlOperator LONG_SQL_FUNCTION = new LongSumSqlOperatorMsSqlBeforeWithGreatestSupport();

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlOperator getSqlOperator() {
		return LONG_SQL_FUNCTION;
	}
}
