package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeEdge;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeNode;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryUtil;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Resolution of one query into one SQL query, possibly reading from sub queries.
 *
 * <p>It resolves the fields, aggregations, grouping fields and joins of the query against the
 * schema, and records in a {@link QueryPart.QueryPartModel model} which SQL columns hold each field
 * and aggregation of the query.
 */
public abstract class AQueryPartResolution {

	/** The maximal length of the part of a column alias made from a name, to keep aliases short. */
	protected static final int MAX_ALIAS_PREFIX_LENGTH = 64;

	/** The resolver of the entities of the schema. */
	protected final SqlDatabaseEntityResolver schemaResolver;
	/** Gives the SQL aggregation function of an aggregation of the query. */
	protected final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver;
	/** The naming strategy of the database. */
	protected final ISqlNamingStrategy namingStrategy;
	/** The resolved query. */
	protected final UnifiedApiQuery query;
	/** The name of the base table of the query. */
	protected final String baseTable;
	/** The tables reached by the query, from its base table through joins. */
	protected final JoinTreeNode joinTree;
	/** Records the SQL columns of the fields and aggregations of the query. */
	protected final QueryPart.QueryPartModelBuilder queryPartModelBuilder;

	/** The number of column aliases generated so far. */
	private int aliasCount;

	/**
	 * Constructor.
	 *
	 * @param schemaResolver the resolver of the entities of the schema
	 * @param sqlFunctionResolver gives the SQL aggregation function of an aggregation
	 * @param namingStrategy the naming strategy of the database
	 * @param query the query to resolve
	 */
	protected AQueryPartResolution(
			final SqlDatabaseEntityResolver schemaResolver,
			final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver,
			final ISqlNamingStrategy namingStrategy,
			final UnifiedApiQuery query) {
		this.schemaResolver = schemaResolver;
		this.sqlFunctionResolver = sqlFunctionResolver;
		this.namingStrategy = namingStrategy;
		this.query = query;
		this.baseTable = query.getBaseTableName();
		this.joinTree = buildJoinTree(schemaResolver, query);
		this.queryPartModelBuilder = new QueryPart.QueryPartModelBuilder();
	}

	/**
	 * @return the SQL query resolved from the query, with its model
	 */
	protected abstract QueryPart resolve();

	/**
	 * Resolves the selected fields of the query into the columns that hold them, and records them
	 * in the model.
	 *
	 * @param fields the selected fields
	 * @param selectAsIs whether the columns are selected as they are, which is the case when the
	 *     query does not group its rows. Otherwise a field that is not grouped on is selected through
	 *     an aggregation keeping a single value.
	 * @return the select fields, in a list that the caller may extend
	 */
	protected List<ISqlSelectField> resolveSelectFields(final List<AliasedField> fields, final boolean selectAsIs) {
		final List<ISqlSelectField> selectFields = new ArrayList<>();
		for (final AliasedField field : fields) {
			final List<SqlSelectionField> columns = toSelectionFields(field);
			this.queryPartModelBuilder.addSelectionField(field, columns);
			if (selectAsIs || this.query.getGroupByFields().contains(field)) {
				selectFields.addAll(columns);
			} else {
				columns.forEach(c -> selectFields.add(new SqlAggregatedField(
						c.getReference(),
						((SqlQueryTableField) c.getField()).getTableColumn().getLocalType(),
						List.of(c.getField()),
						SqlQueryUtil.MIN_EXPRESSION_PROVIDER,
						c.getAlias())));
			}
		}
		return selectFields;
	}

	/**
	 * Resolves the aggregations of the query into the SQL expressions computing them, and records
	 * them in the model.
	 *
	 * @param aggregations the aggregations
	 * @return the select fields of the expressions, in a list that the caller may extend
	 */
	protected List<ISqlSelectField> resolveAggregatedFields(final List<? extends IAggregatedElement> aggregations) {
		final List<ISqlSelectField> selectFields = new ArrayList<>();
		for (final IAggregatedElement aggregation : aggregations) {
			final List<ISqlSelectField> expressions = new ArrayList<>();
			for (final SqlAggregationElement element : toSqlAggregation(aggregation).getSqlAggregationElements(
					getAggregatedColumns(aggregation))) {
				final SanitizedColumnIdentifier alias = newAlias(aggregation.getName());
				expressions.add(new SqlAggregatedField(
						new SqlColumnReference(alias),
						element.getExpectedType(),
						element.getQueryFields(),
						element.getExpressionProvider(),
						alias));
			}
			this.queryPartModelBuilder.addAggregatedField(aggregation, expressions);
			selectFields.addAll(expressions);
		}
		return selectFields;
	}

	/**
	 * Resolves the grouping fields of the query. The columns already selected for a field are
	 * reused.
	 *
	 * @return the grouping fields, in a list that the caller may extend
	 */
	protected List<ISqlField> resolveGroupingFields() {
		final QueryPart.QueryPartModel model = this.queryPartModelBuilder.build();
		final List<ISqlField> groupingFields = new ArrayList<>();
		for (final AliasedField field : this.query.getGroupByFields()) {
			final List<SqlSelectionField> selected = model.getSelectionField(field);
			if (selected != null) {
				selected.forEach(s -> groupingFields.add(s.getField()));
			} else {
				groupingFields.addAll(getSqlFields(field.getFieldPath()));
			}
		}
		return groupingFields;
	}

	/**
	 * @return the joins with the tables reached by the query, parents before children
	 */
	protected List<SqlQueryJoin> getQueryJoins() {
		final List<SqlQueryJoin> joins = new ArrayList<>();
		addQueryJoins(this.joinTree, joins);
		return joins;
	}

	private void addQueryJoins(final JoinTreeNode node, final List<SqlQueryJoin> joins) {
		final SanitizedTableIdentifier sourceAlias = this.schemaResolver.getSchema().getReferencedTableAlias(node.getTable());
		for (final JoinTreeEdge edge : node.getJoinTargets()) {
			final SqlJoin join = (SqlJoin) edge.getJoin();
			final ReferencedTable target = edge.getTargetTable().getTable();
			final SanitizedTableIdentifier targetAlias = this.schemaResolver.getSchema().getReferencedTableAlias(target);
			final List<SqlEqualsPredicate> conditions = join.getFieldMappings()
					.stream()
					.map(mapping -> toJoinConditionWithNormalTarget(sourceAlias, targetAlias, join, mapping))
					.collect(Collectors.toUnmodifiableList());
			joins.add(new SqlQueryJoin(
					join.getJoinType(),
					sourceAlias,
					new SqlTable(getSqlDataTable(target), targetAlias),
					conditions));
			addQueryJoins(edge.getTargetTable(), joins);
		}
	}

	/**
	 * Gives the equality of one field mapping of a join whose target is a table of the schema.
	 *
	 * @param sourceAlias the alias of the source table
	 * @param targetAlias the alias of the target table
	 * @param join the join
	 * @param mapping the field mapping
	 * @return the equality between the source column and the target column
	 */
	protected SqlEqualsPredicate toJoinConditionWithNormalTarget(
			final SanitizedTableIdentifier sourceAlias,
			final SanitizedTableIdentifier targetAlias,
			final SqlJoin join,
			final ITableJoin.FieldMapping mapping) {
		return new SqlEqualsPredicate(
				SqlQueryTableField.of(SqlGenerationUtil.getSourceSqlColumn(this.schemaResolver, join, mapping), sourceAlias),
				SqlQueryTableField.of(SqlGenerationUtil.getTargetSqlColumn(this.schemaResolver, join, mapping), targetAlias));
	}

	/**
	 * @param sqlQuery the resolved SQL query
	 * @return the SQL query with the model recorded during the resolution
	 */
	protected QueryPart getQueryWithModel(final SqlQuery sqlQuery) {
		return new QueryPart(sqlQuery, this.queryPartModelBuilder.build());
	}

	/**
	 * Gives the columns of a sub query holding a field, and records in the model of this query
	 * that the field is read from these columns of the sub query.
	 *
	 * @param field a field selected by the sub query
	 * @param subQuery the sub query
	 * @return the select fields of the sub query holding the field
	 */
	protected List<SqlSelectionField> resolveFieldFromSubQueryPart(final AliasedField field, final QueryPart subQuery) {
		final List<SqlSelectionField> subFields = subQuery.getModel().getSelectionField(field);
		if (subFields == null) {
			throw new IxdaRoRuntimeException("The sub query " + subQuery.alias() + " does not select " + field);
		}
		this.queryPartModelBuilder.addSelectionField(
				field,
				subFields.stream()
						.map(s -> new SqlSelectionField(
								s.getReference(),
								s.getField().deriveWrappingQueryField(subQuery.alias(), s.getAlias()),
								s.getAlias()))
						.collect(Collectors.toUnmodifiableList()));
		return subFields;
	}

	/**
	 * @param field a field of the query
	 * @return whether the field lies in an unnested vector table
	 */
	protected boolean isInUnnestedVectorTable(final AliasedField field) {
		return getTableOf(field) instanceof SqlUnnestedVectorDataTable;
	}

	/**
	 * @param field a field of the query
	 * @param table a table
	 * @return whether the field lies in the table
	 */
	protected boolean isInTable(final AliasedField field, final ISqlDataTable table) {
		return getTableOf(field).getName().equals(table.getName());
	}

	/**
	 * @param field a field of the query
	 * @return whether the field is reached through joins
	 */
	protected boolean hasJoinPath(final AliasedField field) {
		return !field.getFieldPath().getPath().isEmpty();
	}

	/**
	 * @param table a table referenced by the query
	 * @return the table of the schema it designates
	 */
	protected ISqlDataTable getSqlDataTable(final ReferencedTable table) {
		return this.schemaResolver.getTable(table.getActualTableName());
	}

	private ISqlDataTable getTableOf(final AliasedField field) {
		return this.schemaResolver.getTable(this.baseTable, field.getFieldPath().getPath());
	}

	private List<SqlQueryTableField> getSqlFields(final FieldPath field) {
		return SqlGenerationUtil.getSqlField(new ReachableField(this.baseTable, field), this.schemaResolver);
	}

	private List<SqlSelectionField> toSelectionFields(final AliasedField field) {
		final List<SqlQueryTableField> columns = getSqlFields(field.getFieldPath());
		final List<SqlSelectionField> selectionFields = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++) {
			final SanitizedColumnIdentifier alias =
					newAlias(columns.size() == 1 ? field.getAlias() : field.getAlias() + "_" + i);
			selectionFields.add(new SqlSelectionField(new SqlColumnReference(alias), columns.get(i), alias));
		}
		return selectionFields;
	}

	private ISqlAggregation toSqlAggregation(final IAggregatedElement aggregation) {
		final List<ISqlFieldDescription> fields = getAggregatedFieldPaths(aggregation)
				.stream()
				.map(f -> this.schemaResolver.getField(new ReachableField(this.baseTable, f)))
				.collect(Collectors.toList());
		return this.sqlFunctionResolver.apply(aggregation)
				.createAggregation(fields, AggregationUtil.resolveOutputType(aggregation));
	}

	private List<SqlQueryTableField> getAggregatedColumns(final IAggregatedElement aggregation) {
		return getAggregatedFieldPaths(aggregation)
				.stream()
				.flatMap(f -> getSqlFields(f).stream())
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * @param aggregation an aggregation
	 * @return the fields it reads, the native fields of the aggregates (contributors count and
	 *     update timestamp), which have no column, excluded
	 */
	protected static List<FieldPath> getAggregatedFieldPaths(final IAggregatedElement aggregation) {
		return aggregation.getFieldNames()
				.stream()
				.filter(name -> !IAggregateStore.CONTRIBUTORS_FIELD.equals(name) && !IAggregateStore.UPDATE_FIELD.equals(name))
				.map(DeprecatedDatabaseApi::toPath)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Gives a column alias unique in this query, made from the given name: its letters, digits and
	 * underscores, at most {@value #MAX_ALIAS_PREFIX_LENGTH} of them, followed by a counter.
	 *
	 * @param name the name the alias is made from
	 * @return the alias
	 */
	protected SanitizedColumnIdentifier newAlias(final String name) {
		String prefix = name.replaceAll("[^A-Za-z0-9_]", "_");
		if (prefix.length() > MAX_ALIAS_PREFIX_LENGTH) {
			prefix = prefix.substring(0, MAX_ALIAS_PREFIX_LENGTH);
		}
		return new SanitizedColumnIdentifier(prefix + "_" + this.aliasCount++);
	}

	private static JoinTreeNode buildJoinTree(final SqlDatabaseEntityResolver resolver, final UnifiedApiQuery query) {
		return buildNode(resolver, query.getBaseTableName(), JoinPath.empty(), getJoinPaths(query));
	}

	/**
	 * @param query a query
	 * @return the join paths from the base table to the tables read by the query, the empty path
	 *     excluded, each path after its parent
	 */
	static Set<JoinPath> getJoinPaths(final UnifiedApiQuery query) {
		final List<FieldPath> fields = new ArrayList<>();
		query.getSelectionFields().forEach(f -> fields.add(f.getFieldPath()));
		query.getGroupByFields().forEach(f -> fields.add(f.getFieldPath()));
		query.getAggregations().forEach(a -> fields.addAll(getAggregatedFieldPaths(a)));
		fields.addAll(query.getCondition().getFieldPaths());
		final Set<JoinPath> paths = new LinkedHashSet<>();
		for (final FieldPath field : fields) {
			final List<String> joins = field.getPath().asList();
			for (int i = 1; i <= joins.size(); i++) {
				paths.add(JoinPath.of(joins.subList(0, i)));
			}
		}
		return paths;
	}

	private static JoinTreeNode buildNode(
			final SqlDatabaseEntityResolver resolver,
			final String baseTable,
			final JoinPath path,
			final Set<JoinPath> paths) {
		final ReferencedTable table = ReferencedTable.fromSchema(resolver.getSchema(), baseTable, path);
		final List<JoinTreeEdge> edges = new ArrayList<>();
		for (final JoinPath child : paths) {
			if (child.asList().size() == path.asList().size() + 1 && child.startsWith(path)) {
				final ITableJoin join = resolver.getJoin(table.getActualTableName(), child.asList().get(path.asList().size()));
				edges.add(new JoinTreeEdge(
						buildNode(resolver, baseTable, child, paths),
						join,
						((SqlJoin) join).getJoinType()));
			}
		}
		return new JoinTreeNode(table, edges);
	}
}
