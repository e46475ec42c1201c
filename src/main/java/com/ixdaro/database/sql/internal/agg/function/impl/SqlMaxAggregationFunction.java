/*
 * Binds the MAX plugin key to a vectorizable single-column aggregation whose SQL operator applies
 * MAX, in brackets, to the column.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;

public class SqlMaxAggregationFunction extends AVectorizableSingleColumnSqlAggregationFunction {

    public static final String PLUGIN_KEY = "MAX";
    public static final ISqlOperator MAX_SQL_FUNCTION = SimpleSingleFieldSqlOperator.operatorWithBrackets("MAX");

    @Override
    public String key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlOperator getSqlOperator() {
        return MAX_SQL_FUNCTION;
    }
}
