package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Utility class validating database queries.
 */
public class DatabaseQueryValidator {

  private DatabaseQueryValidator() {
    // not for instantiation
  }

  /**
   * Validates a {@link ListQuery}.
   *
   * @param query The query to validate.
   * @throws InvalidDatabaseQueryException If the query is not valid.
   */
  public static void validateListQuery(final ListQuery query) throws InvalidDatabaseQueryException {
    // A list query needs at least one selected field. The query text is only built if this check
    // fails.
    checkQueryHasSelectedFields(query.getFields(), query::toString);
    checkNoDuplicatedAliases(query.getFields());
  }

  /**
   * Validates an {@link AggregateQuery}.
   *
   * @param query The query to validate.
   * @throws InvalidDatabaseQueryException If the query is not valid.
   */
  public static void validateAggregateQuery(final AggregateQuery query)
      throws InvalidDatabaseQueryException {
    // Every aggregate query must contain an aggregation named exactly "contributors.COUNT", so an
    // empty aggregation list fails here. The checks run in order: count, then group-by aliases,
    // then aggregation names. Only the first failure is reported.
    if (query.getAggregations().stream()
        .noneMatch(agg -> agg.getName().equals("contributors.COUNT"))) {
      throw new InvalidDatabaseQueryException(
          "Query must have a count aggregated element");
    }

    // Two group-by fields may not share an alias, even when their paths differ. The message lists
    // every repeated alias.
    final Set<String> duplicates = getDuplicateAliases(query.getGroupByFields());
    if (!duplicates.isEmpty()) {
      throw new InvalidDatabaseQueryException(
          "Query cannot group by 2 fields with the same alias. Duplicated aliases: "
              + duplicates);
    }

    // Make sure that all the selected aggregated elements have distinct names.
    final Set<String> duplicatedAggNames = query.getAggregations()
        .stream()
        .map(IAggregatedElement::getName)
        .collect(StreamUtil.toDuplicatesCollector());
    // The message lists every repeated aggregation name.
    if (!duplicatedAggNames.isEmpty()) {
      throw new InvalidDatabaseQueryException(
          "Query cannot have several aggregations with the same name. Duplicated names: "
              + duplicatedAggNames);
    }
  }

  /**
   * Validates a {@link DistinctQuery}.
   *
   * @param query The query to validate.
   * @throws InvalidDatabaseQueryException If the query is not valid.
   */
  public static void validateDistinctQuery(final DistinctQuery query)
      throws InvalidDatabaseQueryException {
    checkQueryHasSelectedFields(query.getFields(), query::toString);
    checkNoDuplicatedAliases(query.getFields());
  }

  /**
   * Validates a {@link GetByKeyQuery}.
   *
   * @param query The query to validate.
   * @throws InvalidDatabaseQueryException If the query is not valid.
   */
  public static void validateGetByKeyQuery(final GetByKeyQuery query)
      throws InvalidDatabaseQueryException {
    checkQueryHasSelectedFields(query.getFields(), query::toString);
    checkNoDuplicatedAliases(query.getFields());
    // Only fields with an empty path belong directly to the base table. Any field with a non-empty
    // path is rejected, and all such fields are listed in the message.
    final List<AliasedField> joinFields =
        query.getFields().stream()
            .filter(field -> !field.getFieldPath().getPath().isEmpty())
            .collect(Collectors.toList());
    if (!joinFields.isEmpty()) {
      throw new InvalidDatabaseQueryException(
          "Get-by-key cannot select fields that are not in the table. Fields: "
              + joinFields
              + " are not fields of table '"
              + query.getBaseTable()
              + "'.");
    }
  }

  private static Set<String> getDuplicateAliases(final List<AliasedField> fields) {
    return fields.stream().map(AliasedField::getAlias).collect(StreamUtil.toDuplicatesCollector());
  }

  private static void checkNoDuplicatedAliases(final List<AliasedField> fields) {
    final Set<String> duplicates = getDuplicateAliases(fields);
    if (!duplicates.isEmpty()) {
      throw new InvalidDatabaseQueryException(
          "Query cannot select 2 fields with the same alias. Duplicated aliases: "
              + duplicates);
    }
  }

  /**
   * The supplier defers building the query description until the error is actually raised.
   */
  private static void checkQueryHasSelectedFields(
      final List<AliasedField> queryFields, final Supplier<String> queryAsString) {
    if (queryFields.isEmpty()) {
      throw new InvalidDatabaseQueryException("No selected fields in " + queryAsString.get());
    }
  }

  /** Exception thrown when a query is not valid. */
  public static class InvalidDatabaseQueryException extends IllegalArgumentException {

    /**
     * Constructor with a given detailed message.
     *
     * @param message Detailed message.
     */
    public InvalidDatabaseQueryException(final String message) {
      super(message);
    }
  }
}
