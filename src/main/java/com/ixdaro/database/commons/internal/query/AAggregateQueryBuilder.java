package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/** Abstract implementation common to all aggregate query builders. */
public abstract class AAggregateQueryBuilder
		implements IAggregateQueryBuilder,
				IAggregateQueryBuilder.IAggregateQueryBuilderWithTable,
				IAggregateQueryBuilder.IAggregateQueryBuilderWithCondition,
				IAggregateQueryBuilder.IAggregateQueryBuilderWithElement,
				IAggregateQueryBuilder.IAggregateQueryCompiler {

	/** Holder of the database schema. */
	protected final IDatabaseSchemaEntityResolver entityResolver;

	/** Table name. */
	protected String baseTable;

	/** Underlying query builder. */
	protected AggregateQuery.AggregateQueryBuilder builder = AggregateQuery.builder();

	/**
	 * Constructor.
	 *
	 * @param entityResolver to resolve the entities in the database schema
	 */
	protected AAggregateQueryBuilder(final IDatabaseSchemaEntityResolver entityResolver) {
		this.entityResolver = entityResolver;
	}

	@Override
	public final IAggregateQueryBuilderWithTable forTable(final String tableName) {
		this.baseTable = tableName;
		// Throws if the table doesn't exist
		this.entityResolver.getTable(tableName);
		this.builder.baseTable(tableName);
		return this;
	}

	@Override
	public final IAggregateQueryBuilderWithCondition withCondition(@NonNull final ICondition condition) {
		this.builder = this.builder.condition(condition);
		return this;
	}

	@Override
	public IAggregateQueryBuilderWithCondition withoutCondition() {
		// A query with no filter still carries a condition, the always-true one.
		return withCondition(BaseConditions.TRUE);
	}

	/**
	 * Every aggregate query counts its aggregated rows: the count is added after the given
	 * aggregations when none of them is the count.
	 */
	@Override
	public final IAggregateQueryBuilderWithElement aggregate(
			final List<? extends IAggregatedElement> aggregations) {
		final List<IAggregatedElement> withCount = new ArrayList<>(aggregations);
		if (aggregations.stream().noneMatch(a -> AggregationUtil.COUNT_NAME.equals(a.getName()))) {
			withCount.add(AggregationUtil.count());
		}
		this.builder = this.builder.aggregations(withCount);
		return this;
	}

	@Override
	public final IAggregateQueryCompiler groupBy(final List<AliasedField> groupByFields) {
		// Throws NullPointerException if forTable was not called first.
		final String table = Objects.requireNonNull(this.baseTable, "the table name was not set");
		QueryBuilderUtils.validateFields(this.entityResolver, table, groupByFields);
		this.builder = this.builder.groupByFields(groupByFields);
		return this;
	}

	@Override
	public final IAggregateQueryCompiler withChunkSize(final int chunkSize) {
		this.builder = this.builder.chunkSize(chunkSize);
		return this;
	}

	@Override
	public final INeedNumaNodeSelector withCustomPartitioning(final IPartitioning partitioning) {
		this.builder = this.builder.partitioning(partitioning);
		return this;
	}

	@Override
	public final IAggregateQueryCompiler withCustomNumaNodeSelector(
			final INumaNodeSelector numaNodeSelector) {
		this.builder = this.builder.numaNodeSelector(numaNodeSelector);
		return this;
	}

	@Override
	public final IAggregateQueryCompiler withQueryTags(final Map<String, String> queryTags) {
		this.builder = this.builder.queryTags(Map.copyOf(queryTags));
		return this;
	}

	@Override
	public final AggregateQuery toQuery() {
		return this.builder.build();
	}

	@Override
	public final IPreparedAggregateQuery compile() {
		// The query is built from the builder's current state on every call.
		return compileQuery(toQuery());
	}

	/**
	 * Creates the prepared query from the built aggregate query.
	 *
	 * @param query The built aggregate query.
	 * @return The prepared query.
	 */
	protected abstract IPreparedAggregateQuery compileQuery(AggregateQuery query);
}
