package com.ixdaro.agg;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.syvirel.fwk.Registry;

import java.util.List;

/**
 * Plugin generating {@link IUserDefinedAggregation}s from a list of named sources and their types.
 */
public interface IUserDefinedAggregateFunction extends IMultiSourceAggregationFunction {

	/**
	 * Returns the type of the aggregate as {@link IDoubleVector}, {@link IShortVector}...
	 *
	 * @return the type of aggregate as one of the {@link IType}
	 */
	int getAggregatedDataType();

	/**
	 * The return type is narrowed so callers get an IUserDefinedAggregation without casting.
	 */
	@Override
	IUserDefinedAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

	/**
	 * Return the aggregate output <b>data</b> type.
	 *
	 * @param key the key of the function
	 * @return the aggregate data type, as one of the {@link IType} constants
	 */
	static int retrieveType(final String key) {
		// The cast throws ClassCastException if the key belongs to a generic aggregation function
		// that is not user-defined.
		final IUserDefinedAggregateFunction f = (IUserDefinedAggregateFunction) IGenericAggregationFunction.getFunction(key);
		return f.getAggregatedDataType();
	}

	/**
	 * Return an {@link IUserDefinedAggregateFunction} registered as
	 * <code>IGenericAggregationFunction</code>.
	 *
	 * @param key key of the function
	 * @return an instance of the {@link IUserDefinedAggregateFunction}
	 */
	static IUserDefinedAggregateFunction getFunction(final String key) {
		// User-defined functions are registered under the IGenericAggregationFunction plugin
		// interface, so they are looked up there and then narrowed.
		return (IUserDefinedAggregateFunction) Registry.getPluginValue(
				IGenericAggregationFunction.class,
				key);
	}
}
