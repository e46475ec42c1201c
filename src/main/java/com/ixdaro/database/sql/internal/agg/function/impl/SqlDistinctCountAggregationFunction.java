/*
 * Turns the DISTINCT_COUNT plugin key into a distinct-count aggregation over one plain column.
 * Array-typed columns and multi-column vectors are refused with the exception that
 * unsupportedSourceType builds from the column's data type.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.DistinctCountSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

public class SqlDistinctCountAggregationFunction extends ASingleInputSqlAggregationFunction {

    public static final String PLUGIN_KEY = "DISTINCT_COUNT";

    @Override
    public String key() {
        return PLUGIN_KEY;
    }

    @Override
    protected ISqlAggregation getSingleColumnAggregation(ISingleColumnFieldDescription column,
        IFieldType outputType) {
        // Array columns have no distinct-count form here, so they fail before any aggregation
        // object is made.
        if (column.getType().isArray()) {
            throw unsupportedSourceType(column.getType().getDataType());
        }
        return new DistinctCountSqlAggregation(column, outputType);
    }

    @Override
    protected ISqlAggregation getMultiColumnsVectorizedAggregation(
        IMultiColumnVectorFieldDescription column,
        IFieldType outputType
    ) {
        // Every multi-column vector is refused, whatever its element type.
        throw unsupportedSourceType(column.getType().getDataType());
    }

}
