package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;

/**
 * Aggregation that selects any value of a column for each category element.
 *
 */
public class SqlAnyValueAggregationFunction extends AVectorizableSingleColumnSqlAggregationFunction {

	public static final String PLUGIN_KEY = "ANY_VALUE";
	/** The Operation used to get any value of a field */
	public static final ISqlOperator ANY_VALUE_SQL_FUNCTION =
			SimpleSingleFieldSqlOperator.operatorWithBrackets("ANY_VALUE");

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlOperator getSqlOperator() {
		// The same shared instance is returned on every call. It emits ANY_VALUE(field) on both
		// the single-column and the multi-column vector path.
		return ANY_VALUE_SQL_FUNCTION;
	}

}
