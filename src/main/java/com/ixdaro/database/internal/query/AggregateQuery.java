package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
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
 * Model object holding the components of an aggregate query. It can be described as follows:
 *
 * <pre>
 * SELECT [aggregations]
 * FROM [baseTable]
 * [WHERE [condition]]
 * [GROUP BY [groupByFields]]
 * </pre>
 *
 * This class is how the database provider stores the query internally.
 */
@Value
@Builder(toBuilder = true)
public class AggregateQuery {

	/** Default group by fields. */
	private static final List<AliasedField> DEFAULT_GROUP_BY_FIELDS = List.of();

	/** Default partitioning scheme. */
	private static final IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;

	/** Default NUMA-node selector. */
	private static final INumaNodeSelector DEFAULT_NUMA_SELECTOR = INumaNodeSelector.identity();

	/** Default value of {@link #chunkSize}. */
	private static final int DEFAULT_CHUNK_SIZE = 1024;

	/** Default tags of this query. */
	private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

	/** The base table. */
	@NonNull String baseTable;

	/** Query condition. */
	ICondition condition;

	/** Aggregations. */
	@NonNull
	List<? extends IAggregatedElement> aggregations;

	/** Group by fields. */
	@Builder.Default
	List<AliasedField> groupByFields = DEFAULT_GROUP_BY_FIELDS;

	/** The partitioning scheme. */
	@Builder.Default
	IPartitioning partitioning = DEFAULT_PARTITIONING;

	/** The NUMA-node selector. */
	@Builder.Default
	@ToString.Exclude
	INumaNodeSelector numaNodeSelector = DEFAULT_NUMA_SELECTOR;

	/** Maximum size of a query result chunk received by Java layer. */
	@Builder.Default
	int chunkSize = DEFAULT_CHUNK_SIZE;

	/** Tags of this query. */
	@Builder.Default
	Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

	/**
	 * Generates a human-readable {@link String} describing the query.
	 *
	 * @return a human-readable representation of the query
	 */
	public String describe() {
		// The partitioning labels each field index with the alias of the group-by field at that
		// position, so its indices must fall within groupByFields. The NUMA-node selector is not
		// part of this description.
		return getClass().getSimpleName() + "(baseTable='" + baseTable + "', condition=" + condition
				+ ", aggregations=" + aggregations + ", groupByFields=" + groupByFields + ", partitioning="
				+ partitioning.toHumanString(i -> groupByFields.get(i).getAlias()) + ", chunkSize=" + chunkSize
				+ ", queryTags=" + queryTags + ")";
	}

	/** Builder of {@link AggregateQuery}, validating the query it builds. */
	public static class AggregateQueryBuilder {

		/**
		 * Returns the base table set so far.
		 *
		 * @return The base table.
		 */
		public String getBaseTable() {
			// Returns null until a base table has been set; nothing is checked before build().
			return this.baseTable;
		}

		/**
		 * Returns the aggregations set so far.
		 *
		 * @return The aggregations.
		 */
		public List<? extends IAggregatedElement> getAggregations() {
			// Returns null until aggregations have been set.
			return this.aggregations;
		}

		/**
		 * Builds and validates the query.
		 *
		 * @return The built query.
		 */
		public AggregateQuery build() {
			// Because build() is written by hand, the defaults are applied here. Each
			// @Builder.Default field keeps a value and a "set" flag, and a field that was never
			// set gets its constant. The constructor rejects a null baseTable or aggregations with
			// a NullPointerException. The condition may stay null.
			final AggregateQuery query = new AggregateQuery(this.baseTable, this.condition, this.aggregations,
					this.groupByFields$set ? this.groupByFields$value : DEFAULT_GROUP_BY_FIELDS,
					this.partitioning$set ? this.partitioning$value : DEFAULT_PARTITIONING,
					this.numaNodeSelector$set ? this.numaNodeSelector$value : DEFAULT_NUMA_SELECTOR,
					this.chunkSize$set ? this.chunkSize$value : DEFAULT_CHUNK_SIZE,
					this.queryTags$set ? this.queryTags$value : DEFAULT_QUERY_TAGS);
			// Validation runs on the finished object, after the null checks. An invalid query
			// throws and is never returned.
			DatabaseQueryValidator.validateAggregateQuery(query);
			return query;
		}
	}
}
