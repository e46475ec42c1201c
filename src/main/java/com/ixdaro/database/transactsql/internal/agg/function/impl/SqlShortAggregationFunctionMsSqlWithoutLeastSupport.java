package com.ixdaro.database.transactsql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.AVectorizableSingleColumnSqlAggregationFunction;

/** SHORT aggregation function for MsSql versions without LEAST support */
public class SqlShortAggregationFunctionMsSqlWithoutLeastSupport
		extends AVectorizableSingleColumnSqlAggregationFunction {

	/**
	 * This is the same key as the default SHORT function. The plugin can therefore return it in
	 * place of the default when LEAST is unavailable.
	 */
	public static final String PLUGIN_KEY = "SHORT";
	
	/**
	 * SQL operator valid for MsSql versions without LEAST support
	 */
	public static final ISqlOperator SHORT_SQL_FUNCTION = new ShortSumSqlOperatorMsSqlBeforeWithoutLeastSupport();

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlOperator getSqlOperator() {
		return SHORT_SQL_FUNCTION;
	}

}
