package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

import lombok.Value;

/**
 * An aggregation of a query, with the columns of the SQL query it is computed from.
 */
@Value
public class SqlResolvedAggregatedElement implements IResolvedAggregatedElement {

	/** The aggregation of the query. */
	IAggregatedElement aggregatedElement;
	/** The SQL aggregation that turns the columns into the aggregated values. */
	ISqlAggregation aggregation;
	/** The columns computed by the SQL query for this aggregation. */
	List<SqlColumn> sqlColumns;
}
