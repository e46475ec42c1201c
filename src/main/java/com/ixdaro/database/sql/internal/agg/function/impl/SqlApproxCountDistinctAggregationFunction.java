/*
 * Creates the approximate distinct count for exactly one input column, through the inherited
 * createAggregation, which checks the input count and picks a handler by column kind. Only
 * non-array single columns produce an aggregation; every other input throws.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.ApproxCountDistinctAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Implementation of the approximated distinct count operator.
 */
public class SqlApproxCountDistinctAggregationFunction
		extends ASingleInputSqlAggregationFunction {

	public static final String PLUGIN_KEY = "APPROX_COUNT_DISTINCT";

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlAggregation getSingleColumnAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType) {
		// An array-typed column holds a vector per row, which this count does not accept, so it
		// fails with the unsupported source type exception.
		if (column.getType().isArray()) {
			throw unsupportedSourceType(column.getType().getDataType());
		}
		return new ApproxCountDistinctAggregation(column, outputType);
	}

	@Override
	protected ISqlAggregation getMultiColumnsVectorizedAggregation(
			final IMultiColumnVectorFieldDescription column,
			final IFieldType outputType) {
		throw unsupportedSourceType(column.getType().getDataType());
	}
}
