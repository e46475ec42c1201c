package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * The single form into which the list, distinct, get-by-key and aggregate queries are turned
 * before being resolved against the schema of a database:
 *
 * <pre>
 * SELECT [DISTINCT] [selectionFields], [aggregations]
 * FROM [baseTableName]
 * WHERE [condition]
 * [GROUP BY [groupByFields]]
 * [LIMIT [resultsLimit]]
 * </pre>
 */
@Value
@Builder(toBuilder = true)
public class UnifiedApiQuery {

	/** The base table. */
	@NonNull String baseTableName;

	/** The condition on the rows. */
	@NonNull ICondition condition;

	/** The returned fields. */
	@NonNull List<AliasedField> selectionFields;

	/** The fields grouping the aggregated rows, empty for a query without aggregation. */
	@Builder.Default List<AliasedField> groupByFields = List.of();

	/** The aggregations. */
	@Builder.Default List<? extends IAggregatedElement> aggregations = List.of();

	/** Whether the returned rows are distinct. */
	boolean distinct;

	/** Maximum number of returned rows, {@link ListQuery#NO_LIMIT} for none. */
	int resultsLimit;

	/** Values of the parameters of the condition, by name. */
	@Builder.Default Map<String, Object> parameters = Map.of();

	/** The tags of the query. */
	@Builder.Default Map<String, String> tags = Map.of();

	/** The time the query may run for, null for no limit. */
	@Nullable Duration timeout;

	/**
	 * Turns an aggregate query into a unified query returning its group-by fields and its
	 * aggregations.
	 *
	 * @param query the query
	 * @param parameters the values of the parameters of its condition
	 * @param timeout the time the query may run for, null for no limit
	 * @return the unified query
	 */
	public static UnifiedApiQuery from(
			final AggregateQuery query, final Map<String, Object> parameters, @Nullable final Duration timeout) {
		return UnifiedApiQuery.builder()
				.baseTableName(query.getBaseTable())
				// An aggregate query may have no condition: it then keeps all the rows
				.condition(Objects.requireNonNullElse(query.getCondition(), BaseConditions.TRUE))
				.selectionFields(query.getGroupByFields())
				.groupByFields(query.getGroupByFields())
				.aggregations(query.getAggregations())
				.resultsLimit(ListQuery.NO_LIMIT)
				.parameters(parameters)
				.tags(query.getQueryTags())
				.timeout(timeout)
				.build();
	}

	/**
	 * Turns a list query into a unified query.
	 *
	 * @param query the query
	 * @param parameters the values of the parameters of its condition
	 * @param timeout the time the query may run for, null for no limit
	 * @return the unified query
	 */
	public static UnifiedApiQuery from(
			final ListQuery query, final Map<String, Object> parameters, @Nullable final Duration timeout) {
		return UnifiedApiQuery.builder()
				.baseTableName(query.getBaseTable())
				.condition(query.getCondition())
				.selectionFields(query.getFields())
				.resultsLimit(query.getLimit())
				.parameters(parameters)
				.tags(query.getQueryTags())
				.timeout(timeout)
				.build();
	}

	/**
	 * Turns a distinct query into a unified query.
	 *
	 * @param query the query
	 * @param parameters the values of the parameters of its condition
	 * @param timeout the time the query may run for, null for no limit
	 * @return the unified query
	 */
	public static UnifiedApiQuery from(
			final DistinctQuery query, final Map<String, Object> parameters, @Nullable final Duration timeout) {
		return UnifiedApiQuery.builder()
				.baseTableName(query.getBaseTable())
				.condition(query.getCondition())
				.selectionFields(query.getFields())
				.distinct(true)
				.resultsLimit(query.getLimit())
				.parameters(parameters)
				.tags(query.getQueryTags())
				.timeout(timeout)
				.build();
	}

	/**
	 * Turns a get-by-key query into a unified query reading the rows matching the key.
	 *
	 * @param query the query
	 * @param keyCondition the condition matching the key
	 * @return the unified query
	 */
	public static UnifiedApiQuery from(final GetByKeyQuery query, final ICondition keyCondition) {
		return UnifiedApiQuery.builder()
				.baseTableName(query.getBaseTable())
				.condition(keyCondition)
				.selectionFields(query.getFields())
				.resultsLimit(ListQuery.NO_LIMIT)
				.tags(query.getQueryTags())
				.build();
	}
}
