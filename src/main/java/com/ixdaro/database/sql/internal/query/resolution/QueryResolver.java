package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Resolves a query into a SQL query, choosing the sub resolver that suits the tables it reads.
 *
 * <p>A query that reads no unnested vector table becomes a single flat query. A query reading one
 * unnested vector table reads its rows in a sub query, and aggregates them back into vectors.
 */
public class QueryResolver {

	/** The resolver of the entities of the schema. */
	private final SqlDatabaseEntityResolver schemaResolver;
	/** Gives the SQL aggregation function of an aggregation of a query. */
	private final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver;
	/** Resolves the queries reading no unnested vector table. */
	private final FlatQuerySubResolver flatResolver;
	/** Resolves the queries reading one unnested vector table. */
	private final ISingleMultiRowVectorAggQuerySubResolver vectorResolver;

	/**
	 * Constructor.
	 *
	 * @param schemaResolver the resolver of the entities of the schema
	 * @param sqlFunctionResolver gives the SQL aggregation function of an aggregation
	 * @param namingStrategy the naming strategy of the database
	 * @param nullVectorHandler wraps the expression of an aggregated vector to handle empty vectors
	 * @param arrayAggProviderFactory gives the expressions aggregating vector elements
	 */
	public QueryResolver(
			final SqlDatabaseEntityResolver schemaResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver,
			final ISqlNamingStrategy namingStrategy,
			final UnaryOperator<String> nullVectorHandler,
			final ArrayAggExpressionProviderFactory arrayAggProviderFactory) {
		this.schemaResolver = schemaResolver;
		this.sqlFunctionResolver = sqlFunctionResolver;
		this.flatResolver = new FlatQuerySubResolver(schemaResolver, sqlFunctionResolver, namingStrategy);
		this.vectorResolver = new DefaultSingleMultiRowVectorAggQuerySubResolver(
				schemaResolver,
				sqlFunctionResolver,
				namingStrategy,
				arrayAggProviderFactory,
				nullVectorHandler);
	}

	/**
	 * @return the resolver of the entities of the schema
	 */
	public SqlDatabaseEntityResolver getSchemaResolver() {
		return this.schemaResolver;
	}

	/**
	 * @return gives the SQL aggregation function of an aggregation of a query
	 */
	public Function<IAggregatedElement, ISqlAggregationFunction> getSqlFunctionResolver() {
		return this.sqlFunctionResolver;
	}

	/**
	 * Resolves a query.
	 *
	 * @param query the query
	 * @return the SQL query and its model
	 */
	public QueryPart resolve(final UnifiedApiQuery query) {
		final List<SqlUnnestedVectorDataTable> vectorTables = getUnnestedVectorTables(query);
		if (vectorTables.isEmpty()) {
			return this.flatResolver.resolve(query);
		}
		if (vectorTables.size() == 1 && this.vectorResolver.canResolve(query, vectorTables.get(0))) {
			return this.vectorResolver.resolve(query, vectorTables.get(0));
		}
		throw new IxdaRoRuntimeException(
				"Cannot resolve a query on " + query.getBaseTableName() + " reading the unnested vector tables "
						+ vectorTables);
	}

	private List<SqlUnnestedVectorDataTable> getUnnestedVectorTables(final UnifiedApiQuery query) {
		final List<JoinPath> paths = new ArrayList<>();
		paths.add(JoinPath.empty());
		paths.addAll(AQueryPartResolution.getJoinPaths(query));
		final Map<String, SqlUnnestedVectorDataTable> vectorTables = new LinkedHashMap<>();
		for (final JoinPath path : paths) {
			final ISqlDataTable table = this.schemaResolver.getTable(query.getBaseTableName(), path);
			if (table instanceof SqlUnnestedVectorDataTable) {
				vectorTables.put(table.getName(), (SqlUnnestedVectorDataTable) table);
			}
		}
		return new ArrayList<>(vectorTables.values());
	}
}
