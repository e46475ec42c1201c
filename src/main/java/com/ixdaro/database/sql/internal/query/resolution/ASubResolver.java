package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.function.Function;

/**
 * Base class of the resolvers turning a query, or one kind of query, into a SQL query.
 */
public abstract class ASubResolver {

	/** The resolver of the entities of the schema. */
	protected final SqlDatabaseEntityResolver schemaResolver;
	/** Gives the SQL aggregation function of an aggregation of a query. */
	protected final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver;
	/** The naming strategy of the database. */
	protected final ISqlNamingStrategy namingStrategy;

	/**
	 * Constructor.
	 *
	 * @param schemaResolver the resolver of the entities of the schema
	 * @param sqlFunctionResolver gives the SQL aggregation function of an aggregation
	 * @param namingStrategy the naming strategy of the database
	 */
	protected ASubResolver(
			final SqlDatabaseEntityResolver schemaResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver,
			final ISqlNamingStrategy namingStrategy) {
		this.schemaResolver = schemaResolver;
		this.sqlFunctionResolver = sqlFunctionResolver;
		this.namingStrategy = namingStrategy;
	}
}
