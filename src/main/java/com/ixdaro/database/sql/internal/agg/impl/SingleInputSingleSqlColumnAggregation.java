package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Aggregation of a field read from a single column, computed by one SQL expression whose result
 * column holds the aggregated values.
 */
public class SingleInputSingleSqlColumnAggregation extends ASqlAggregation {

	/** The aggregated field. */
	protected final ISingleColumnFieldDescription column;
	/** Writes the SQL expression. */
	protected final ISqlOperator sqlOperator;

	/**
	 * Constructor.
	 *
	 * @param column the aggregated field
	 * @param sqlOperator writes the SQL expression
	 * @param outputType the type of the aggregated values
	 */
	public SingleInputSingleSqlColumnAggregation(
			final ISingleColumnFieldDescription column,
			final ISqlOperator sqlOperator,
			final IFieldType outputType) {
		super(outputType);
		this.column = column;
		this.sqlOperator = sqlOperator;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(final List<SqlQueryTableField> sqlFields) {
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		return List.of(new SqlAggregationElement(
				this.outputType,
				sqlFields,
				this.sqlOperator.toSqlExpressionProvider(sqlFields)));
	}

	@Override
	public IArrayReader transformResultingColumn(final List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		return columns.get(0);
	}

	@Override
	public String toString() {
		return "SingleInputSingleSqlColumnAggregation(super=" + super.toString() + ", column=" + this.column
				+ ", sqlOperator=" + this.sqlOperator + ")";
	}
}
