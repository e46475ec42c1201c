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
	 * M2 is the sum of squared deviations, computed as row count times population variance. For
	 * the values 1 and 3, VAR_POP is 1 and the count is 2, so M2 = 2.
	 */
	public static final ISqlOperator M2_SQL_FUNCTION =
			SimpleSingleFieldSqlOperator.operatorWithBrackets("COUNT(*) * VAR_POP");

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
