package com.ixdaro.database.transactsql.internal.agg.function.impl;

import com.ixdaro.database.commons.internal.agg.AggregationFunctionPluginUtil;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlApproxCountDistinctAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlAverageAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlCountAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlDistinctCountAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlGrossSumAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlLongAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlMaxAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlMinAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlShortAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSquareSumAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlTimestampAggregationFunction;
import com.ixdaro.database.transactsql.internal.TransactSqlSupportedFeatures;
import com.ixdaro.database.transactsql.internal.agg.function.ITransactSqlAggregationFunction;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.impl.Plugin;

import java.util.Set;

/**
 * Provides all {@link ITransactSqlAggregationFunction aggregation functions} <br>
 */
public class TransactSqlAggregationFunctionPlugin extends Plugin<ITransactSqlAggregationFunction> {

	private static final long serialVersionUID = 20210306L;

	/**
	 * These keys fail in checkFunctionIsSupported before any registry lookup.
	 */
	private static final Set<String> UNSUPPORTED_FUNCTIONS_KEYS = Set.of(
			"MIN_HISTORY",
			"MAX_HISTORY",
			"SINGLE_VALUE");

	/**
	 * Creates a TransactSqlAggregationFunctionPlugin with all aggregation functions added to it.
	 * Default functions can be overridden by adding a function with the same key using {@link Plugin#add}
	 */
	public TransactSqlAggregationFunctionPlugin() {
		add(new SqlAverageAggregationFunction());
		add(new SqlCountAggregationFunction());
		add(new SqlSumAggregationFunction());
		add(new SqlLongAggregationFunction());
		add(new SqlShortAggregationFunction());
		add(new TransactSqlMultiplyAggregationFunction());
		add(new SqlGrossSumAggregationFunction());
		add(new SqlSquareSumAggregationFunction());
		add(new SqlMaxAggregationFunction());
		add(new SqlMinAggregationFunction());
		add(new SqlDistinctCountAggregationFunction());
		add(new SqlApproxCountDistinctAggregationFunction());
		// The four variance keys share one class and differ only by the key given to the
		// constructor.
		add(new TransactSqlVarianceAggregationFunction("POP_STD"));
		add(new TransactSqlVarianceAggregationFunction("SAMPLE_STD"));
		add(new TransactSqlVarianceAggregationFunction("POP_VAR"));
		add(new TransactSqlVarianceAggregationFunction("SAMPLE_VAR"));
		add(new SqlTimestampAggregationFunction());
	}

	/**
	 * Retrieves an {@link ITransactSqlAggregationFunction} from the {@link Registry}.
	 *
	 * @param pluginKey The key of the {@link ITransactSqlAggregationFunction} to retrieve
	 * @return The requested {@link ITransactSqlAggregationFunction}
	 */
	private static ITransactSqlAggregationFunction getFunction(final String pluginKey) {
		return Registry.getRegistry()
				.getPlugin(ITransactSqlAggregationFunction.class)
				.valueOf(pluginKey);
	}

	/**
	 * Retrieves an {@link ITransactSqlAggregationFunction} using the {@link Registry}, taking into account the
	 * features supported by the database.
	 *
	 * @param agg The aggregated element
	 * @param features The features supported by the database
	 * @return The retrieved aggregation function
	 */
	public static ITransactSqlAggregationFunction getAggregationFunction(final IAggregatedElement agg,
			final TransactSqlSupportedFeatures features) {
		final String key = AggregationFunctionPluginUtil.getAggregationFunctionKey(agg);
		// This check runs before any lookup, so the caller gets a hint to use DISTINCT_COUNT
		// instead of a generic error.
		if (!features.supportsApproxDistinctCount() && key.equals("APPROX_COUNT_DISTINCT")) {
			throw new IxdaRoRuntimeException("APPROX_COUNT_DISTINCT is not supported, you can use DISTINCT_COUNT instead");
		}
		
		// When the database lacks GREATEST and LEAST, LONG and SHORT get fresh iif-based
		// instances. These are never taken from the registry, so replacing LONG or SHORT through
		// add has no effect here.
		if (!features.supportsGreatestAndLeast()) {
			if (key.equals(SqlLongAggregationFunctionMsSqlWithoutGreatestSupport.PLUGIN_KEY)) {
				return new SqlLongAggregationFunctionMsSqlWithoutGreatestSupport();	
			}
			if (key.equals(SqlShortAggregationFunctionMsSqlWithoutLeastSupport.PLUGIN_KEY)) {
				return new SqlShortAggregationFunctionMsSqlWithoutLeastSupport();	
			}
		}
		// Every other key goes through the registry. LONG and SHORT also do when the features
		// allow it.
		return getAggregationFunction(agg);
	}

	/**
	 * Retrieves an {@link ITransactSqlAggregationFunction} using the {@link Registry}.
	 *
	 * @param agg The aggregated element
	 * @return The retrieved aggregation function
	 */
	private static ITransactSqlAggregationFunction getAggregationFunction(final IAggregatedElement agg) {
		final String key = AggregationFunctionPluginUtil.getAggregationFunctionKey(agg);

		AggregationFunctionPluginUtil.checkFunctionIsSupported(UNSUPPORTED_FUNCTIONS_KEYS, key);

		final ITransactSqlAggregationFunction aggregation = getFunction(key);

		// A null result means no function is registered under this key.
		if (aggregation != null) {
			return aggregation;
		}

		throw new IxdaRoRuntimeException(
				"No TransactSql aggregation registered for key " + key + " of aggregated element " + agg);
	}

	
}
