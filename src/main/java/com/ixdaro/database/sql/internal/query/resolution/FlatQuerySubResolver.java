/*
 * Builds a single-level SQL query for a query that needs no subquery. It selects the requested
 * fields followed by the aggregations, reads from the aliased base table with the joins from the
 * join tree, and applies the query's grouping, condition, distinct flag and result limit directly.
 */
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;
import java.util.function.Function;

/**
 * Sub resolver that deals with simple select queries.
 */
public class FlatQuerySubResolver extends ASubResolver {

	/**
	 * Constructor.
	 */
	public FlatQuerySubResolver(
			final SqlDatabaseEntityResolver schemaResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver,
			final ISqlNamingStrategy sqlNamingStrategy) {
		super(
				schemaResolver,
				sqlFunctionResolver,
				sqlNamingStrategy);
	}

	/**
	 * Each call uses a new FlatQueryResolution, so no resolution state is shared between queries.
	 */
	public QueryPart resolve(
			final UnifiedApiQuery query) {
		return new FlatQueryResolution(query).resolve();
	}

	private class FlatQueryResolution extends AQueryPartResolution {

		protected FlatQueryResolution(UnifiedApiQuery query) {
			super(
					FlatQuerySubResolver.this.schemaResolver,
					FlatQuerySubResolver.this.sqlFunctionResolver,
					FlatQuerySubResolver.this.namingStrategy,
					query);
		}

		@Override
		protected QueryPart resolve() {
			// Selection fields come first and aggregated fields are appended after them, which
			// fixes the column order of the result.
			final List<ISqlSelectField> selectFields = resolveSelectFields(query.getSelectionFields(), query.getGroupByFields().isEmpty());
			selectFields.addAll(resolveAggregatedFields(query.getAggregations()));

			// The base table takes its alias from the root of the join tree, so join conditions
			// resolved against that tree refer to the same alias.
			final SqlTable baseTable = new SqlTable(
					schemaResolver.getTable(query.getBaseTableName()),
					schemaResolver.getSchema().getReferencedTableAlias(joinTree.getTable()));

			final SqlQuery sqlQuery = SqlQuery.builder()
					.alias(null) // it is the main query
					.selectFields(selectFields)
					.groupingFields(resolveGroupingFields())
					.baseTable(baseTable)
					.joins(getQueryJoins())
					.condition(query.getCondition())
					.resultLimit(query.getResultsLimit())
					.distinct(query.isDistinct())
					.build();

			return getQueryWithModel(sqlQuery);
		}

	}

}
