/*
 * Binds GROSS_SUM to a vectorizable single-column aggregation whose SQL wraps the column between
 * SUM(ABS( and )). It adds magnitudes regardless of sign, so rows 5, -3 and 2 give 10.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;

public class SqlGrossSumAggregationFunction extends
    AVectorizableSingleColumnSqlAggregationFunction {

    public static final String PLUGIN_KEY = "GROSS_SUM";
    public static final ISqlOperator GROSS_SUM_SQL_FUNCTION = new SimpleSingleFieldSqlOperator(
        "SUM(ABS(", "))");

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlOperator getSqlOperator() {
        return GROSS_SUM_SQL_FUNCTION;
    }
}
