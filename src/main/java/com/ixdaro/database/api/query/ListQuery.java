package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.query.DatabaseQueryValidator;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

/**
 * Model object holding the components of a list query:
 *
 * <pre>
 * SELECT [fields]
 * FROM [baseTable]
 * [WHERE [condition]]
 * [LIMIT [limit]]
 * </pre>
 */
@Value
@Builder(toBuilder = true)
public class ListQuery {

  /** Value of {@link #limit} for a query whose result size is not limited. */
  public static final int NO_LIMIT = 0;

  /** Default condition: all the rows. */
  private static final ICondition DEFAULT_CONDITION = BaseConditions.TRUE;

  /** Default partitioning scheme. */
  private static final IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;

  /** Default NUMA-node selector. */
  private static final INumaNodeSelector DEFAULT_NUMA_SELECTOR = INumaNodeSelector.identity();

  /** Default tags of this query. */
  private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

  /** The base table. */
  @NonNull String baseTable;

  /** Query condition. */
  @Builder.Default ICondition condition = DEFAULT_CONDITION;

  /** Selected fields. */
  @NonNull List<AliasedField> fields;

  /** Maximum number of returned rows, {@link #NO_LIMIT} for none. */
  @Builder.Default int limit = NO_LIMIT;

  /** The partitioning of the results. */
  @Builder.Default IPartitioning partitioning = DEFAULT_PARTITIONING;

  /** The NUMA-node selector. */
  @Builder.Default @ToString.Exclude INumaNodeSelector numaNodeSelector = DEFAULT_NUMA_SELECTOR;

  /** Tags of this query. */
  @Builder.Default Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

  /**
   * Generates a human-readable {@link String} describing the query.
   *
   * @return a human-readable representation of the query
   */
  public String describe() {
    return getClass().getSimpleName() + "(baseTable='" + baseTable + "', condition=" + condition + ", fields=" + fields
        + ", limit=" + limit + ", partitioning=" + partitioning + ", queryTags=" + queryTags + ")";
  }

  /** Builder of {@link ListQuery}, validating the query it builds. */
  public static class ListQueryBuilder {

    /**
     * Builds and validates the query.
     *
     * @return The built query.
     */
    public ListQuery build() {
      final ListQuery query =
          new ListQuery(
              this.baseTable,
              this.condition$set ? this.condition$value : DEFAULT_CONDITION,
              this.fields,
              this.limit$set ? this.limit$value : NO_LIMIT,
              this.partitioning$set ? this.partitioning$value : DEFAULT_PARTITIONING,
              this.numaNodeSelector$set ? this.numaNodeSelector$value : DEFAULT_NUMA_SELECTOR,
              this.queryTags$set ? this.queryTags$value : DEFAULT_QUERY_TAGS);
      DatabaseQueryValidator.validateListQuery(query);
      return query;
    }
  }
}
