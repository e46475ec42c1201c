/*
 * Provides a single-input aggregation function whose plugin key is chosen per instance, so one
 * class can be registered under several keys such as POP_STD or SAMPLE_VAR. Single columns become
 * a TransactSqlVarianceSqlAggregation; vector inputs are rejected.
 */
package com.ixdaro.database.transactsql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.impl.ASingleInputSqlAggregationFunction;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.transactsql.internal.agg.impl.TransactSqlVarianceSqlAggregation;
import com.ixdaro.type.IFieldType;
import com.selsaren.fwk.services.NotImplementedException;

import java.util.Objects;

public class TransactSqlVarianceAggregationFunction extends ASingleInputSqlAggregationFunction {

	final private String pluginKey;

	@Override
	public Object key() {
		return pluginKey;
	}

	@Override
	protected ISqlAggregation getSingleColumnAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		// The output type is passed through unchanged to the variance aggregation.
		return new TransactSqlVarianceSqlAggregation(column, outputType);
	}

	@Override
	protected ISqlAggregation getMultiColumnsVectorizedAggregation(IMultiColumnVectorFieldDescription column,
			IFieldType outputType) {
		// Any vector column fails here, whatever the plugin key.
		throw new NotImplementedException("Variance related functions are not supported on vectors");
	}

	@Override
	public boolean equals(final Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		final TransactSqlVarianceAggregationFunction fobj = (TransactSqlVarianceAggregationFunction) obj;
		// Two instances that pass the parent check still differ when their keys differ, for
		// example POP_STD and POP_VAR.
		return pluginKey.equals(fobj.pluginKey);
	}

	@Override
	public int hashCode() {
		// The key is mixed into the hash so that it stays consistent with equals.
		return Objects.hash(super.hashCode(), pluginKey);
	}

	public TransactSqlVarianceAggregationFunction(String pluginKey) {
		this.pluginKey = pluginKey;
	}
}
