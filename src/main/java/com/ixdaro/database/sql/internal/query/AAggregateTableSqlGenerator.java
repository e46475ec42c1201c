/*
 * Builds the two SQL statements that create and fill an aggregate table. The table's group-by
 * fields, filters and measure mappings become an aggregate query over its origin base table. A
 * subclass compiles that query through computeQuery, then renders it as plain SQL through
 * replaceParameters. The compiled result model supplies the column names and types for the CREATE
 * statement. The rendered SQL becomes the body of the INSERT statement. The names of aggregations
 * stored over several columns are returned alongside both statements.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.query.IComputedQuery;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.reagg.impl.SqlReAggregationFunctionPlugin;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.impl.AggregateTableFilterUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Base class for table querying generators.
 *
 * @param <VersionT> the type of data version
 * @param <ComputedQueryT> the type of computed query produced
 */
public abstract class AAggregateTableSqlGenerator<
    VersionT extends ASqlDataVersion,
    ComputedQueryT extends IComputedQuery<SqlResolvedSelectionField, SqlResolvedAggregatedElement>>
  implements IAggregateTableSqlGenerator {

  /** Data version of the session */
  protected final VersionT version;
  /** Generator of SQL DDL queries */
  protected final ICreateTableSqlGenerator createTableSqlGenerator;

  /**
   * Constructor
   *
   * @param version Data version of the session
   * @param createTableSqlGenerator Generator of SQL DDL queries
   */
  protected AAggregateTableSqlGenerator(
      VersionT version,
      ICreateTableSqlGenerator createTableSqlGenerator) {
    this.version = version;
    this.createTableSqlGenerator = createTableSqlGenerator;
  }

  /**
   * Computes the query that fills the aggregate table
   *
   * @param apiQuery description of the aggregation
   * @return the computed query
   */
  protected abstract ComputedQueryT computeQuery(UnifiedApiQuery apiQuery);

  /**
   * Generate a full SQL query without parameters from a computed query.
   *
   * @param computedQuery the computed query
   * @return the SQL query string
   */
  protected abstract String replaceParameters(ComputedQueryT computedQuery);

  @Override
  public AggregateTableSqlQueries generateCreationQueriesForAggregateTable(
      InternalAggregateTable sqlAggregateTable,
      AggregateTableSqlGeneratorInfo inputParameters) {

    // The schema is passed on only to the re-aggregation plugins, which use it to derive their
    // pre-aggregations.
    final SqlDataSchema databaseSchema = this.version.getEntityResolver().getSchema();

    // Group-by fields are aliased so that the query's selected columns can carry the target
    // table's field names.
    final List<AliasedField> groupByFields = getAliasedFields(sqlAggregateTable);

    // Holds one aggregated element per distinct target measure column. The same list is later used
    // to decide whether the automatic count aggregation stays in the query.
    final List<IAggregatedElement> singleColumnAggregations =
        getQueryAggregations(sqlAggregateTable, databaseSchema);

    final IConstantCondition condition = getQueryCondition(sqlAggregateTable);

    final AggregateQuery query =
        this.version
            .getQueryManager()
            .aggregateQuery()
            .forTable(sqlAggregateTable.getOriginBaseTableName())
            .withCondition(condition)
            .aggregate(singleColumnAggregations)
            .groupBy(groupByFields)
            .toQuery();

    // Count removal must happen before computeQuery, so that a dropped count never appears among
    // the result model's columns and so never becomes a table column.
    final UnifiedApiQuery apiQuery =
        removeCountIfNecessary(
            UnifiedApiQuery.from(query, Map.of(), Duration.ofSeconds(0)), singleColumnAggregations);

    final ComputedQueryT computedQuery = this.computeQuery(apiQuery);

    // Column order follows the result model: selection fields first, then aggregations. This lets
    // the CREATE statement line up with the columns produced by the compiled query.
    final List<IPair<String, IFieldType>> columns = getColumnsAndTypes(computedQuery);
    final String creationString =
        this.createTableSqlGenerator.getSqlTableCreation(
            inputParameters.getTargetDatabaseName(),
            inputParameters.getTargetSchemaName(),
            sqlAggregateTable.getTableName(),
            columns);

    // The compiled query is rendered without placeholders because it is embedded as text inside
    // the INSERT statement.
    final String querySqlString = replaceParameters(computedQuery);
    final String insertIntoString =
        this.createTableSqlGenerator.insertQueryIntoTable(
            inputParameters.getTargetDatabaseName(),
            inputParameters.getTargetSchemaName(),
            sqlAggregateTable.getTableName(),
            querySqlString);

    // Only aggregations spread over more than one SQL column are listed here. These are the ones
    // stored as suffixed columns by the static getColumnsAndTypes.
    final List<String> multiColumnVectorsAggName =
        computedQuery
            .getResultModel()
            .getAggregatedElements()
            .stream()
            .filter(agg -> agg.getSqlColumns().size() > 1)
            .map(SqlResolvedAggregatedElement::getAggregatedElement)
            .map(IAggregatedElement::getName)
            .collect(Collectors.toUnmodifiableList());

    return new AggregateTableSqlQueries(creationString, insertIntoString, multiColumnVectorsAggName);
  }

  /**
   * Each selection field keeps its alias and resolved type. Each aggregation is then expanded into
   * one or more columns.
   */
  private List<IPair<String, IFieldType>> getColumnsAndTypes(ComputedQueryT computedQuery) {
    final IResultModel<SqlResolvedSelectionField, SqlResolvedAggregatedElement> resultModel =
        computedQuery.getResultModel();
    final Stream<IPair<String, IFieldType>> streamFields =
        resultModel
            .getSelectionFields()
            .stream()
            .map(field -> new Pair<String, IFieldType>(field.getFieldAlias(), field.getType()));

    final Stream<IPair<String, IFieldType>> streamAggs =
        resultModel
            .getAggregatedElements()
            .stream()
            .map(AAggregateTableSqlGenerator::getColumnsAndTypes)
            .flatMap(Collection::stream);
    return Stream.concat(streamFields, streamAggs).collect(Collectors.toUnmodifiableList());
  }

  /**
   * Extract columns and their types from an aggregated element.
   *
   * <p>If the vector of values has more than one component, each component corresponds to one
   * column.
   *
   * @param sqlAgg aggregated element
   * @return list of pairs (column name, column type)
   */
  private static List<IPair<String, IFieldType>> getColumnsAndTypes(
      SqlResolvedAggregatedElement sqlAgg) {
    // A single-column aggregation keeps its own name, and its type comes from the aggregation's
    // output type. A vector spread over several columns gets one column per component, typed from
    // that SQL column. For example, an aggregation named "pnl" with three columns yields "pnl_0",
    // "pnl_1" and "pnl_2".
    final IAggregatedElement agg = sqlAgg.getAggregatedElement();
    final String name = agg.getName();
    final List<SqlColumn> sqlColumns = sqlAgg.getSqlColumns();
    if (sqlColumns.size() == 1) {
      return List.of(new Pair<String, IFieldType>(name, AggregationUtil.resolveOutputType(agg)));
    }
    return IntStream.range(0, sqlColumns.size())
        .mapToObj(i -> new Pair<String, IFieldType>(name + "_" + i, sqlColumns.get(i).getType()))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * The group-by map is keyed by origin field path, and its values are target field paths. Each
   * entry pairs the origin path with the plain field name of its target.
   */
  private static List<AliasedField> getAliasedFields(InternalAggregateTable sqlAggregateTable) {
    return sqlAggregateTable
        .getGroupByFields()
        .entrySet()
        .stream()
        .map(entry -> AliasedField.create(entry.getValue().getField(), entry.getKey()))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * An empty filter map yields the constant TRUE condition. Otherwise every filter becomes one
   * condition, and all of them are combined with AND. Filters are keyed by target field, so each
   * key is first translated back to its origin field.
   */
  private static IConstantCondition getQueryCondition(InternalAggregateTable sqlAggregateTable) {
    return sqlAggregateTable.getFilters().isEmpty()
        ? BaseConditions.TRUE
        : BaseConditions.and(
            sqlAggregateTable
                .getFilters()
                .entrySet()
                .stream()
                .map(
                    e ->
                        AggregateTableFilterUtil.toCondition(
                            getOriginField(sqlAggregateTable, e.getKey()), e.getValue()))
                .collect(Collectors.toUnmodifiableList()));
  }

  /**
   * Target column names are collected in the order the mappings list them, and duplicates are
   * removed. As a result, a column shared by several mappings is aggregated only once in the
   * query.
   */
  private static List<IAggregatedElement> getQueryAggregations(
      InternalAggregateTable sqlAggregateTable, SqlDataSchema databaseSchema) {

    final List<String> measureColumnNames =
        sqlAggregateTable
            .getMeasureMappings()
            .stream()
            .map(InternalMeasureMapping::getTargetFields)
            .flatMap(Collection::stream)
            .map(FieldPath::getField)
            .distinct()
            .collect(Collectors.toUnmodifiableList());

    final Map<String, IAggregatedElement> columnNameToSingleColumnAggregatedElement =
        getAggregatedElementPerColumnName(
            sqlAggregateTable.getMeasureMappings(),
            sqlAggregateTable.getOriginBaseTableName(),
            databaseSchema);

    // Each distinct column name is looked up in the map built from all mappings. The returned list
    // therefore follows the order in which columns first appear.
    return QfsCollections.map(measureColumnNames, columnNameToSingleColumnAggregatedElement::get);
  }

  /**
   * Performs a reverse lookup in the group-by map and returns the first origin path whose target
   * equals the given path. A filter on a field that is not a group-by target has no origin, so it
   * throws.
   */
  private static FieldPath getOriginField(
      InternalAggregateTable sqlAggregateTable, FieldPath targetField) {
    return sqlAggregateTable
        .getGroupByFields()
        .entrySet()
        .stream()
        .filter(e -> e.getValue().equals(targetField))
        .map(Map.Entry::getKey)
        .findFirst()
        .orElseThrow(
            () ->
                new IxdaRoRuntimeException(
                    "No origin field mapped for target field "
                        + targetField
                        + " in "
                        + sqlAggregateTable));
  }

  /**
   * The count is kept when no explicit aggregation uses the COUNT function, or when the only COUNT
   * present is the one named "contributors.COUNT". For example, an explicit COUNT named "rows"
   * removes every aggregation named "contributors.COUNT" from the query, so the table does not
   * store two counts.
   */
  private static UnifiedApiQuery removeCountIfNecessary(
      UnifiedApiQuery apiQuery, List<IAggregatedElement> explicitAggregations) {

    final boolean keepAutoCount =
        explicitAggregations
            .stream()
            .noneMatch(
                agg ->
                    agg.getAggregationFunction().key().equals("COUNT")
                        && !agg.getName().equals("contributors.COUNT"));

    if (keepAutoCount) {
      return apiQuery;
    }

    final List<? extends IAggregatedElement> explicitAggs =
        QfsCollections.filter(
            apiQuery.getAggregations(), agg -> !"contributors.COUNT".equals(agg.getName()));

    return apiQuery.toBuilder().aggregations(explicitAggs).build();
  }

  /**
   * For each mapping, the re-aggregation plugin selected by the mapping's key derives
   * pre-aggregations from the origin fields, qualified with the base table. The i-th
   * pre-aggregation is stored under the i-th target field name. Any target names beyond the number
   * of pre-aggregations get no entry.
   */
  private static Map<String, IAggregatedElement> getAggregatedElementPerColumnName(
      List<InternalMeasureMapping> mappings, String baseTable, SqlDataSchema schema) {
    final Map<String, IAggregatedElement> aggregatedElementMap = new HashMap<>();
    mappings.forEach(
        mapping -> {
          final ISqlReAggregationFunction reAgg =
              SqlReAggregationFunctionPlugin.getReAggregation(mapping.getAggregationKey());
          final List<String> fieldNames =
              QfsCollections.map(mapping.getTargetFields(), FieldPath::getField);
          final List<ReachableField> originFields =
              QfsCollections.map(
                  mapping.getOriginFields(), f -> new ReachableField(baseTable, f));
          // The loop runs over the pre-aggregations rather than the target names, so the plugin's
          // output length drives how many columns get filled.
          final List<IAggregatedElement> preAggregations =
              reAgg.getPreAggregations(schema, originFields, fieldNames);
          for (int i = 0; i < preAggregations.size(); i++) {
            addAggregationToMap(aggregatedElementMap, fieldNames.get(i), preAggregations.get(i));
          }
        });
    return aggregatedElementMap;
  }

  private static void addAggregationToMap(
      Map<String, IAggregatedElement> aggregationPerColumnName,
      String columnName,
      IAggregatedElement agg) {
    // put already replaces any earlier entry before the check runs. When a compatible duplicate is
    // found, the later aggregation is the one kept. When an incompatible one is found, the
    // exception aborts generation.
    final IAggregatedElement previousAgg = aggregationPerColumnName.put(columnName, agg);
    if (previousAgg != null && !areCompatibleAggs(agg, previousAgg)) {
      throw new IllegalArgumentException(
          "Cannot add the aggregation "
              + agg
              + " to the aggregate table for column "
              + columnName
              + " because there already is another incompatible aggregation "
              + previousAgg);
    }
  }

  private static boolean areCompatibleAggs(IAggregatedElement agg1, IAggregatedElement agg2) {
    // Two aggregations count as compatible when they have the same data type (compared by
    // reference), equal field-name lists and the same function key. Their names are not compared,
    // so two differently named sums of the same field share one column.
    return agg1.getDataType() == agg2.getDataType()
        && agg1.getFieldNames().equals(agg2.getFieldNames())
        && agg1.getAggregationFunction()
            .key()
            .equals(agg2.getAggregationFunction().key());
  }
}
