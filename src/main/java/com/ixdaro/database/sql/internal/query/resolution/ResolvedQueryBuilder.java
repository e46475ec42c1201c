package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.AggregateTableQueryOptimizer;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectFieldVisitor;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Builds the {@link ResolvedQuery} of a query: the resolved SQL query with the model telling which
 * columns of its result hold each field and aggregation of the query.
 */
public class ResolvedQueryBuilder {

	/** The resolver of the entities of the schema. */
	private final SqlDatabaseEntityResolver entityResolver;
	/** Gives the dictionaries of the fields. */
	private final IDictionaryResolver dictionaryResolver;
	/** Gives the SQL aggregation function of an aggregation of a query. */
	private final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver;

	/**
	 * Constructor.
	 *
	 * @param entityResolver the resolver of the entities of the schema
	 * @param dictionaryResolver gives the dictionaries of the fields
	 * @param sqlFunctionResolver gives the SQL aggregation function of an aggregation
	 */
	public ResolvedQueryBuilder(
			final SqlDatabaseEntityResolver entityResolver,
			final IDictionaryResolver dictionaryResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver) {
		this.entityResolver = entityResolver;
		this.dictionaryResolver = dictionaryResolver;
		this.sqlFunctionResolver = sqlFunctionResolver;
	}

	/**
	 * Builds the resolved query.
	 *
	 * <p>The resolved SQL query answers the optimized query, which keeps the aliases of the selected
	 * fields of the original query, and its aggregations in order, each one replaced by its
	 * re-aggregations when an aggregate table is read. The model describes the result in terms of
	 * the original query.
	 *
	 * @param apiQuery the query as asked
	 * @param optimizedQuery the optimized query that was resolved
	 * @param queryPart the resolved SQL query with its model
	 * @param aggregateTable the aggregate table the optimized query reads, or null
	 * @return the resolved query
	 */
	public ResolvedQuery toResolvedQuery(
			final UnifiedApiQuery apiQuery,
			final UnifiedApiQuery optimizedQuery,
			final QueryPart queryPart,
			@Nullable final InternalAggregateTable aggregateTable) {
		final QueryPart.QueryPartModel model = queryPart.getModel();

		final List<SqlResolvedSelectionField> selectionFields = new ArrayList<>();
		for (final AliasedField field : apiQuery.getSelectionFields()) {
			// An optimization keeps the alias of a selected field, and may change its path.
			final AliasedField optimizedField = optimizedQuery.getSelectionFields()
					.stream()
					.filter(f -> f.getAlias().equals(field.getAlias()))
					.findFirst()
					.orElseThrow(() -> new IxdaRoRuntimeException("The optimized query does not select " + field));
			final List<SqlSelectionField> columns = getSelectionColumns(model, optimizedField);
			final ReachableField reachableField = new ReachableField(apiQuery.getBaseTableName(), field.getFieldPath());
			final ISqlFieldDescription description = this.entityResolver.getField(reachableField);
			selectionFields.add(new SqlResolvedSelectionField(
					field.getAlias(),
					description.getType(),
					description.isDictionarized() ? this.dictionaryResolver.getDictionary(reachableField) : null,
					columns.stream().map(SqlSelectionField::getReference).collect(Collectors.toUnmodifiableList()),
					description.getCustomReaderCreator()));
		}

		final List<SqlResolvedAggregatedElement> aggregations = new ArrayList<>();
		// The aggregations of the optimized query are taken in order: each aggregation of the query
		// becomes one, or several when it is read from an aggregate table.
		int optimizedIndex = 0;
		for (final IAggregatedElement aggregation : apiQuery.getAggregations()) {
			final List<SqlColumn> columns = new ArrayList<>();
			if (aggregateTable == null) {
				addColumns(columns, model, optimizedQuery.getAggregations().get(optimizedIndex++));
			} else if (optimizedQuery.getAggregations().isEmpty()) {
				// The aggregate table holds the aggregated values, which are selected as they are.
				for (final AliasedField field : AggregateTableQueryOptimizer.aggToSelectionFields(aggregation, aggregateTable)) {
					getSelectionColumns(model, field)
							.forEach(c -> columns.add(new SqlColumn(c.getReference(), getType(c))));
				}
			} else {
				final int count = AggregateTableQueryOptimizer.aggElements(aggregation, aggregateTable).size();
				for (int i = 0; i < count; i++) {
					addColumns(columns, model, optimizedQuery.getAggregations().get(optimizedIndex++));
				}
			}
			aggregations.add(new SqlResolvedAggregatedElement(
					aggregation,
					toSqlAggregation(apiQuery.getBaseTableName(), aggregation),
					List.copyOf(columns)));
		}

		final Map<SqlColumnReference, SqlColumnResultReference> results = new HashMap<>();
		for (final ISqlSelectField selectField : queryPart.getSqlQuery().getSelectFields()) {
			results.put(selectField.getReference(), new SqlColumnResultReference(selectField.getAlias()));
		}

		return new ResolvedQuery(
				queryPart.getSqlQuery(),
				SqlResultModel.builder()
						.selectionFields(List.copyOf(selectionFields))
						.aggregatedElements(List.copyOf(aggregations))
						.referenceToResultReference(Map.copyOf(results))
						.build());
	}

	private static List<SqlSelectionField> getSelectionColumns(
			final QueryPart.QueryPartModel model, final AliasedField field) {
		final List<SqlSelectionField> columns = model.getSelectionField(field);
		if (columns == null) {
			throw new IxdaRoRuntimeException("The resolved query does not select " + field);
		}
		return columns;
	}

	private static void addColumns(
			final List<SqlColumn> columns,
			final QueryPart.QueryPartModel model,
			final IAggregatedElement aggregation) {
		final List<ISqlSelectField> fields = model.getAggregatedFields(aggregation);
		if (fields == null) {
			throw new IxdaRoRuntimeException("The resolved query does not compute " + aggregation);
		}
		fields.forEach(c -> columns.add(new SqlColumn(c.getReference(), getType(c))));
	}

	private ISqlAggregation toSqlAggregation(final String baseTable, final IAggregatedElement aggregation) {
		final List<ISqlFieldDescription> fields = AQueryPartResolution.getAggregatedFieldPaths(aggregation)
				.stream()
				.map(f -> this.entityResolver.getField(new ReachableField(baseTable, f)))
				.collect(Collectors.toList());
		return this.sqlFunctionResolver.apply(aggregation)
				.createAggregation(fields, AggregationUtil.resolveOutputType(aggregation));
	}

	private static IFieldType getType(final ISqlSelectField field) {
		return ISqlSelectFieldVisitor.switchOnType(
				field,
				s -> s.getField() instanceof SqlQueryTableField
						? ((SqlQueryTableField) s.getField()).getTableColumn().getLocalType()
						: FieldType.nullableAny(),
				SqlAggregatedField::getExpectedType);
	}

}
