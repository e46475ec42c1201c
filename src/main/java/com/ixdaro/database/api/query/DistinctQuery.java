package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.query.DatabaseQueryValidator;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Model object holding the components of a distinct query:
 *
 * <pre>
 * SELECT DISTINCT [fields]
 * FROM [baseTable]
 * [WHERE [condition]]
 * [LIMIT [limit]]
 * </pre>
 */
@Value
@Builder(toBuilder = true)
public class DistinctQuery {

  /** Default condition: all the rows. */
  private static final ICondition DEFAULT_CONDITION = BaseConditions.TRUE;

  /** Default tags of this query. */
  private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

  /** The base table. */
  @NonNull String baseTable;

  /** Query condition. */
  @Builder.Default ICondition condition = DEFAULT_CONDITION;

  /** Selected fields. */
  @NonNull List<AliasedField> fields;

  /** Maximum number of returned rows, {@link ListQuery#NO_LIMIT} for none. */
  @Builder.Default int limit = ListQuery.NO_LIMIT;

  /** Tags of this query. */
  @Builder.Default Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

  /**
   * Generates a human-readable {@link String} describing the query.
   *
   * @return a human-readable representation of the query
   */
  public String describe() {
    return getClass().getSimpleName() + "(baseTable='" + baseTable + "', condition=" + condition + ", fields=" + fields
        + ", limit=" + limit + ", queryTags=" + queryTags + ")";
  }

  /** Builder of {@link DistinctQuery}, validating the query it builds. */
  public static class DistinctQueryBuilder {

    /**
     * Builds and validates the query.
     *
     * @return The built query.
     */
    public DistinctQuery build() {
      final DistinctQuery query =
          new DistinctQuery(
              this.baseTable,
              this.condition$set ? this.condition$value : DEFAULT_CONDITION,
              this.fields,
              this.limit$set ? this.limit$value : ListQuery.NO_LIMIT,
              this.queryTags$set ? this.queryTags$value : DEFAULT_QUERY_TAGS);
      DatabaseQueryValidator.validateDistinctQuery(query);
      return query;
    }
  }
}
