/*
 * Creates the AVG aggregation for one input column, with the inherited createAggregation choosing
 * the method below by column kind.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.AverageSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.AverageVectorizedSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * The AVG aggregation function.
 */
public class SqlAverageAggregationFunction
		extends
			ASingleInputSqlAggregationFunction {

	public static final String PLUGIN_KEY = "AVG";

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlAggregation getSingleColumnAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType) {
		// No array check is made here, so any single column, array-typed or not, is passed to
		// AverageSqlAggregation.
		return new AverageSqlAggregation(column, outputType);
	}

	@Override
	protected ISqlAggregation getMultiColumnsVectorizedAggregation(
			final IMultiColumnVectorFieldDescription column,
			final IFieldType outputType) {
		// A vector spread over several columns gets its own averaging aggregation instead of being
		// rejected.
		return new AverageVectorizedSqlAggregation(column, outputType);
	}
}
