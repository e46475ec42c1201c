/*
 * Maps the TIMESTAMP plugin key to an aggregation. The fields and output type are ignored, and
 * each call returns the shared TimestampSqlAggregation instance, so the result never differs
 * between columns.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.TimestampSqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

public class SqlTimestampAggregationFunction extends ASqlAggregationFunction {

    public static final String PLUGIN_KEY = "TIMESTAMP";

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    public ISqlAggregation createAggregation(List<ISqlFieldDescription> fields, IFieldType outputType) {
        return TimestampSqlAggregation.INSTANCE;
    }

}
