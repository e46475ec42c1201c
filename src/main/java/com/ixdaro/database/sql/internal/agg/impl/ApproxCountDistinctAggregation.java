/*
 * Builds one APPROX_COUNT_DISTINCT aggregation over a single input field and returns its one
 * result column unchanged. The distinct estimate is computed entirely by the SQL engine, so the
 * Java side only checks column counts. The element is typed with the output type given at
 * construction.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SimpleSingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

public class ApproxCountDistinctAggregation extends ASqlAggregation {

	private static final String SQL_OPERATOR = "APPROX_COUNT_DISTINCT";
	/**
	 * Static, so every instance shares one operator built from the function name;
	 * toSqlExpressionProvider binds it to the fields of each call.
	 */
	private static final ISqlOperator APPROX_COUNT_DISTINCT_SQL_FUNCTION = SimpleSingleFieldSqlOperator.operatorWithBrackets(SQL_OPERATOR);

	private final ISingleColumnFieldDescription column;

	public ApproxCountDistinctAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		super(outputType);
		this.column = column;
	}

	@Override
	public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
		// One field is expected because the operator wraps a single column; a different count is
		// rejected here, before any SQL expression is built.
		AggregationUtil.ensureInputColumnCount(sqlFields, 1);
		return List.of(
				new SqlAggregationElement(
						getOutputType(),
						sqlFields,
						APPROX_COUNT_DISTINCT_SQL_FUNCTION.toSqlExpressionProvider(sqlFields)
				)
		);
	}
	
	@Override
	public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
		AggregationUtil.ensureResultingColumnCount(columns, 1);
		// No Java-side recombination is needed: the one SQL column already holds the final
		// estimate.
		return columns.get(0);
	}

	@Override
	public String toString() {
		return "ApproxCountDistinctAggregation(super=" + super.toString() + ", column=" + this.column + ")";
	}

}
