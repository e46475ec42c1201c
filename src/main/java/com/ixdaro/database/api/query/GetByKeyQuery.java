package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.query.DatabaseQueryValidator;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Model object holding the components of a get-by-key query: the fields of the row of the base
 * table whose key fields have the values given when the query is run.
 */
@Value
@Builder(toBuilder = true)
public class GetByKeyQuery {

  /** Default tags of this query. */
  private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

  /** The base table. */
  @NonNull String baseTable;

  /** Selected fields, all of the base table. */
  @NonNull List<AliasedField> fields;

  /** Tags of this query. */
  @Builder.Default Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

  /**
   * Generates a human-readable {@link String} describing the query.
   *
   * @return a human-readable representation of the query
   */
  public String describe() {
    return getClass().getSimpleName() + "(baseTable='" + baseTable + "', fields=" + fields + ", queryTags=" + queryTags + ")";
  }

  /** Builder of {@link GetByKeyQuery}, validating the query it builds. */
  public static class GetByKeyQueryBuilder {

    /**
     * Builds and validates the query.
     *
     * @return The built query.
     */
    public GetByKeyQuery build() {
      final GetByKeyQuery query =
          new GetByKeyQuery(
              this.baseTable,
              this.fields,
              this.queryTags$set ? this.queryTags$value : DEFAULT_QUERY_TAGS);
      DatabaseQueryValidator.validateGetByKeyQuery(query);
      return query;
    }
  }
}
