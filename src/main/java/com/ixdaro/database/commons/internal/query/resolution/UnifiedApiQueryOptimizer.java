package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;

/** Optimizations of a {@link UnifiedApiQuery} that hold for every database. */
public final class UnifiedApiQueryOptimizer {

	private UnifiedApiQueryOptimizer() {}

	/**
	 * Returns an equivalent query whose condition has its operands cast to the types of their
	 * fields and its nested {@code AND} and {@code OR} conditions merged.
	 *
	 * @param query the query
	 * @param entityResolver the resolver of the schema of the queried database
	 * @return the optimized query
	 */
	public static UnifiedApiQuery optimize(
			final UnifiedApiQuery query,
			final IDatabaseSchemaEntityResolver entityResolver) {
		return query.toBuilder()
				.condition(ConditionUtils.optimize(query.getCondition(), entityResolver, query.getBaseTableName()))
				.build();
	}
}
