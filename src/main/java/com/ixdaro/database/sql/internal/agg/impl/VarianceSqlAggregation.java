package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SimpleSingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Population variance aggregation on the database. It uses the aggregation keyword 'VAR_POP'.
 */
public class VarianceSqlAggregation extends AVarianceSqlAggregation {

	/**
	 * M2 is the sum of squared deviations, computed as the count of the values that are not null
	 * times their population variance. For the values 1, 3 and null, VAR_POP is 1 and the count is
	 * 2, so M2 = 2.
	 */
	public static final ISqlOperator M2_SQL_FUNCTION = (fields, tables, appender) -> {
		COUNT_FUNCTION.appendSqlOperation(fields, tables, appender);
		SimpleSingleFieldSqlOperator.operatorWithBrackets(" * VAR_POP").appendSqlOperation(fields, tables, appender);
	};

	/**
	 * Constructor.
	 *
	 * @param column The input field.
	 * @param outputType The field output type.
	 */
	public VarianceSqlAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		// The parent receives the sum function and the M2 function as its two partial
		// aggregations.
		super(
				SqlSumAggregationFunction.SUM_SQL_FUNCTION,
				M2_SQL_FUNCTION,
				outputType);
	}
}
