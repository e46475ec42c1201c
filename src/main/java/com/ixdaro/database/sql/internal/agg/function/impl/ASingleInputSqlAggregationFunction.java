package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * Implementation of an {@link ISqlAggregationFunction aggregation function} that takes
 * only one
 * {@link ISqlFieldDescription column}
 * as input.
 *
 */
public abstract class ASingleInputSqlAggregationFunction extends ASqlAggregationFunction {

	@Override
	public ISqlAggregation createAggregation(
			final List<ISqlFieldDescription> fields,
			final IFieldType outputType) {
		// Exactly one input column is required, and the count is checked before get(0) is read.
		AggregationUtil.ensureInputColumnCount(fields, 1);
		final ISqlFieldDescription column = fields.get(0);
		// The single-column case is tested first, so a description implementing both interfaces
		// takes the single-column path.
		if (column instanceof ISingleColumnFieldDescription) {
			return getSingleColumnAggregation((ISingleColumnFieldDescription) column, outputType);
		} else if (column instanceof IMultiColumnVectorFieldDescription) {
			return getMultiColumnsVectorizedAggregation(
					(IMultiColumnVectorFieldDescription) column,
					outputType);
		}
		// Any other description kind fails here instead of returning null, and the message names
		// its runtime class.
		throw new IllegalArgumentException(
				"Cannot aggregate column with type " + column.getClass());
	}

	/**
	 * Returns the aggregation corresponding to the given single column.
	 *
	 * @param column
	 *            the column to aggregate.
	 * @param outputType
	 *            the output type.
	 * @return the aggregation.
	 */
	protected abstract ISqlAggregation getSingleColumnAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType);

	/**
	 * Returns the aggregation corresponding to the given vectorized multicolumn.
	 *
	 * @param column
	 *            the column to aggregate.
	 * @param outputType
	 *            the output type.
	 * @return the aggregation.
	 */
	protected abstract ISqlAggregation getMultiColumnsVectorizedAggregation(
			final IMultiColumnVectorFieldDescription column,
			final IFieldType outputType);
}
