package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeEdge;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeNode;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryUtil;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pairs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Base class for query part resolutions involving multi-row vector tables.
 * <p>
 * Joins are done on both sides (target table and source table).
 */
public abstract class AMultiRowVectorQueryPartResolution extends AQueryPartResolution {
	/**
	 * The expression provider proposed by default.
	 */
	static final ConstantSqlExpressionProvider SINGLE_VALUE_PROVIDER = SqlQueryUtil.MIN_EXPRESSION_PROVIDER;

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
	 * @param sqlFunctionResolver function to resolve the {@link ISqlAggregationFunction} for an {@link IAggregatedElement}
	 * @param sqlNamingStrategy the naming strategy to use
	 * @param arrayAggProviderFactory factory to create the expression provider to unnest the arrays
	 * @param nullVectorHandler function to handle null vectors
	 * @param query the query which select a result set to perform the aggregations on,
	 * therefore define the scope of the internal SELECT-query
	 */
	protected AMultiRowVectorQueryPartResolution(
			final SqlDatabaseEntityResolver schemaResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver,
			final ISqlNamingStrategy sqlNamingStrategy,
			final ArrayAggExpressionProviderFactory arrayAggProviderFactory,
			final UnaryOperator<String> nullVectorHandler,
			final UnifiedApiQuery query) {
		super(
				schemaResolver,
				sqlFunctionResolver,
				sqlNamingStrategy,
				query);
		this.arrayAggProviderFactory = arrayAggProviderFactory;
		this.nullVectorHandler = nullVectorHandler;
	}

	/**
	 * Append the null vector handling step to the {@link #arrayAggProviderFactory}.
	 *
	 * @param indexField the index field for the vector
	 * @return the provider factory to apply
	 */
	protected ArrayAggExpressionProviderFactory wrapExpressionProviderFactoryWithNull(
			final SqlQueryTableField indexField
	) {
		// Each call gives a factory bound to this index field, which is then paired with every
		// select field it is applied to.
		return selectField -> buildProviderForArrayAggWithNull(selectField, indexField);
	}

	/**
	 * Append the null vector handling step to the {@link #arrayAggProviderFactory}.
	 *
	 * @param selectField the field to select
	 * @param indexField the index field for the vector
	 * @return the provider to apply
	 */
	protected ConstantSqlExpressionProvider buildProviderForArrayAggWithNull(
			final ISqlSelectField selectField,
			final SqlQueryTableField indexField
	) {
		// The array aggregation reads only the first field passed in, with the index field added
		// as its second argument. The null handler then wraps the SQL text produced, so null
		// handling always sits outside the aggregation.
		return (fields, sqlGenerator) -> {
			var arrayAggExpressionProvider = arrayAggProviderFactory.apply(selectField);
			String vectorFormula = arrayAggExpressionProvider.apply(List.of((ISqlField) fields.get(0), indexField), sqlGenerator);
			return nullVectorHandler.apply(vectorFormula);
		};
	}

	/**
	 * Replace a {@link AliasedField} by translating it into the base vector table if the field
	 * is located in another vector table.
	 *
	 * @param field the field to check
	 * @param table the resolved target vector table
	 * @return a field in the vector query table
	 */
	protected AliasedField translateIfNotInThisVectorTable(final AliasedField field, final ISqlDataTable table) {
		// A field is rewritten only if it lies in an unnested vector table other than the target.
		// Fields in the target table or in non-vector tables are returned unchanged.
		final boolean isInAnotherVectorTable = isInUnnestedVectorTable(field) && !isInTable(field, table);
		return isInAnotherVectorTable ? translateIntoBaseField(field) : field;
	}

	/**
	 * Replace a {@link AliasedField} by translating it into the base vector table.
	 * Assume that the field is reachable as the base table.
	 *
	 * @param field the field to check
	 * @return a field in the vector query table
	 */
	protected AliasedField translateIntoBaseField(final AliasedField field) {
		// Resolves the vector table that the field's path reaches from the base table, along with
		// the join leading into it.
		ReferencedTable vectorTable = schemaResolver.getTableAndField(
				new ReachableField(baseTable, field.getFieldPath())).getTable();
		ITableJoin join = vectorTable.getPreviousJoin();
		@NonNull String fieldName = field.getFieldPath().getField();
		// The field must be a target field of that join; the first mapping naming it gives the
		// matching source column. A field that is not a join key throws.
		String sourceField = join.getFieldMappings()
				.stream()
				.filter(mapping -> mapping.getTargetField().equals(fieldName))
				.map(ITableJoin.FieldMapping::getSourceField)
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException(
						"No field with name " + fieldName + " can be found in target of join " + join));
		// The new path stops at the table before the vector table. The alias is kept, so the
		// selected column name does not change.
		var pathToSourceTable = vectorTable.getPreviousTable().getJoinPath();
		return AliasedField.create(field.getAlias(), new FieldPath(pathToSourceTable, sourceField));
	}

	/**
	 * Generate the list of {@link SqlQueryJoin} for a query and tree of "vector" queries.
	 *
	 * @param root the starting node of the tree
	 * @param vectorQueries the sub-queries of the vector tables
	 * @return the joins
	 */
	protected List<SqlQueryJoin> toQueryJoins(
			final JoinTreeNode root,
			final List<IPair<SqlUnnestedVectorDataTable, QueryPart>> vectorQueries) {
		// Depth-first over the join tree: each join is added before the joins of its target's
		// subtree, so a child join always follows the join that brings in its parent table.
		final ReferencedTable referencedRootTable = root.getTable();
		final SanitizedTableIdentifier rootTableAlias = schemaResolver.getSchema()
				.getReferencedTableAlias(referencedRootTable);
		final List<SqlQueryJoin> queryJoins = new ArrayList<>();
		for (JoinTreeEdge target : root.getJoinTargets()) {
			final JoinTreeNode targetNode = target.getTargetTable();
			final SqlJoin join = (SqlJoin) target.getJoin();
			final ReferencedTable referencedTargetTable = targetNode.getTable();
			final ISqlDataTable targetTable = getSqlDataTable(referencedTargetTable);
			final SanitizedTableIdentifier targetTableAlias = schemaResolver.getSchema()
					.getReferencedTableAlias(referencedTargetTable);
			// A target that has a vector sub-query is joined as that sub-query; otherwise it is
			// joined as the plain table under its alias.
			final Optional<QueryPart> targetQuery =
					Pairs.findFirst(vectorQueries, targetTable);
			final ISqlView targetSqlView = targetQuery.isPresent() ? targetQuery.get().getSqlQuery()
					: new SqlTable(targetTable, targetTableAlias);
			// Against a sub-query, the target side must be referenced through the sub-query's
			// output columns rather than the table column.
			final List<SqlEqualsPredicate> conditions = target.getJoin()
					.getFieldMappings()
					.stream()
					.map(m ->
							targetQuery.isEmpty()
									? toJoinConditionWithNormalTarget(
									rootTableAlias,
									targetSqlView.getAlias(),
									join,
									m)
									: toJoinConditionToMultiRowVectorTable(
									rootTableAlias,
									targetQuery.get(),
									referencedTargetTable,
									join,
									m)
					).collect(Collectors.toUnmodifiableList());
			// The left side of every join built here is the current root's alias.
			queryJoins.add(new SqlQueryJoin(join.getJoinType(), rootTableAlias, targetSqlView, conditions));
			queryJoins.addAll(toQueryJoins(targetNode, vectorQueries));
		}
		return List.copyOf(queryJoins);
	}

	/**
	 * Create a {@link SqlEqualsPredicate} for a condition where the "to" table is a vector table.
	 *
	 * @param fromTableAlias alias of the "from" table
	 * @param targetVectorQuery query of the vector query
	 * @param targetReferencedTable the target table to be joined
	 * @param join the join between both tables
	 * @param mapping a mapping of the field in the join
	 * @return an expression comparing both side of the {@link ITableJoin.FieldMapping}
	 */
	private SqlEqualsPredicate toJoinConditionToMultiRowVectorTable(
			final SanitizedTableIdentifier fromTableAlias,
			final QueryPart targetVectorQuery,
			final ReferencedTable targetReferencedTable,
			final SqlJoin join,
			final ITableJoin.FieldMapping mapping) {
		// The source side is always a column of the "from" table under its alias.
		final SqlTableColumn sourceColumn = SqlGenerationUtil.getSourceSqlColumn(schemaResolver, join, mapping);
		final SqlQueryTableField sourceField = SqlQueryTableField.of(sourceColumn, fromTableAlias);

		final FieldPath fieldPath = targetReferencedTable.getField(mapping.getTargetField()).toFieldPath();
		// The join's target field must be among the sub-query's selected fields, matched by field
		// path; the first match is used.
		final AliasedField aliasedField = targetVectorQuery.getModel()
				.getSelectedFields()
				.stream()
				.filter(field -> field.getFieldPath().equals(fieldPath))
				.findFirst()
				.orElseThrow(() ->
						new IxdaRoRuntimeException("Target query does not contain join field " + fieldPath));
		final List<SqlSelectionField> targetFields = targetVectorQuery.getModel().getSelectionField(aliasedField);
		// A single equality needs exactly one column; a field that expands to several columns
		// cannot be joined on.
		if (targetFields.size() > 1) {
			throw new IllegalStateException("Cannot join on multi column field " + fieldPath);
		}
		// Outside the sub-query the column is visible only under the sub-query alias and its
		// selection alias, so it is re-derived with both.
		final ISqlField targetField = targetFields.get(0)
				.getField()
				.deriveWrappingQueryField(targetVectorQuery.alias(), targetFields.get(0).getAlias());
		return new SqlEqualsPredicate(sourceField, targetField);
	}

	/**
	 * Translate a field into the base table if it is the result of vector query split
	 * and has joins.
	 *
	 * @param field the field to potentially translate
	 * @return the translated field
	 */
	protected AliasedField translateIntoBaseFieldIfNecessary(final AliasedField field) {
		// Only vector-table fields reached through joins are translated; a vector field with no
		// join path stays as it is.
		return isInUnnestedVectorTable(field) && hasJoinPath(field)
				? translateIntoBaseField(field)
				: field;
	}
}
