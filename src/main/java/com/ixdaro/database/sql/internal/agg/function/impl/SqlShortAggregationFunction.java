/*
 * Binds SHORT to SQL that sums only the negative part of a column through SUM(LEAST(x,0)).
 * Positive rows count as zero, so rows 5, -3 and 2 give -3.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;

public class SqlShortAggregationFunction extends AVectorizableSingleColumnSqlAggregationFunction {

    public static final String PLUGIN_KEY = "SHORT";
    public static final ISqlOperator SHORT_SQL_FUNCTION = new SimpleSingleFieldSqlOperator(
        "SUM(LEAST(",
        ",0))");

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlOperator getSqlOperator() {
        return SHORT_SQL_FUNCTION;
    }

}
