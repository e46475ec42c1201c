package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * Interface used to create an {@link ISqlAggregation aggregation operator} based on the fields to
 * aggregate
 *
 */
public interface ISqlAggregationFunction {

	/**
	 * Creates the aggregation object based on the given fields
	 *
	 * @param fields
	 *            the fields to aggregate
	 * @param outputType
	 *            The output type
	 * @return the corresponding aggregation
	 */
	public ISqlAggregation createAggregation(
			List<ISqlFieldDescription> fields,
			IFieldType outputType);

}
