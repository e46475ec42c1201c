/*
 * Supplies a timestamp aggregation that always yields NULL. Its single SQL element is a
 * nullable-timestamp expression with no input fields, and the one returned column is passed
 * through unchanged.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;

import java.util.Collections;
import java.util.List;

/**
 * SQL aggregation for the timestamp field. This field only returns nulls on underlying tables.
 */
public class TimestampSqlAggregation extends ASqlAggregation {

	/**
	 * Ignores both the fields and the generator and always renders the literal NULL.
	 */
	public static final ConstantSqlExpressionProvider TIMESTAMP_SQL_PROVIDER =
			(fields, sqlGenerator) -> "NULL";

	public static final SqlAggregationElement TIMESTAMP_EXPRESSION =
			new SqlAggregationElement(
					StandardTypes.NULLABLE_TIMESTAMP,
					Collections.emptyList(),
					TIMESTAMP_SQL_PROVIDER);

	public static final TimestampSqlAggregation INSTANCE = new TimestampSqlAggregation();

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private TimestampSqlAggregation() {
		super(StandardTypes.NULLABLE_TIMESTAMP);
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(
			List<SqlQueryTableField> sqlFields) {
		// The input fields are ignored, and exactly one element is produced, which is why the
		// transform expects one column.
		return List.of(TIMESTAMP_EXPRESSION);
	}

	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		// Throws unless exactly one column came back.
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		return columns.get(0);
	}
}
