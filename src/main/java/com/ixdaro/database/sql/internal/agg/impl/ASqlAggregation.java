package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.type.IFieldType;

/**
 * Base of the {@link ISqlAggregation SQL aggregations}, holding the type of the aggregated values.
 */
public abstract class ASqlAggregation implements ISqlAggregation {

	/** The type of the aggregated values. */
	protected final IFieldType outputType;

	/**
	 * @param outputType the type of the aggregated values
	 */
	protected ASqlAggregation(final IFieldType outputType) {
		this.outputType = outputType;
	}

	@Override
	public IFieldType getOutputType() {
		return this.outputType;
	}

	@Override
	public String toString() {
		return "ASqlAggregation(outputType=" + this.outputType + ")";
	}
}
