/*
 * Converts aggregate table definitions between the public description form, keyed by store fields
 * and column names, and the internal form, keyed by field paths relative to the origin base table.
 * Parsing first builds a store-field-to-path lookup over every field reachable from the origin
 * table, then rebuilds group-by fields, measure mappings and filters from it. Serializing walks
 * the internal table and resolves each path back to a store field one at a time. A store field not
 * reachable from the origin table makes parsing fail with NullPointerException, because the
 * unmodifiable collectors reject the null that the lookup returns.
 */
package io.vallarel.directquery.sql;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.composite.internal.CompositeDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.schema.IAggregateTableFilter;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.syvirel.fwk.util.impl.QfsCollections;

import io.vallarel.api.directquery.ExternalTableId;
import io.vallarel.api.directquery.impl.AggregateTableDescription;
import io.vallarel.api.directquery.impl.MeasureMappingDescription;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AggregateTableUtils {
  /**
   * Prefix for the physical name of an aggregate table, so "sales_agg" becomes
   * "ixdaro-aggregate-table-sales_agg".
   */
  public static final String PREFIX_TABLE_NAME = "ixdaro-aggregate-table-";

  private AggregateTableUtils() {
    // prevent instantiation
  }

  /**
   * Builds the internal aggregate table from its description, turning store fields into field
   * paths relative to the origin base table. The builder's name is set only when a name is given;
   * without one, the table is the one of the description's table id.
   */
  public static InternalAggregateTable toAggregateTable(
      AggregateTableDescription description,
      @Nullable String name,
      CompositeDatabaseSchemaEntityResolver resolver) {
    // The lookup is built once per call and shared by group-by and measure parsing, so each store
    // field costs one map hit rather than a schema walk.
    Map<StoreField, FieldPath> storeFieldToFieldPathMap =
        resolveStoreFieldToFieldPath(description.originBaseTableName(), resolver);
    InternalAggregateTable.InternalAggregateTableBuilder builder = InternalAggregateTable.builder();
    // A given name drives both the builder name and, through tableName, the prefixed physical
    // name; the description's table id is then ignored.
    if (name != null) {
      builder = builder.name(name);
    }
    return builder
        .originBaseTableName(description.originBaseTableName())
        .tableName(name != null ? tableName(name) : description.tableId().tableName())
        .groupByFields(parseGroupByFields(description, storeFieldToFieldPathMap))
        .measureMappings(parseMeasureMappings(description, storeFieldToFieldPathMap))
        .filters(parseFilters(description.filters()))
        .build();
  }

  /**
   * Reads the external id from the table already registered under the aggregate's table name, so
   * that name must resolve to a SQL data table; callers that already hold the id use
   * toDescriptionWithTableId and skip the lookup.
   */
  public static AggregateTableDescription toDescription(
      InternalAggregateTable aggregateTable, CompositeDatabaseSchemaEntityResolver resolver) {
    return toDescriptionWithTableId(
        aggregateTable, resolver, serializeTableId(aggregateTable.getTableName(), resolver));
  }

  public static AggregateTableDescription toDescriptionWithTableId(
      InternalAggregateTable aggregateTable,
      CompositeDatabaseSchemaEntityResolver resolver,
      ExternalTableId externalTableId) {
    return AggregateTableDescription.builder()
        .originBaseTableName(aggregateTable.getOriginBaseTableName())
        .tableId(externalTableId)
        .groupByFields(serializeGroupByFields(aggregateTable, resolver))
        .measureMappings(serializeMeasureMappings(aggregateTable, resolver))
        .filters(serializeFilters(aggregateTable.getFilters()))
        .build();
  }

  public static String tableName(String aggregateTableName) {
    return PREFIX_TABLE_NAME + aggregateTableName;
  }

  /**
   * Inverts the resolver's path-to-field direction over every path reachable from the origin table
   * with an empty join path, so descriptions keyed by store field can be turned back into paths.
   * If two paths resolve to the same store field, toUnmodifiableMap throws IllegalStateException
   * on the duplicate key.
   */
  private static Map<StoreField, FieldPath> resolveStoreFieldToFieldPath(
      String originBaseTableName, CompositeDatabaseSchemaEntityResolver resolver) {
    Collection<FieldPath> reachableFieldPaths =
        resolver.getAllReachableFields(originBaseTableName, JoinPath.empty());
    return reachableFieldPaths.stream()
        .collect(
            Collectors.toUnmodifiableMap(
                fieldPath -> {
                  ReachableField reachableField =
                      new ReachableField(originBaseTableName, fieldPath);
                  return StoreField.from(resolver.getField(reachableField));
                },
                fieldPath -> fieldPath));
  }

  /**
   * Keys go from store field to origin-relative path and values from column name to
   * FieldPath.of(name); every key must be in the lookup or the collector meets a null key.
   */
  private static Map<FieldPath, FieldPath> parseGroupByFields(
      AggregateTableDescription description, Map<StoreField, FieldPath> storeFieldToFieldPathMap) {
    return description.groupByFields().entrySet().stream()
        .collect(
            Collectors.toUnmodifiableMap(
                e -> storeFieldToFieldPathMap.get(e.getKey()), e -> FieldPath.of(e.getValue())));
  }

  private static List<InternalMeasureMapping> parseMeasureMappings(
      AggregateTableDescription description, Map<StoreField, FieldPath> storeFieldToFieldPathMap) {
    return description.measureMappings().stream()
        .map(
            measureMappingDescription ->
                parseMeasureMapping(measureMappingDescription, storeFieldToFieldPathMap))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * COUNT is matched by exact, case-sensitive equality and reads only the first target column,
   * ignoring origin columns; an empty target list throws IndexOutOfBoundsException. Other keys map
   * each origin store field through the lookup, so each must be reachable.
   */
  private static InternalMeasureMapping parseMeasureMapping(
      MeasureMappingDescription description, Map<StoreField, FieldPath> storeFieldToFieldPathMap) {
    if (description.aggregationKey().equals("COUNT")) {
      return InternalMeasureMapping.count(FieldPath.of(description.targetColumns().get(0)));
    }
    return InternalMeasureMapping.agg(
        description.aggregationKey(),
        description.originColumns().stream()
            .map(storeFieldToFieldPathMap::get)
            .collect(Collectors.toUnmodifiableList()),
        columnNamesToFieldPaths(description.targetColumns()));
  }

  private static List<FieldPath> columnNamesToFieldPaths(List<String> columnNames) {
    return QfsCollections.map(columnNames, columnName -> FieldPath.of(columnName));
  }

  private static List<String> fieldPathsToColumnNames(List<FieldPath> columnNames) {
    return QfsCollections.map(columnNames, FieldPath::getField);
  }

  /**
   * One value gives an equality filter and any other size, empty included, an is-in filter:
   * {"region": ["EU"]} becomes equalFilter("EU"), while {"region": ["EU", "US"]} becomes
   * isInFilter over both values.
   */
  private static Map<FieldPath, IAggregateTableFilter> parseFilters(
      Map<String, List<Object>> filters) {
    return filters.entrySet().stream()
        .collect(
            Collectors.toUnmodifiableMap(
                e -> FieldPath.of(e.getKey()),
                e ->
                    e.getValue().size() == 1
                        ? IAggregateTableFilter.equalFilter(e.getValue().get(0))
                        : IAggregateTableFilter.isInFilter(e.getValue())));
  }

  /**
   * Serialization calls this once per group-by key and once per origin field of each non-COUNT
   * measure mapping.
   */
  private static StoreField toStoreField(
      String baseTableName,
      FieldPath fieldPath,
      CompositeDatabaseSchemaEntityResolver resolver) {
    ReachableField field = new ReachableField(baseTableName, fieldPath);
    return StoreField.from(resolver.getField(field));
  }

  /**
   * The cast expects the table to be a SQL data table. Any other kind fails with a
   * ClassCastException.
   */
  private static ExternalTableId serializeTableId(
      String tableName, CompositeDatabaseSchemaEntityResolver resolver) {
    // Catalog, schema and table names come from the external table bound to the registered table,
    // not from the aggregate's own name.
    ISqlDataTable aggregateTable = (ISqlDataTable) resolver.getTable(tableName);
    NamedExternalTable tableId = aggregateTable.getExternalTable();
    return new ExternalTableId(
        tableId.getCatalogName(), tableId.getSchemaName(), tableId.getTableName());
  }

  /**
   * Inverse of parseGroupByFields; two paths resolving to the same store field make
   * toUnmodifiableMap throw IllegalStateException.
   */
  private static Map<StoreField, String> serializeGroupByFields(
      InternalAggregateTable aggregateTable, CompositeDatabaseSchemaEntityResolver resolver) {
    return aggregateTable.getGroupByFields().entrySet().stream()
        .collect(
            Collectors.toUnmodifiableMap(
                e ->
                    toStoreField(
                        aggregateTable.getOriginBaseTableName(), e.getKey(), resolver),
                e -> e.getValue().getField()));
  }

  private static List<MeasureMappingDescription> serializeMeasureMappings(
      InternalAggregateTable aggregateTable, CompositeDatabaseSchemaEntityResolver resolver) {
    return aggregateTable.getMeasureMappings().stream()
        .map(
            measureMapping ->
                serializeMeasureMapping(
                    measureMapping, aggregateTable.getOriginBaseTableName(), resolver))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Mirrors parseMeasureMapping: a COUNT mapping keeps only its first target field's name, so
   * origin fields are not written out for it.
   */
  private static MeasureMappingDescription serializeMeasureMapping(
      InternalMeasureMapping measureMapping,
      String originBaseTableName,
      CompositeDatabaseSchemaEntityResolver resolver) {
    if (measureMapping.getAggregationKey().equals("COUNT")) {
      return MeasureMappingDescription.count(
          measureMapping.getTargetFields().get(0).getField());
    }
    return MeasureMappingDescription.builder()
        .aggregationKey(measureMapping.getAggregationKey())
        .originColumns(
            measureMapping.getOriginFields().stream()
                .map(fieldPath -> toStoreField(originBaseTableName, fieldPath, resolver))
                .collect(Collectors.toUnmodifiableList()))
        .targetColumns(fieldPathsToColumnNames(measureMapping.getTargetFields()))
        .build();
  }

  /**
   * An EQUAL filter's value is wrapped in List.of, which throws NullPointerException on null;
   * other filter types are cast to List, so a non-list value throws ClassCastException.
   */
  private static Map<String, List<Object>> serializeFilters(
      Map<FieldPath, IAggregateTableFilter> filters) {
    return filters.entrySet().stream()
        .collect(
            Collectors.toUnmodifiableMap(
                e -> e.getKey().getField(),
                e ->
                    e.getValue().getFilterType().equals(IAggregateTableFilter.FilterType.EQUAL)
                        ? List.of(e.getValue().value())
                        : (List<Object>) e.getValue().value()));
  }
}
