/*
 * Builds a two-level SQL query for a query that reads a multi-row vector table.
 * UnnestedQueryPartResolution builds the inner query first. It selects the requested fields and
 * aggregations plus the vector's index column, applies the query condition, and groups by the
 * requested grouping fields plus that index. QueryPartResolution then gives the inner query a
 * fixed alias and wraps it in an outer query. The outer query passes every inner field through an
 * ArrayAggSelectFieldTransformer keyed on the index, regroups by the original grouping fields and
 * applies the result limit. Each level records its query fields and aggregations in its own model
 * builder, which the outer level reads from the inner model.
 */
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.QueryResolutionUtil;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Default implementation of {@link ISingleMultiRowVectorAggQuerySubResolver}.
 */
public class DefaultSingleMultiRowVectorAggQuerySubResolver
		extends AMultiRowVectorSubResolver
		implements ISingleMultiRowVectorAggQuerySubResolver {

	protected DefaultSingleMultiRowVectorAggQuerySubResolver(final SqlDatabaseEntityResolver schemaResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver,
			final ISqlNamingStrategy sqlNamingStrategy,
			final ArrayAggExpressionProviderFactory arrayAggProviderFactory,
			final UnaryOperator<String> nullVectorHandler) {
		super(
				schemaResolver,
				sqlFunctionResolver,
				sqlNamingStrategy,
				arrayAggProviderFactory,
				nullVectorHandler);
	}

	@Override
	public boolean canResolve(
			final UnifiedApiQuery query,
			final SqlUnnestedVectorDataTable vectorTable) {
		// Accepts every query and vector table without inspecting them.
		return true;
	}

	@Override
	public QueryPart resolve(final UnifiedApiQuery query,
			final SqlUnnestedVectorDataTable vectorTable) {
		return new QueryPartResolution(query, vectorTable).resolve();
	}

	/**
	 * Outer step: it runs UnnestedQueryPartResolution itself and wraps the result, so callers only
	 * ever invoke this class.
	 */
	private class QueryPartResolution extends AMultiRowVectorQueryPartResolution  {

		final SqlUnnestedVectorDataTable vectorTable;

		protected QueryPartResolution(final UnifiedApiQuery query, final SqlUnnestedVectorDataTable vectorTable) {
			super(
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.schemaResolver,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.sqlFunctionResolver,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.namingStrategy,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.arrayAggProviderFactory,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.nullVectorHandler,
					query);
			this.vectorTable = vectorTable;
		}

		@Override
		protected QueryPart resolve() {

			// compute inner query (unnested vector query)
			final ReferencedTable vectorReferencedTable =
					QueryResolutionUtil.findMultiRowVectorTable(joinTree, vectorTable.getName());
			// The index field comes from the referenced vector table in the join tree and is
			// aliased by its own field name, so the inner query can register it in its model under
			// that key.
			final ReachableField indexField = vectorReferencedTable.getField(vectorTable.getIndexColumn().getName());
			final AliasedField indexWithAlias = AliasedField.create(indexField.getFieldName(), indexField.toFieldPath());
			// The inner query is built with a null alias and only gets SUB_TABLE_ALIAS_AGG_VECTOR
			// here, so the outer query can reference it as a subquery.
			final QueryPart innerQuery =
					new UnnestedQueryPartResolution(query, vectorTable, indexWithAlias).resolve()
					.reAlias(SUB_TABLE_ALIAS_AGG_VECTOR);

			// This is the index column as seen through the subquery alias, not the vector table's
			// own alias, because the outer query only sees the subquery.
			final SqlQueryTableField indexQueryTableField =
					SqlQueryTableField.of(vectorTable, innerQuery.alias(), vectorTable.getIndexColumn());

			// compute select fields
			final ArrayAggSelectFieldTransformer selectFieldTransformer =
					new ArrayAggSelectFieldTransformer(
							SUB_TABLE_ALIAS_AGG_VECTOR,
							// keep support for the null vector
							wrapExpressionProviderFactoryWithNull(indexQueryTableField),
							SINGLE_VALUE_PROVIDER);

			// One selection field may map to several inner SQL fields; they are flattened and each
			// one is wrapped by the transformer, keeping selection order.
			final List<ISqlSelectField> wrappingSelectFields = query.getSelectionFields().stream()
					.map(f -> resolveFieldFromSubQueryPart(f, innerQuery))
					.flatMap(Collection::stream)
					.map(selectFieldTransformer)
					.collect(Collectors.toList());

			// The wrapped fields are recorded under the same aggregation key as in the inner
			// model; the builder throws if the same aggregation occurs twice in the query.
			final List<ISqlSelectField> wrappingAggFields = query.getAggregations().stream()
					.map(agg -> {
						final List<ISqlSelectField> innerAggFields = innerQuery.getModel().getAggregatedFields(agg);
						final List<ISqlSelectField> arrayAggs = innerAggFields.stream()
								.map(selectFieldTransformer).collect(Collectors.toUnmodifiableList());
						this.queryPartModelBuilder.addAggregatedField(agg, arrayAggs);
						return arrayAggs;
					})
					.flatMap(Collection::stream)
					.collect(Collectors.toUnmodifiableList());

			// Aggregation columns are appended after all selection columns, the same order the
			// inner query uses.
			wrappingSelectFields.addAll(wrappingAggFields);

			// compute group by fields
			final List<ISqlField> wrappingGroupingFields =
					query.getGroupByFields().stream()
					.map(f -> {
						// Each group-by field must also appear as a selection field in the inner
						// model; only its first SQL field is re-derived against the subquery
						// alias.
						final SqlSelectionField subSelectField = innerQuery.getModel().getSelectionField(f).get(0);
						return subSelectField.getField().deriveWrappingQueryField(innerQuery.alias(), subSelectField.getAlias());
					})
					.collect(Collectors.toUnmodifiableList());

			// build query
			final SqlQuery sqlQuery = SqlQuery.builder()
					.alias(null) // it is the main query
					.selectFields(wrappingSelectFields)
					.groupingFields(wrappingGroupingFields)
					.baseTable(innerQuery.getSqlQuery())
					.joins(List.of())
					.condition(BaseConditions.TRUE)
					.resultLimit(query.getResultsLimit())
					.distinct(query.isDistinct())
					.build();

			return getQueryWithModel(sqlQuery);
		}
	}

	/**
	 * Inner step: a flat grouped query over the base table and its joins, extended with the vector
	 * index column.
	 */
	private class UnnestedQueryPartResolution extends AMultiRowVectorQueryPartResolution {

		private final SqlUnnestedVectorDataTable vectorTable;
		private final AliasedField aliasedIndex;

		private UnnestedQueryPartResolution(
				final UnifiedApiQuery query,
				final SqlUnnestedVectorDataTable vectorTable,
				final AliasedField aliasedIndex) {
			super(
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.schemaResolver,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.sqlFunctionResolver,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.namingStrategy,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.arrayAggProviderFactory,
					DefaultSingleMultiRowVectorAggQuerySubResolver.this.nullVectorHandler,
					query);
			this.vectorTable = vectorTable;
			this.aliasedIndex = aliasedIndex;
		}

		@Override
		protected QueryPart resolve() {
			final ReferencedTable vectorReferencedTable =
					QueryResolutionUtil.findMultiRowVectorTable(joinTree, vectorTable.getName());
			final SanitizedTableIdentifier vectorTableAlias =
					schemaResolver.getSchema().getReferencedTableAlias(vectorReferencedTable);
			// The index is referenced by its external column name under the vector table's schema
			// alias, which is how it appears in the raw SQL table.
			final SanitizedColumnIdentifier externalIndexName = new SanitizedColumnIdentifier(vectorTable.getIndexColumn().getExternalColumn().getName());
			final SqlQueryField indexQueryField =
					new SqlQueryField(
							vectorTableAlias,
							externalIndexName);
			final List<ISqlSelectField> selectFields = resolveSelectFields(query.getSelectionFields(), query.getGroupByFields().isEmpty());
			// Aggregations follow the selection fields, which is the order the outer query keeps.
			selectFields.addAll(resolveAggregatedFields(query.getAggregations()));
			// The index column is selected last, aliased by its external name, and registered
			// under aliasedIndex so the model maps the index field to this SQL column.
			final SqlSelectionField indexSelectionField =
					new SqlSelectionField(
							new SqlColumnReference(externalIndexName),
							indexQueryField,
							externalIndexName);
			selectFields.add(indexSelectionField);
			this.queryPartModelBuilder.addSelectionField(
					this.aliasedIndex,
					List.of(indexSelectionField));

			final SqlTable baseTable =
					new SqlTable(
							schemaResolver.getTable(query.getBaseTableName()),
							schemaResolver.getSchema().getReferencedTableAlias(joinTree.getTable()));

			final List<SqlQueryJoin> joins = getQueryJoins();

			final List<ISqlField> groupingFields = resolveGroupingFields();
			// add index to grouping fields
			groupingFields.add(indexQueryField);

			// The condition is applied here, while the result limit is left to the outer query so
			// that limiting does not cut rows before the outer regrouping.
			final SqlQuery sqlQuery = SqlQuery.builder()
					.alias(null)
					.selectFields(selectFields)
					.groupingFields(groupingFields)
					.baseTable(baseTable)
					.joins(joins)
					.condition(query.getCondition())
					.resultLimit(0)
					.distinct(query.isDistinct())
					.build();

			return getQueryWithModel(sqlQuery);
		}

	}

}
