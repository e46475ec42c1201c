package com.ixdaro.database.sql.internal.query;

import static java.util.stream.Collectors.toUnmodifiableList;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.internal.reagg.impl.SqlReAggregationFunctionPlugin;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.AggregateTableComparator;
import com.ixdaro.database.sql.internal.schema.impl.AggregateTableFilterUtil;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Class to optimize {@link UnifiedApiQuery queries} using aggregate tables. */
public class AggregateTableQueryOptimizer {

  private static final Logger LOGGER =
      Logger.getLogger(AggregateTableQueryOptimizer.class.getName());

  private AggregateTableQueryOptimizer() {
    // static-like class
  }

  /**
   * Rewrites the query so that it uses a matching aggregate table, if any.
   *
   * @param query The original query
   * @param entityResolver The object describing the schema
   * @return The rewritten query, or the original one when no aggregate table matches
   */
  public static UnifiedApiQuery optimize(
      UnifiedApiQuery query, SqlDatabaseEntityResolver entityResolver) {
    // An empty optional means no aggregate table passed every check, so the query is returned
    // unchanged.
    Optional<InternalAggregateTable> optionalMatchingPreAggTable =
        findMatchingAggregateTable(query, entityResolver);
    if (optionalMatchingPreAggTable.isEmpty()) {
      return query;
    }
    return optimizeQuery(query, optionalMatchingPreAggTable.get());
  }

  /**
   * Tries to find a matching pre-aggregate table in the schema of the query. Pre-aggregated tables
   * are considered as matching if they fulfill these conditions:
   *
   * <ul>
   *   <li>the pre-aggregated table is built on the base table in the query
   *   <li>all the group-by fields of the query appear in the group-by fields of the aggregate table
   *   <li>the selection fields of the query are its group-by fields
   *   <li>all the aggregations of the query match a measure mapping of the aggregate table and can
   *       be re-aggregated
   *   <li>the conditions are compatible
   * </ul>
   *
   * <p>If multiple tables fulfill these conditions, the greatest one according to the {@link
   * AggregateTableComparator} is chosen.
   *
   * @param query The original query
   * @param entityResolver The object describing the schema
   * @return Optional containing the matching pre-aggregate table if it exists, else empty optional
   */
  public static Optional<InternalAggregateTable> findMatchingAggregateTable(
      UnifiedApiQuery query, SqlDatabaseEntityResolver entityResolver) {
    // The base table check runs first and short-circuits the costlier checks. No candidate gives
    // an empty optional, and among several candidates the comparator picks the greatest.
    return entityResolver
        .getSchema()
        .getAggregateTables()
        .stream()
        .filter(
            t ->
                query.getBaseTableName().equals(t.getOriginBaseTableName())
                    && compatibleGroupBy(query, t)
                    && compatibleSelection(query)
                    && compatibleAggregations(query, t)
                    && compatibleCondition(query, t))
        .max(new AggregateTableComparator());
  }

  /**
   * Returns {@link QueryMode#LIST} if the query groups by all the group-by fields of the aggregate
   * table or if any remapped aggregation is an array aggregation, {@link QueryMode#AGGREGATE}
   * otherwise.
   */
  private static QueryMode getQueryMode(
      final UnifiedApiQuery originalQuery, final InternalAggregateTable aggregateTable) {

    // Only field paths are compared here; the aliases of the query fields play no part.
    final Set<FieldPath> queryFields =
        originalQuery.getGroupByFields().stream()
            .map(AliasedField::getFieldPath)
            .collect(Collectors.toSet());

    // Grouping by every group-by field of the table means its rows already match the requested
    // grouping, so they are read as they are.
    if (queryFields.containsAll(aggregateTable.getGroupByFields().keySet())) {
      return QueryMode.LIST;
    }
    // One array-typed re-aggregated element forces LIST mode. A query with no aggregations gets
    // AGGREGATE, because allMatch on an empty stream is true.
    final List<IAggregatedElement> remappedAggregations =
        aggElements(originalQuery, aggregateTable);
    return remappedAggregations.stream().allMatch(AggregateTableQueryOptimizer::canDoAggregateQuery)
        ? QueryMode.AGGREGATE
        : QueryMode.LIST;
  }

  private static boolean canDoAggregateQuery(final IAggregatedElement agg) {
    return !isArrayAggregation(agg);
  }

  private static boolean isArrayAggregation(final IAggregatedElement agg) {
    return Types.isArray(agg.getDataType());
  }

  /**
   * Keys of the table's group-by map are base-table paths. A query with no group-by fields always
   * passes.
   */
  private static boolean compatibleGroupBy(
      UnifiedApiQuery query, InternalAggregateTable aggregateTable) {
    Map<FieldPath, FieldPath> aggregateTableFields = aggregateTable.getGroupByFields();
    return query.getGroupByFields().stream()
        .map(AliasedField::getFieldPath)
        .allMatch(aggregateTableFields::containsKey);
  }

  /**
   * Does not depend on the table. Any query whose selection differs from its group-by fields is
   * never served by an aggregate table.
   */
  private static boolean compatibleSelection(UnifiedApiQuery query) {
    return query.getSelectionFields().equals(query.getGroupByFields());
  }

  /**
   * Each aggregation needs both a matching measure mapping and a function the plugin can
   * re-aggregate. An empty aggregation list passes.
   */
  private static boolean compatibleAggregations(
      UnifiedApiQuery query, InternalAggregateTable aggregateTable) {
    return query.getAggregations().stream()
        .allMatch(
            agg ->
                areCompatible(agg, aggregateTable)
                    && SqlReAggregationFunctionPlugin.canReAggregate(
                        agg.getAggregationFunction().key()));
  }

  private static boolean areCompatible(
      IAggregatedElement agg, InternalAggregateTable aggregateTable) {
    return aggregateTable.getMeasureMappings().stream()
        .anyMatch(mapping -> mapping.matches(agg));
  }

  private static boolean compatibleCondition(UnifiedApiQuery query, InternalAggregateTable aggregateTable) {
    // Every condition field must be a group-by key of the table, or the condition cannot be moved
    // onto the table columns. This is checked before any rewrite is tried.
    final boolean fieldsAreValid =
        query.getCondition().getFieldPaths().stream()
            .allMatch(aggregateTable.getGroupByFields()::containsKey);

    if (!fieldsAreValid) { // fails fast if fields are invalid
      return false;
    }
    final ICondition rewrittenCondition =
        AggregateTableFilterUtil.rewriteCondition(
            query.getCondition(), aggregateTable.getGroupByFields());
    // The rewritten query condition must be stricter than the table's own filters, so the table
    // holds every row the query can ask for.
    return AggregateTableFilterUtil.isStricterThan(rewrittenCondition, aggregateTable.getFilters());
  }

  /**
   * Re-writes the query so that the given {@link InternalAggregateTable aggregate table} is used.
   *
   * <ul>
   *   <li>The base table is replaced by the pre-aggregate table.
   *   <li>The conditions are re-written using {@link
   *       AggregateTableFilterUtil#rewriteCondition(ICondition, Map)}.
   *   <li>The group-by fields are re-written using the pre-aggregated fields.
   *   <li>The aggregates are re-written using the pre-aggregated fields referenced in the measure
   *       mappings.
   * </ul>
   *
   * @param query The query to optimize
   * @param matchingAggregateTable The pre-aggregate table
   * @return The rewritten query
   */
  public static UnifiedApiQuery optimizeQuery(
      UnifiedApiQuery query, InternalAggregateTable matchingAggregateTable) {
    // The supplier form builds the message only when INFO is enabled.
    LOGGER.info(() -> "Switching to aggregate table " + matchingAggregateTable.getTableName());
    final ICondition rewrittenCondition =
        AggregateTableFilterUtil.rewriteCondition(
            query.getCondition(), matchingAggregateTable.getGroupByFields());

    final List<AliasedField> groupByFields = groupByFields(query, matchingAggregateTable);
    // Computed on the original query, since it compares base-table paths with the table's group-by
    // keys.
    final QueryMode queryMode = getQueryMode(query, matchingAggregateTable);

    switch (queryMode) {
      case AGGREGATE:
        // Selection and group-by both use the rewritten fields, and each aggregation is replaced
        // by its re-aggregation over the mapping's target fields.
        return query.toBuilder()
            .baseTableName(matchingAggregateTable.getTableName())
            .aggregations(aggElements(query, matchingAggregateTable))
            .selectionFields(groupByFields)
            .groupByFields(groupByFields)
            .condition(rewrittenCondition)
            .build();
      case LIST:
        {
          // No grouping and no aggregation: the rewritten group-by fields are followed by the
          // target columns of every matching mapping. distinct keeps a column shared by several
          // aggregations only once.
          final List<AliasedField> selectionFields = new ArrayList<>(groupByFields);
          final List<AliasedField> measureFields =
              query
                  .getAggregations()
                  .stream()
                  .map(agg -> aggToSelectionFields(agg, matchingAggregateTable))
                  .flatMap(Collection::stream)
                  .distinct()
                  .collect(toUnmodifiableList());
          selectionFields.addAll(measureFields);
          return query.toBuilder()
              .baseTableName(matchingAggregateTable.getTableName())
              .aggregations(List.of())
              .selectionFields(selectionFields)
              .groupByFields(List.of())
              .condition(rewrittenCondition)
              .build();
        }
      default:
        // Reached only if QueryMode gains a constant that has no case here.
        throw new IxdaRoRuntimeException("Unsupported query mode: " + queryMode);
    }
  }

  private static List<IAggregatedElement> aggElements(
      UnifiedApiQuery query, InternalAggregateTable matchingAggregateTable) {
    // One aggregation may expand into several elements, so the result length can differ from the
    // query's aggregation count.
    return query
        .getAggregations()
        .stream()
        .flatMap(aggElement -> aggElements(aggElement, matchingAggregateTable).stream())
        .collect(toUnmodifiableList());
  }

  /**
   * Re-write the aggregated element using the pre-aggregated fields described in the measure
   * mappings.
   *
   * @param originalAgg The aggregations fom the query
   * @param matchingAggregateTable The pre-aggregate table used
   * @return The aggregated element to use in the re-written query using the pre-aggregate table.
   */
  public static List<IAggregatedElement> aggElements(
      IAggregatedElement originalAgg, InternalAggregateTable matchingAggregateTable) {
    // Only the first matching mapping is used, whereas aggToSelectionFields takes the fields of
    // all matching mappings. This throws when none matches, which cannot happen for a table chosen
    // by findMatchingAggregateTable.
    InternalMeasureMapping matchingMapping =
        matchingAggregateTable
            .getMeasureMappings()
            .stream()
            .filter(mapping -> mapping.matches(originalAgg))
            .findFirst()
            .orElseThrow(
                () ->
                    new IxdaRoRuntimeException(
                        "No matching measure mapping for aggregation "
                            + originalAgg
                            + ", the aggregate table should not have been used"));
    return toPreAggregateElements(originalAgg, matchingMapping.getTargetFields());
  }

  /**
   * Returns the target fields of every matching mapping, each aliased by its own field name; the
   * list is empty when no mapping matches.
   */
  public static List<AliasedField> aggToSelectionFields(
      final IAggregatedElement agg, final InternalAggregateTable aggregateTable) {
    return aggregateTable.getMeasureMappings().stream()
        .filter(mapping -> mapping.matches(agg))
        .map(InternalMeasureMapping::getTargetFields)
        .flatMap(Collection::stream)
        .map(field -> AliasedField.create(field.getField(), field))
        .collect(toUnmodifiableList());
  }

  /**
   * Re-write the group-by fields using the pre-aggregated fields described in the group-by fields
   * mapping.
   *
   * @param query The original query
   * @param matchingPreAggTable The pre-aggregate table used in the query
   * @return The group-by fields to use in the re-written query using the pre-aggregate table.
   */
  private static List<AliasedField> groupByFields(
      UnifiedApiQuery query, InternalAggregateTable matchingPreAggTable) {
    // aliased field name conserved but field path modified
    return query
        .getGroupByFields()
        .stream()
        .map(
            aliasedField -> {
              // Null when the path is not a group-by key of the table; compatibleGroupBy
              // guarantees it is one for a table chosen by findMatchingAggregateTable.
              FieldPath preAggField =
                  matchingPreAggTable.getGroupByFields().get(aliasedField.getFieldPath());
              return AliasedField.create(aliasedField.getAlias(), preAggField);
            })
        .collect(toUnmodifiableList());
  }

  private static List<IAggregatedElement> toPreAggregateElements(
      final IAggregatedElement aggElement, final List<FieldPath> preAggFields) {
    // compatibleAggregations already checked canReAggregate for this function key.
    return SqlReAggregationFunctionPlugin.getReAggregation(aggElement.getAggregationFunction().key())
        .reAggregate(aggElement, preAggFields);
  }

  public enum QueryMode {
    LIST,
    AGGREGATE
  }
}
