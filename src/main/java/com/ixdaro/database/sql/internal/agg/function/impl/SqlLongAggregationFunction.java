/*
 * Binds LONG to SQL that sums only the positive part of a column through SUM(GREATEST(x,0)).
 * Negative rows count as zero, so rows 5, -3 and 2 give 7.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;

public class SqlLongAggregationFunction extends AVectorizableSingleColumnSqlAggregationFunction {

    public static final String PLUGIN_KEY = "LONG";
    public static final ISqlOperator LONG_SQL_FUNCTION = new SimpleSingleFieldSqlOperator(
        "SUM(GREATEST(",
        ",0))");

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlOperator getSqlOperator() {
        return LONG_SQL_FUNCTION;
    }

}
