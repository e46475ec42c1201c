/*
 * Builds sum-of-product aggregations under a key supplied at construction, so one class can be
 * registered under several names. With only single columns it returns a SumProductSqlAggregation
 * carrying that key. With a multi-column vector plus single columns it returns the dedicated
 * vector variant. A native vector field is always rejected.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SumProductSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SumProductWithMultiColumnsVectorSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * {@link ISqlAggregationFunction} for summing a product from the table.
 * It might apply to several inputs:
 * - a multi-column vector and some single fields
 * - only some single fields
 */
public class SqlSumProductAggregationFunction extends
        ASqlSumProductAggregationFunction {

	public SqlSumProductAggregationFunction(String key) {
		super(key);
	}

	@Override
	protected SumProductSqlAggregation getSumProductWithoutVectorSqlAggregation(List<ISingleColumnFieldDescription> singleColumnFields, IFieldType outputType) {
		// The configured key is handed to the aggregation together with the single columns and the
		// output type.
		return new SumProductSqlAggregation(key(), singleColumnFields, outputType);
	}

	@Override
	protected SumProductSqlAggregation getSumProductWithNativeVectorSqlAggregation(List<ISingleColumnFieldDescription> singleColumnFields, ISingleColumnFieldDescription vectorField, IFieldType outputType) {
		// Rejected outright, before any of the arguments are examined.
		throw new UnsupportedOperationException("Cannot do a sum product on a native vector field");
	}

	@Override
	protected ISqlAggregation getSumProductWithMultiColumnsVectorSqlAggregation(
			List<ISingleColumnFieldDescription> singleColumnFields,
			IMultiColumnVectorFieldDescription vectorField,
			IFieldType outputType
	) {
		// No key is passed on this path, unlike the path without a vector.
		return new SumProductWithMultiColumnsVectorSqlAggregation(singleColumnFields, vectorField, outputType);
	}

}
