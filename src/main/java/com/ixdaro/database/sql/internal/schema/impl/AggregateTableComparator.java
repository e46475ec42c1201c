package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.schema.InternalAggregateTable;

import java.util.Comparator;

/**
 * Orders the aggregate tables able to answer a query, the best one being the greatest: the one
 * with the fewest grouping fields, which holds the fewest rows, then the one with the most filters.
 * Tables alike on both are ordered by name, so that the choice does not depend on their order.
 */
public class AggregateTableComparator implements Comparator<InternalAggregateTable> {

	@Override
	public int compare(final InternalAggregateTable first, final InternalAggregateTable second) {
		final int byGroupBy = Integer.compare(second.getGroupByFields().size(), first.getGroupByFields().size());
		if (byGroupBy != 0) {
			return byGroupBy;
		}
		final int byFilters = Integer.compare(first.getFilters().size(), second.getFilters().size());
		if (byFilters != 0) {
			return byFilters;
		}
		return second.getName().compareTo(first.getName());
	}
}
