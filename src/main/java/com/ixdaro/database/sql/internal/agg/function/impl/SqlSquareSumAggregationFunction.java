/*
 * Provides SQ_SUM, the sum of squares of one plain column. The aggregation hook refuses arrays and
 * multi-column vectors. Otherwise it pairs the column with SquareSumOperator inside a
 * single-input, single-column aggregation, which emits SQL of the form SUM(x*x).
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

public class SqlSquareSumAggregationFunction extends ASingleInputSqlAggregationFunction {

    public static final String PLUGIN_KEY = "SQ_SUM";
    /**
     * Has no fields, so this one instance can serve every aggregation.
     */
    public static final ISqlOperator SQUARE_SUM_SQL_FUNCTION = new SquareSumOperator();
    private static final String MULTIPLY_SQL_OPERATION = "*";

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlAggregation getSingleColumnAggregation(
        ISingleColumnFieldDescription column,
        IFieldType outputType) {
        if (column.getType().isArray()) {
            throw unsupportedSourceType(column.getType().getDataType());
        }
        return new SingleInputSingleSqlColumnAggregation(column, SQUARE_SUM_SQL_FUNCTION, outputType);
    }

    @Override
    protected ISqlAggregation getMultiColumnsVectorizedAggregation(
        IMultiColumnVectorFieldDescription column,
        IFieldType outputType
    ) {
        throw unsupportedSourceType(column.getType().getDataType());
    }

    /**
     * Writes SUM and an opening bracket, then the field twice joined by *, then the closing
     * bracket. For a column x this yields SUM(x*x), or each factor wrapped by the coalesce helper
     * when that helper decides it is needed.
     */
    public static class SquareSumOperator implements ISqlOperator {

        @Override
        public void appendSqlOperation(List<? extends ISqlField> fields,
            List<SqlQueryTableField> tableFields, ISqlAppender appendable) {
            appendable.appendSql(SqlSumAggregationFunction.SUM_SQL_KEYWORD, "(");
            // Only the first field and the first table field are read. Both factors use the same
            // pair, so the product is a true square.
            ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), appendable);
            appendable.appendSql(MULTIPLY_SQL_OPERATION);
            ISqlOperator.appendFieldWithCoalesceIfNecessary(fields.get(0), tableFields.get(0), appendable);
            appendable.appendSql(")");
        }
    }

}
