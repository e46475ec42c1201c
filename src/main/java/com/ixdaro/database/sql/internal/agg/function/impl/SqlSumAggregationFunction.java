/*
 * Provides the SUM aggregation and the SUM SQL operator. A plain column becomes a
 * SumSqlAggregation, and a multi-column vector becomes a VectorizedAggregation driven by
 * SUM_SQL_FUNCTION. getSumSqlProvider exposes the same operator as an expression provider for one
 * table field. SqlSquareSumAggregationFunction borrows SUM_SQL_KEYWORD when it writes its own SQL.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SumSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.VectorizedAggregation;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * {@link ISqlAggregationFunction} for summing simple field from the table.
 */
public class SqlSumAggregationFunction extends ASingleInputSqlAggregationFunction {

    /** Key of the plugin */
    public static final String PLUGIN_KEY = "SUM";

    /** SQL keyword of the sum */
    public static final String SUM_SQL_KEYWORD = "SUM";

    /** {@link ISqlOperator} that computes SUM(field) on the input field */
    public static final ISqlOperator SUM_SQL_FUNCTION =
        SimpleSingleFieldSqlOperator.operatorWithBrackets(SUM_SQL_KEYWORD);

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlAggregation getSingleColumnAggregation(ISingleColumnFieldDescription column,
        IFieldType outputType) {
        return new SumSqlAggregation(column, outputType);
    }

    @Override
    protected ISqlAggregation getMultiColumnsVectorizedAggregation(
        IMultiColumnVectorFieldDescription column,
        IFieldType outputType
    ) {
        // The vector path receives the same SUM operator that getSumSqlProvider uses, so both
        // render sums through one SQL form.
        return new VectorizedAggregation(column, SUM_SQL_FUNCTION, outputType);
    }

    /**
     * Wraps the single table field in a one-element list, since the operator takes a field list,
     * and returns a provider that renders SUM around that field.
     */
    public static ISqlExpressionProvider getSumSqlProvider(SqlQueryTableField sqlField) {
        return SUM_SQL_FUNCTION.toSqlExpressionProvider(List.of(sqlField));
    }
}
