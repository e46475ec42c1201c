package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Base class for sub-resolvers working on multi-row vector tables.
 */
public abstract class AMultiRowVectorSubResolver extends ASubResolver {
	/**
	 * Factory to create the expression provider to unnest the arrays.
	 */
	protected final ArrayAggExpressionProviderFactory arrayAggProviderFactory;

	/**
	 * Function to handle null vectors.
	 */
	protected final UnaryOperator<String> nullVectorHandler;

	/**
	 * Constructor.
	 *
	 * @param schemaResolver the schema resolver
	 * @param sqlFunctionResolver function to resolve the SQL aggregation function
	 * @param namingStrategy the naming strategy to use
	 * @param arrayAggProviderFactory factory to create the expression provider to unnest the arrays
	 * @param nullVectorHandler function to handle null vectors
	 */
	protected AMultiRowVectorSubResolver(
			final SqlDatabaseEntityResolver schemaResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver,
			final ISqlNamingStrategy namingStrategy,
			final ArrayAggExpressionProviderFactory arrayAggProviderFactory,
			final UnaryOperator<String> nullVectorHandler) {
		// Unlike AMultiRowVectorQueryPartResolution, no query is passed here; the parent receives
		// only the schema resolver, function resolver and naming strategy.
		super(
				schemaResolver,
				sqlFunctionResolver,
				namingStrategy);
		// Both are stored as given, with no null check, and are the same factory and handler pair
		// that AMultiRowVectorQueryPartResolution holds.
		this.arrayAggProviderFactory = arrayAggProviderFactory;
		this.nullVectorHandler = nullVectorHandler;
	}

}
