package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.IGlobalSqlAggregationFunction;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.Types;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Superclass for all aggregation functions in the SQL plugin.
 */
public abstract class ASqlAggregationFunction extends PluginValue
		implements
			IGlobalSqlAggregationFunction {

	@Override
	public String description() {
		// For example, key "AVG" gives "AVG SQL Aggregation Function".
		return key() + " SQL Aggregation Function";
	}


	/**
	 * Returns an exception that describes an unsupported source type.
	 *
	 * @param type
	 *            the unsupported source type.
	 * @return an exception with an informative message.
	 */
	protected IxdaRoRuntimeException unsupportedSourceType(final int type) {
		// The exception is returned, not thrown, so callers write "throw
		// unsupportedSourceType(...)" and the branch visibly ends.
		return new IxdaRoRuntimeException(
				this + " does not support the following source type: " + Types.toString(type));
	}
}
