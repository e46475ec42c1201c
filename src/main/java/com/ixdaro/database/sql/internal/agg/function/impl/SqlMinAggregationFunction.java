/*
 * Binds the MIN plugin key to a vectorizable single-column aggregation whose SQL operator applies
 * MIN, in brackets, to the column.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;

public class SqlMinAggregationFunction extends AVectorizableSingleColumnSqlAggregationFunction {

    public static final String PLUGIN_KEY = "MIN";
    public static final ISqlOperator MIN_SQL_OPERATOR =
        SimpleSingleFieldSqlOperator.operatorWithBrackets("MIN");

    @Override
    public String key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlOperator getSqlOperator() {
        return MIN_SQL_OPERATOR;
    }

}
