package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.agg.impl.VectorizedAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Implementation of an {@link ISqlAggregationFunction aggregation function} that takes
 * a {@link ISqlFieldDescription column} as input.
 *
 * <p>
 * It can be:
 * <ul>
 * <li>a scalar
 * <li>a single column vectorized column
 * <li>a multi-columns vectorized column. If the aggregation cannot handle multi-columns vectorized
 * column see {@link ASingleInputSqlAggregationFunction}
 * </ul>
 *
 * Note: other types of columns inputs will fail.
 */
public abstract class AVectorizableSingleColumnSqlAggregationFunction
		extends
			ASingleInputSqlAggregationFunction {

	/**
	 * Return the SQL operator to use.
	 *
	 * @return the aggregation operator.
	 */
	protected abstract ISqlOperator getSqlOperator();

	@Override
	protected ISqlAggregation getSingleColumnAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType) {
		// Unlike the multiply and approximate distinct count functions, array-typed single columns
		// are not rejected here. Scalars and native vectors share one operator.
		return new SingleInputSingleSqlColumnAggregation(column, getSqlOperator(), outputType);
	}

	@Override
	protected ISqlAggregation getMultiColumnsVectorizedAggregation(
			final IMultiColumnVectorFieldDescription column,
			final IFieldType outputType) {
		// The same operator from getSqlOperator is handed to VectorizedAggregation, so one
		// operator serves both input kinds.
		return new VectorizedAggregation(column, getSqlOperator(), outputType);
	}
}
