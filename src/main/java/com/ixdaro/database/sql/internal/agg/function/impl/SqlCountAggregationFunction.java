/*
 * Maps the COUNT plugin key to a count aggregation. The input fields and output type are ignored,
 * and every call returns the one shared CountSqlAggregation instance, so no per-column state is
 * built here.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.CountSqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

public class SqlCountAggregationFunction extends ASqlAggregationFunction {
    public static final String PLUGIN_KEY = "COUNT";

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    public ISqlAggregation createAggregation(List<ISqlFieldDescription> fields, IFieldType outputType) {
        return CountSqlAggregation.INSTANCE;
    }
}
